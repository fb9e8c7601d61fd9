package com.miretra.util.pattern;

/**
 * One rule as the user wrote it: the input (match) text, for two-field rules the output text, and
 * whether it is active. The rule compiles it into a token on first use; text that does not compile
 * gives no token, and the error is kept.
 */
public class RuleInput {

  private final Rule rule;
  private String input;
  private String output;
  private boolean active = true;
  private Token token;
  private PatternException error;

  public RuleInput(Rule rule) {
    this.rule = rule;
  }

  public RuleInput(Rule rule, String input) {
    this(rule);
    this.input = input;
  }

  public RuleInput(Rule rule, String input, String output) {
    this(rule, input);
    this.output = output;
  }

  /**
   * Copies the texts and the active flag of another input, to be compiled by the given rule.
   */
  public RuleInput(Rule rule, RuleInput other) {
    this(rule, other.input, other.output);
    this.active = other.active;
  }

  public Rule getRule() {
    return rule;
  }

  public String getInput() {
    return input;
  }

  public void setInput(String input) {
    this.input = input;
    token = null;
    error = null;
  }

  public String getOutput() {
    return output;
  }

  public void setOutput(String output) {
    this.output = output;
    token = null;
    error = null;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * @return the compiled token, or null if the text does not compile
   */
  public Token getToken() {
    if (token == null && error == null) {
      try {
        token = rule.buildToken(this);
      }
      catch (PatternException ex) {
        error = ex;
      }
    }
    return token;
  }

  /**
   * @return why the text does not compile, or null if it does
   */
  public PatternException getError() {
    getToken();
    return error;
  }

  public boolean equals(Object o) {
    if (!(o instanceof RuleInput))
      return false;
    RuleInput r = (RuleInput) o;
    return same(input, r.input) && same(output, r.output) && active == r.active;
  }

  public int hashCode() {
    return (input == null ? 0 : input.hashCode()) * 31 + (output == null ? 0 : output.hashCode());
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public String toString() {
    return rule == null ? input : rule.format(this);
  }
}
