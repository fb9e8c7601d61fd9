/*
 * One-field rule whose token is a Pattern built from the input expression with this rule's
 * separator.
 */
package com.miretra.util.pattern;

public class SingleFieldRule extends AbstractRule {


  public SingleFieldRule(char separator) {
    super(separator);
  }

  /**
   * @see com.miretra.util.pattern.Rule#getArity()
   */
  public int getArity() {
    return ARITY_SINGLE;
  }

  @Override
  protected Token createToken(RuleInput input) throws PatternException {
    return new Pattern(input.getInput(), separator, true);
  }

  public String getMatchLabel() {
    return "Match expression";
  }

  /**
   * Single-field rules have no output field, so there is no label.
   */
  public String getOutputLabel() {
    return null;
  }

}
