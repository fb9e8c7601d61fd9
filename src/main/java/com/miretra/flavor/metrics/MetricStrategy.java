package com.miretra.flavor.metrics;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.Relationship;

/**
 * A measure that excludes nothing and hands counting and weighting
 * to a delegate measure.
 *
 *
 */
public class MetricStrategy implements Measure {

    /**
     * A null delegate makes every delegated call throw NullPointerException.
     */
    public void setDelegate(Measure delegate) {
        this.delegate = delegate;
    }


    public Measure getDelegate() {
        return delegate;
    }


    /**
     * The exclusion, link and hidden checks always answer false, whatever the delegate is.
     */
    public boolean isExcluded(Edge link, int direction) {

        return false;

    }


    public boolean isNodeExcluded(Node node) {

        return false;

    }


    public boolean isLinked(Node node) {

        return false;

    }


    public boolean isHidden(Node node) {

        return false;

    }


    public int getCount(Edge link) {
        return delegate.getCount(link);
    }


    public String getLabelAt(int ix) {
        return delegate.getLabelAt(ix);
    }


    public int[] getValues() {
        return delegate.getValues();
    }


    public String getName(Edge link) {
        return delegate.getName(link);
    }


    public int getWeight(Edge link) {
        return delegate.getWeight(link);
    }


    public int getWeightAt(int ix) {
        return delegate.getWeightAt(ix);
    }


    public int getWeightOf(Relationship rel) {
        return delegate.getWeightOf(rel);
    }

    // ========================================================================
    // PRIVATE

    private Measure delegate;

    {
        // Used until setDelegate is called.
        delegate = new MetricStrategy.DefaultStrategy();
    }

    // --------------------------------------------------------------------

    private class DefaultStrategy implements Measure {

        public int getCount(Edge link) {
            // Default: every edge counts 4 and weighs 1, with the label "x-uses".
            return 4;
        }


        public String getLabelAt(int ix) {
            return "x-uses";
        }


        public boolean isExcluded(Edge link, int direction) {

            return false;

        }


        public boolean isNodeExcluded(Node node) {

            return false;

        }


        public int[] getValues() {
            // A single zero value.
            return new int[1];
        }


        public String getName(Edge link) {
            return "x-uses";
        }


        public int getWeight(Edge link) {
            return 1;
        }


        public int getWeightAt(int ix) {
            return 1;
        }


        public int getWeightOf(Relationship rel) {
            return 1;
        }

        public boolean isLinked(Node node) {
            return false;
        }

        public boolean isHidden(Node node) {
            return false;
        }
    }
}
