/*
 * Base for rules that turn a RuleInput into a Token and convert between RuleInputs and text lines.
 * Subclasses supply the arity and createToken. buildToken wraps any failure other than
 * PatternException in a PatternException that carries the input text. A single-arity line holds
 * only the input; other lines hold the input and output, split by a tab, or by a comma when there
 * is no tab.
 */
package com.miretra.util.pattern;

import java.util.StringTokenizer;

public abstract class AbstractRule implements Rule {

  protected final char separator;
  private String label;

  public AbstractRule(char separator) {
    this.separator = separator;
  }

  protected abstract Token createToken(RuleInput i) throws PatternException;

  public final char getSeparator() {
    return separator;
  }

  public RuleInput createInput() {
    return new RuleInput(this);
  }

  /**
   * Final so that this exception wrapping applies to every subclass.
   */
  public final Token buildToken(RuleInput i) throws PatternException {
    try {
      return createToken(i);
    } catch(PatternException e) {
      throw e;
    } catch(Exception e) {
      throw new PatternException(e.toString(), i.getInput());
    }
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }


  public static final char TAB = '\t';

  /**
   * Uses a tab between fields, so parseLine can read back what this writes.
   */
  public String format(RuleInput input) {
    StringBuffer out = new StringBuffer();
    out.append(input.getInput());

    if (getArity()!=Rule.ARITY_SINGLE) {
      out.append(TAB);
      out.append(input.getOutput());
    }

    return out.toString();
  }

  /**
   * Example: "a.*\tb.*" gives input "a.*" and output "b.*"; a line with neither a tab nor a comma
   * throws IllegalArgumentException.
   */
  public RuleInput parseLine(String line) {
    RuleInput ret = createInput();

    if (getArity()==Rule.ARITY_SINGLE) {
      ret.setInput(line);
    } else {
      StringTokenizer st = tokenize(line);
      ret.setInput(st.nextToken());
      parseOutput(ret, st);
    }

    return ret;
  }

  /**
   * Reads only the next field and ignores any further fields; subclasses can override this to read
   * more.
   */
  protected void parseOutput(RuleInput ret, StringTokenizer st) {
    if (st.hasMoreTokens()) {
      ret.setOutput(st.nextToken());
    }
  }

  private StringTokenizer tokenize(String line) {
    // The tab is checked first, so a line with both tabs and commas splits only on tabs.
    if (line.indexOf(TAB)!=-1) {
      return new StringTokenizer(line, String.valueOf(TAB));
    } else if (line.indexOf(',')!=-1) {
      return new StringTokenizer(line, ",");
    } else {
      throw new IllegalArgumentException("Invalid format. Line should contain "+
        "\nthe input pattern followed by a TAB followed "+
        "\nby the output pattern");
    }
  }


}
