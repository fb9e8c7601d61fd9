/*
 * Two-field rule whose token is a Replacement built from the input and output expressions with
 * this rule's separator.
 */
package com.miretra.util.pattern;

public class DualFieldRule extends AbstractRule {


  /**
   * Sole constructor
   * @param separator the character which separates pattern items
   */
  public DualFieldRule(char separator) {
    super(separator);
  }

  /**
   * @see com.miretra.util.pattern.Rule#getArity()
   */
  public final int getArity() {
    return ARITY_DUAL;
  }

  @Override
  protected Token createToken(RuleInput input) throws PatternException {
    // Output may be null when parseLine found no second field.
    return new Replacement(input.getInput(), input.getOutput(), separator);
  }

  public String getMatchLabel() {
    return "Match expression";
  }

  public String getOutputLabel() {
    return "Output expression";
  }

}
