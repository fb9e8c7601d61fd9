package com.miretra.util.pattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransformRuleList {

  private final Replacement[] rules;

  /**
   *
   * @param data List of RuleInput items
   */
  public TransformRuleList(List data) {
    // Disabled inputs and inputs with no token are skipped; a token that is not a Replacement
    // makes toArray throw.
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

}
