/*
 * Contract for an editable text rule: the arity says how many fields a line holds, buildToken
 * turns a RuleInput into a Token, and format and parseLine convert between RuleInput and a line.
 */
package com.miretra.util.pattern;

public interface Rule {

  public final static int ARITY_SINGLE  = 1;
  public final static int ARITY_DUAL    = 2;
  public final static int ARITY_TRIPLE  = 3;

  public int getArity();

  public char getSeparator();

  public RuleInput createInput();

  public Token buildToken(RuleInput i) throws PatternException;

  public String getLabel();

  public String getMatchLabel();
  public String getOutputLabel();

  public String format(RuleInput input);
  public RuleInput parseLine(String line);

}
