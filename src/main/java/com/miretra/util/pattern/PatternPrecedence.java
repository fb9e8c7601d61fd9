package com.miretra.util.pattern;

/**
 * Decides which of two patterns is the more specific.
 */
public interface PatternPrecedence {

  /**
   * @return the more specific pattern, or null if they cannot be told apart
   */
  public Pattern mostSpecific(Pattern a, Pattern b);
}
