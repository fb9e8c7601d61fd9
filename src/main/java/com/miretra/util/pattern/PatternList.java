/*
 * Holds the Patterns of active RuleInputs and tests input against them in list order.
 */
package com.miretra.util.pattern;

import java.util.ArrayList;
import java.util.List;

public class PatternList {

    private final Pattern[] patterns;

    /**
     * @param data List of RuleInput items
     */
    public PatternList(List data) {
        // Inactive inputs and null tokens are skipped; a token that is not a Pattern makes toArray
        // throw ArrayStoreException.
        List n = new ArrayList();

        for (Object aData : data) {
            RuleInput i = (RuleInput) aData;
            if (i.isActive()) {
                Token t = i.getToken();
                if (t != null) {
                    n.add(t);
                }
            }
        }

        patterns = new Pattern[n.size()];
        n.toArray(patterns);
    }

    public int count() {
        return patterns.length;
    }

    public Pattern getPattern(int index) {
        return patterns[index];
    }

    /**
     * Returns true at the first pattern that matches; an empty list gives false.
     */
    public boolean matchesAny(CharSequence in) {
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].matches(in)) {
                return true;
            }
        }

        return false;
    }
}
