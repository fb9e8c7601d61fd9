/*
 * Ordered list of the Replacements of active RuleInputs, applied in sequence so each rule works on
 * the previous rule's output.
 */
package com.miretra.util.pattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReplacementChain {

  private final Replacement[] rules;

  /**
   *
   * @param data List of RuleInput items
   */
  public ReplacementChain(List data) {
    // Inactive inputs and null tokens are skipped; a token that is not a Replacement makes toArray
    // throw ArrayStoreException.
    List n = new ArrayList();
    for(Iterator it = data.iterator(); it.hasNext();) {
      RuleInput i = (RuleInput) it.next();
      if (i.isActive()) {
        Token t = i.getToken();
        if (t!=null) {
          n.add(t);
        }
      }
    }

    rules = new Replacement[n.size()];
    n.toArray(rules);
  }

  public int count() {
    return rules.length;
  }

  public Replacement getRule(int index) {
    return rules[index];
  }

  public CharSequence apply(CharSequence in) {
    // Passes null as the user object to every rule.
    return apply(in, null);
  }

  public CharSequence apply(CharSequence in, Object userObject) {
    // An empty chain returns the input unchanged.
    for (int i = 0; i < rules.length; i++) {
      in = rules[i].apply(in, userObject);
    }

    return in;
  }

}
