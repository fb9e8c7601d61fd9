/*
 * Thrown when the named variables of an input and output pattern cannot be paired; the base
 * exception receives the input pattern, and both patterns stay readable.
 */
package com.miretra.util.pattern;

public class UnmatchedVariableException extends PatternException {
  public final String inputPattern;
  public final String outputPattern;

  public UnmatchedVariableException(String inputPattern, String outputPattern) {
    super("Unable to associate all the named variables in the input and output patterns",
            inputPattern);
    this.inputPattern = inputPattern;
    this.outputPattern = outputPattern;
  }


}
