/*
 * A Measure whose accept and filter checks all return false, while weights, labels, kinds and
 * values are forwarded to a delegate. The delegate starts as the built-in default, and
 * CompositionView replaces it with the flavor's measure on each build.
 */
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
     * Every forwarding method calls the delegate, so setting it to null makes them throw
     * NullPointerException.
     */
    public void setDelegate(Measure delegate) {
        this.delegate = delegate;
    }


    public Measure getDelegate() {
        return delegate;
    }


    /**
     * Returns false for every link and direction, whatever the delegate would answer.
     */
    public boolean acceptsKind(Edge link, int direction) {

        return false;

    }


    /**
     * No node is ever filtered, regardless of the delegate.
     */
    public boolean isNodeFiltered(Node node) {

        return false;

    }


    public boolean isSourceFiltered(Node node) {

        return false;

    }


    public boolean isTargetFiltered(Node node) {

        return false;

    }


    public int weightOf(Edge link) {
        return delegate.weightOf(link);
    }


    public String labelFor(int ix) {
        return delegate.labelFor(ix);
    }


    public int[] getKinds() {
        return delegate.getKinds();
    }


    public String labelOf(Edge link) {
        return delegate.labelOf(link);
    }


    public int valueOfLink(Edge link) {
        return delegate.valueOfLink(link);
    }


    public int valueOf(int ix) {
        return delegate.valueOf(ix);
    }


    public int valueOfRelationship(Relationship rel) {
        return delegate.valueOfRelationship(rel);
    }

    // ========================================================================
    // PRIVATE

    private Measure delegate;

    {
        // Instance initializer; it runs before any constructor body, so a new strategy answers
        // with the defaults before setDelegate is called.
        delegate = new MetricStrategy.DefaultStrategy();
    }

    // --------------------------------------------------------------------

    private class DefaultStrategy implements Measure {

        /**
         * The default measure weighs every link 4, labels everything "x-uses" and values every
         * link, index and relationship at 1.
         */
        public int weightOf(Edge link) {
            return 4;
        }


        public String labelFor(int ix) {
            return "x-uses";
        }


        public boolean acceptsKind(Edge link, int direction) {

            return false;

        }


        public boolean isNodeFiltered(Node node) {

            return false;

        }


        public int[] getKinds() {
            // A one-element array, so the single kind is 0.
            return new int[1];
        }


        public String labelOf(Edge link) {
            return "x-uses";
        }


        public int valueOfLink(Edge link) {
            return 1;
        }


        public int valueOf(int ix) {
            return 1;
        }


        public int valueOfRelationship(Relationship rel) {
            return 1;
        }

        public boolean isSourceFiltered(Node node) {
            return false;
        }

        public boolean isTargetFiltered(Node node) {
            return false;
        }
    }
}
