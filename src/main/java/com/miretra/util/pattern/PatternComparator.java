/*
 * Picks the more specific of two Patterns by comparing their token nodes from last to first. A
 * lower type rank means more specific, and the first node pair with different ranks decides. When
 * every compared rank is equal, the longer pattern wins, and patterns of equal length tie with
 * null. main logs a table for sample pairs.
 */
package com.miretra.util.pattern;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.TextTable;

public class PatternComparator implements PatternPrecedence {

  /**
   * Returns the most specific of the two patterns, or null when they cannot be told apart.
   */
  public Pattern mostSpecific(Pattern a, Pattern b) {
    //a negated pattern loses to a plain one
    if (a.isNegated() && !b.isNegated()) {
      // With exactly one pattern negated, the plain one wins without comparing tokens.
      return b;
    } else if (b.isNegated() && !a.isNegated()) {
      return a;
    }

    Pattern ret = comparePatterns(a, b);
    if (a.isNegated()) {
      // When both are negated the result is inverted, so the less specific pattern wins and a tie
      // (null) becomes a.
      ret = (ret==a ? b : a);
    }

    return ret;
  }

  private Pattern comparePatterns(Pattern a, Pattern b) {
    Token.TokenNode aNode = lastNode(a);
    Token.TokenNode bNode = lastNode(b);

    while(true) {
      // Example: if the last nodes are SINGLE_CHAR (rank 1) and STAR (rank 2), diff is -1, so a is
      // returned.
      int diff = typeRank(aNode) - typeRank(bNode);
      if (diff<0) {
        return a;
      } else if (diff>0) {
        return b;
      }

      if (aNode.previous==null && bNode.previous==null) {
        //the patterns cannot be told apart
        return null;
      } else if (aNode.previous==null && bNode.previous!=null) {
        // When b still has earlier nodes after all ranks matched, b is longer and wins.
        return b;
      } else if (aNode.previous!=null && bNode.previous==null) {
        return a;
      }

      aNode = aNode.previous;
      bNode = bNode.previous;
    }
  }

  /**
   * Follows next links from firstNode, so firstNode must be non-null.
   */
  private Token.TokenNode lastNode(Pattern p) {
    Token.TokenNode tn = p.firstNode;
    while(tn.next!=null) {
      tn = tn.next;
    }

    return tn;
  }

  /**
   * Literals and any other type rank 0 (most specific); PARTS ranks 4 (least specific).
   */
  private int typeRank(Token.TokenNode tn) {
    switch(tn.type) {
      case Token.VARIABLE:
        return 3;
      case Token.PARTS:
        return 4;
      case Token.SINGLE_CHAR:
        return 1;
      case Token.STAR:
        return 2;
      default:
        return 0;
    }
  }

  public static void main(String[] args) throws PatternException {
    testMatch("a.b.c", "a.b.c");

    testMatch("a.b.?", "a.b.*");
    testMatch("a.?.c", "a.*.c");
    testMatch("a.*.c", "a.b.*");

    testMatch("*.b.c", "a.b.?");
    testMatch("*.c", "a.b.?");
    testMatch("*.b.?", "a.b.?");

    testMatch("?.?.?", "a.b.?");
  }

  private static void testMatch(String aPat, String bPat) throws PatternException {
    printComparison(new Pattern(aPat, '.'), new Pattern(bPat, '.'));
  }

  private static void printComparison(Pattern a, Pattern b) {
    Pattern ret = new PatternComparator().mostSpecific(a, b);
    String retStr = (ret==null ? "equal" : (ret==a ? "first" : "second"));

    TextTable t = new TextTable(100);
    t.addColumn(a.toString(),5);
    t.addColumn(b.toString(),25);
    t.addColumn(retStr,45);
    HeadwayLogger.info(t);
  }

}
