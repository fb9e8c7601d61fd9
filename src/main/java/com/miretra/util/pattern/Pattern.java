package com.miretra.util.pattern;

/**
 * A match expression over separated names, such as <code>com.acme.*</code> with '.' as the
 * separator (see Token for the syntax). Where negation is allowed, a leading '!' negates the
 * pattern: it then matches what the rest does not.
 */
public class Pattern extends Token {

  final char separatorChar;
  final TokenNode firstNode;
  private final boolean negated;

  public Pattern(String text, char separator) throws PatternException {
    this(text, separator, false);
  }

  public Pattern(String text, char separator, boolean allowNegation) throws PatternException {
    super(text);
    if (text == null)
      throw new PatternException("No pattern", null);
    this.separatorChar = separator;
    this.negated = allowNegation && text.startsWith("!");
    this.firstNode = parse(negated ? text.substring(1) : text, separator);
  }

  public boolean isNegated() {
    return negated;
  }

  /**
   * @return the number of literal characters, so 0 for a pattern of wildcards only
   */
  public int specificity() {
    int n = 0;
    for (TokenNode tn = firstNode; tn != null; tn = tn.next)
      n += tn.literalLength;
    return n;
  }

  public boolean matches(CharSequence in) {
    return match(in).hasMatch() != negated;
  }

  /**
   * Matches the text; a negated pattern's match is that of its positive part.
   */
  PatternMatcher match(CharSequence in) {
    return new PatternMatcher(this, in);
  }
}
