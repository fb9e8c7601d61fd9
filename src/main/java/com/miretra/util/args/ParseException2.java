package com.miretra.util.args;

/**
 * An exception thrown when an attempt is made to parse an argument string which does not match the defined grammar.
 */
public class ParseException2 extends Exception {

  public ParseException2(String message, String[] args) {
    // All arguments are appended, joined by spaces, or "null" when the array itself is null.
    super(message+": "+ArgParser.join(args));
  }
}
