/*
 * Composition view that differs only in its label, Codemap.
 */
package com.miretra.flavor.metrics;

public class CodemapView extends CompositionView {

    @Override
    public String getLabel() {
        return "Codemap";
    }

}
