package com.miretra.util.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * A transformation rule: text that the input pattern matches is rewritten to the output
 * expression. In the output, the n-th wildcard (<code>?</code>, <code>*</code> or
 * <code>**</code>) stands for what the n-th wildcard of the input matched, and a variable
 * <code>{name}</code> for what the input's variable of that name matched. Text that does not
 * match is left as it is.
 */
public class Replacement extends Token {

  private final Pattern in;
  private final TokenNode out;

  /**
   * @throws UnmatchedWildcardException if the output has more wildcards than the input
   * @throws UnmatchedVariableException if the output names a variable that the input lacks
   */
  public Replacement(String input, String output, char separator) throws PatternException {
    super(input + "\t" + output);
    if (output == null)
      throw new PatternException("No output expression", input);
    this.in = new Pattern(input, separator);
    this.out = parse(output, separator);
    List inWild = wildNodes(in.firstNode);
    int n = 0;
    for (TokenNode tn = out; tn != null; tn = tn.next) {
      if (tn.isWild() && n++ >= inWild.size())
        throw new UnmatchedWildcardException(tn.getText(), output);
      if (tn.type == VARIABLE && findVariable(tn.name) == null)
        throw new UnmatchedVariableException(input, output);
    }
  }

  /**
   * @param userObject passed along the chain for the caller; a replacement does not read it
   * @return the rewritten text, or the text itself if the input pattern does not match it
   */
  public CharSequence apply(CharSequence text, Object userObject) {
    PatternMatcher m = in.match(text);
    if (!m.hasMatch())
      return text;
    List inWild = wildNodes(in.firstNode);
    StringBuffer sb = new StringBuffer();
    int n = 0;
    for (TokenNode tn = out; tn != null; tn = tn.next) {
      if (tn.type == LITERAL)
        sb.append(tn.getText());
      else {
        TokenNode source = tn.type == VARIABLE ? findVariable(tn.name) : (TokenNode) inWild.get(n++);
        PatternMatcher.Segment seg = m.findSegment(source);
        // the last node of a match runs to the end of the text (a trailing star may stop short)
        sb.append(source.next == null ? text.subSequence(seg.start, text.length()) : seg.text());
      }
    }
    return sb.toString();
  }

  private TokenNode findVariable(String name) {
    for (TokenNode tn = in.firstNode; tn != null; tn = tn.next)
      if (tn.type == VARIABLE && tn.name.equals(name))
        return tn;
    return null;
  }

  private static List wildNodes(TokenNode first) {
    List l = new ArrayList();
    for (TokenNode tn = first; tn != null; tn = tn.next)
      if (tn.isWild())
        l.add(tn);
    return l;
  }
}
