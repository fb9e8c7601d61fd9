/*
 * Matches input against a Pattern by backtracking over a linked chain of Segments, one for each
 * token node. Each segment tries candidate lengths. For each length it creates the next segment
 * just after it and recurses, and the last segment must end exactly at the end of the input. An
 * exception during matching is logged and counts as no match. After a success, findSegment returns
 * the segment, and so the text, that a given token node covered.
 */
package com.miretra.util.pattern;

import com.miretra.logging.HeadwayLogger;

public class PatternMatcher {

  final Pattern pattern;
  final CharSequence input;
  /**
   * This is either null or a segment that matches the full input string
   */
  final Segment match;

  PatternMatcher(Pattern p, CharSequence in) {
    this.pattern = p;
    this.input = in;
    Segment root = null;
    boolean isMatch = false;
    try {
      root = createSegment(null);
      isMatch = root.tryMatch();
    } catch(Exception ex) {
      HeadwayLogger.info("WARNING: Unhandled error during match operation on "+p+" for "+in+". "+
        "Assuming matches()=false. Stack trace follows");
      HeadwayLogger.logStackTrace(ex);
    }

    // The segment chain is kept only on success, so hasMatch and findSegment see null otherwise.
    this.match = (isMatch ? root : null);
  }


  public boolean hasMatch() {
    return match!=null;
  }

  /**
   * Because createSegment relinks previous.next on every attempt, after a success the chain holds
   * the segments of the winning path.
   */
  Segment findSegment(Token.TokenNode tn) {
    for(Segment seg = match; seg!=null; seg = seg.next) {
      if (seg.token==tn) {
        return seg;
      }
    }

    return null;
  }

  /**
   * Each segment starts right after the previous one, and maxLength is the number of input
   * characters left.
   */
  private Segment createSegment(Segment previous) {
    Token.TokenNode tn = (previous==null ? pattern.firstNode : previous.token.next);
    Segment ret;

    switch(getType(tn)) {
      case Token.VARIABLE:
        ret = new FirstSeparatorSegment();
        break;
      case Token.PARTS:
        ret = new SeparatorSegment();
        break;
      case Token.SINGLE_CHAR:
        ret = new SingleCharSegment();
        break;
      case Token.STAR:
        ret = new StarSegment();
        break;
      default:
        ret = new LiteralSegment();
    }

    ret.token = tn;
    ret.start = (previous==null ? 0 : previous.start+previous.length);
    ret.maxLength = input.length()-ret.start;

    if (previous!=null) {
      previous.next = ret;
    }

    return ret;
  }

  /**
   * Protected so subclasses can choose the segment kind for a node.
   */
  protected int getType(Token.TokenNode tn) {
    return tn.type;
  }

  abstract class Segment {
    Token.TokenNode token;
    Segment next;
    int start;
    int maxLength;
    /**
     * Stays -1 until a candidate length is tried.
     */
    int length = -1;

    abstract boolean tryMatch();

    final boolean matchesWithLength(int len) {
      length = len;
      return matchesRest();
    }

    /**
     * The last token succeeds only if it ends exactly at the end of the input; otherwise matching
     * recurses into a new segment.
     */
    final boolean matchesRest() {
      if (token.next!=null) {
        return createSegment(this).tryMatch();
      } else {
        return input.length()==start+length;
      }
    }

    final char charAt(int index) {
      return input.charAt(start+index);
    }

    final CharSequence text() {
      return input.subSequence(start, start+length);
    }

    final String describe() {
      return "Segment: start="+start+"; length="+length+"; maxLength="+maxLength+"; "+
        "token="+token.getText();
    }

  }

  /**
   * Tries lengths from zero upward and stops after the length that reaches the first separator, so
   * a star does not span one; with '.' and "ab.c" it tries 0, 1 and 2.
   */
  class StarSegment extends Segment {
    @Override
    boolean tryMatch() {
      for (int i = 0; i <= maxLength; i++) {
        if (matchesWithLength(i)) {
          return true;
        }

        if (i < maxLength && charAt(i) == pattern.separatorChar) {
          break;
        }
      }

      // A star that is the last token reports a match even when no tried length reached the end of
      // the input.
      return token.next==null;
    }
  }

  /**
   * Covers exactly one character that is not a separator; with no input left, charAt throws and
   * the segment fails.
   */
  class SingleCharSegment extends Segment {
    @Override
    boolean tryMatch() {
      try {
        if (charAt(0) == pattern.separatorChar) {
          return false;
        }

        return matchesWithLength(1);
      } catch(StringIndexOutOfBoundsException e) {
        return false;
      }
    }
  }

  /**
   * Tries lengths that end just before each separator, shortest first, then the whole remainder;
   * with "a.b.c" it tries 1, 3 and then 5.
   */
  class SeparatorSegment extends Segment {
    @Override
    boolean tryMatch() {
      //start at location 1 to avoid null literals
      for (int i = 1; i < maxLength; i++) {
        if (charAt(i) == pattern.separatorChar && matchesWithLength(i)) {
          return true;
        }
      }

      return matchesWithLength(maxLength);
    }
  }

  /**
   * Differs from SeparatorSegment in that it commits to the first separator found
   */
  class FirstSeparatorSegment extends Segment {
    @Override
    boolean tryMatch() {
      for(int i=1; i<maxLength; i++) {
        if (charAt(i)==pattern.separatorChar) {
          return matchesWithLength(i);
        }
      }

      return matchesWithLength(maxLength);
    }
  }

  /**
   * Compares the literal character by character; running past the end of the input throws, which
   * counts as no match.
   */
  class LiteralSegment extends Segment {
    @Override
    boolean tryMatch() {
      try {
        for (int i = 0; i < token.literalLength; i++) {
          if (token.literalCharAt(i) != charAt(i)) {
            return false;
          }
        }

        return matchesWithLength(token.literalLength);
      } catch(StringIndexOutOfBoundsException e) {
        return false;
      }
    }
  }


}
