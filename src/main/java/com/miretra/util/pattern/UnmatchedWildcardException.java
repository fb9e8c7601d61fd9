/*
 * Thrown when a wild token in an output pattern has no counterpart in the input pattern; the base
 * exception receives that token.
 */
package com.miretra.util.pattern;

public class UnmatchedWildcardException extends PatternException {

  public final String wildToken;
  public final String pattern;

  public UnmatchedWildcardException(String wildToken, String pattern) {
    super("Unable to associate all the wild tokens in the output pattern with tokens in the input pattern",
            wildToken);
    this.wildToken = wildToken;
    this.pattern = pattern;
  }
}
