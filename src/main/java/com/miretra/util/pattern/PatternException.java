package com.miretra.util.pattern;

/**
 * A pattern or replacement expression that cannot be used. Holds the text that was at fault.
 */
public class PatternException extends Exception {

  public final String input;

  public PatternException(String message, String input) {
    super(message + (input == null ? "" : ": " + input));
    this.input = input;
  }
}
