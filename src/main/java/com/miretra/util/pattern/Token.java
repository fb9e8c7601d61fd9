package com.miretra.util.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled rule expression. The expression text is split into a chain of nodes:
 * <ul>
 * <li>literal text, matched exactly; each separator is a node of its own;
 * <li><code>?</code> one character that is not the separator;
 * <li><code>*</code> any run of characters within one separated part (at the end of a
 * pattern it takes the rest of the text);
 * <li><code>**</code> one or more whole parts, separators included;
 * <li><code>{name}</code> a named variable: one whole part.
 * </ul>
 */
public abstract class Token {

  public static final int LITERAL = 0;
  public static final int VARIABLE = 3;
  public static final int PARTS = 4;
  public static final int SINGLE_CHAR = 5;
  public static final int STAR = 6;

  protected final String text;

  protected Token(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public String toString() {
    return text;
  }

  /**
   * Splits an expression into its chain of nodes.
   *
   * @param separator the separator of the names the expression is for
   * @return the first node; an empty expression gives one empty literal
   * @throws PatternException for an unclosed or empty variable, or more than two stars in a row
   */
  static TokenNode parse(String s, char separator) throws PatternException {
    List nodes = new ArrayList();
    StringBuffer literal = new StringBuffer();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '?' || c == '*' || c == '{' || c == separator) {
        if (literal.length() > 0) {
          nodes.add(new TokenNode(LITERAL, literal.toString(), null));
          literal.setLength(0);
        }
        if (c == '?') {
          nodes.add(new TokenNode(SINGLE_CHAR, "?", null));
          i++;
        } else if (c == separator) {
          nodes.add(new TokenNode(LITERAL, String.valueOf(c), null));
          i++;
        } else if (c == '*') {
          int n = 1;
          while (i + n < s.length() && s.charAt(i + n) == '*')
            n++;
          if (n > 2)
            throw new PatternException("Too many stars in a row", s);
          nodes.add(n == 2 ? new TokenNode(PARTS, "**", null) : new TokenNode(STAR, "*", null));
          i += n;
        } else {
          int end = s.indexOf('}', i);
          if (end == -1)
            throw new PatternException("Unclosed variable", s);
          String name = s.substring(i + 1, end).trim();
          if (name.length() == 0)
            throw new PatternException("Variable without a name", s);
          nodes.add(new TokenNode(VARIABLE, s.substring(i, end + 1), name));
          i = end + 1;
        }
      } else {
        literal.append(c);
        i++;
      }
    }
    if (literal.length() > 0 || nodes.isEmpty())
      nodes.add(new TokenNode(LITERAL, literal.toString(), null));
    for (int j = 1; j < nodes.size(); j++) {
      TokenNode a = (TokenNode) nodes.get(j - 1);
      TokenNode b = (TokenNode) nodes.get(j);
      a.next = b;
      b.previous = a;
    }
    return (TokenNode) nodes.get(0);
  }

  /**
   * One node of an expression.
   */
  public static class TokenNode {
    public final int type;
    final String text;
    /** the variable's name, or null */
    final String name;
    final int literalLength;
    TokenNode next;
    TokenNode previous;

    TokenNode(int type, String text, String name) {
      this.type = type;
      this.text = text;
      this.name = name;
      this.literalLength = type == LITERAL ? text.length() : 0;
    }

    char literalCharAt(int i) {
      return text.charAt(i);
    }

    public String getText() {
      return text;
    }

    public boolean isWild() {
      return type == SINGLE_CHAR || type == STAR || type == PARTS;
    }
  }
}
