/*
 * Singleton meta model that registers two filters over MetricNode elements. The module filter
 * accepts elements whose record's graph node has no parent, and the member filter accepts those
 * whose node has one. ModuleView uses the module filter as its meta group, and the static
 * byteFilter accepts any element with no children.
 */
package com.miretra.flavor.metrics;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.hierarchy.MetaModel;

public class MetricsRoot extends MetaModel {

    public static MetricsRoot getInstance() {
        return instance;
    }

    // ========================================================================
    // MEMBERS

    public final NodeTest moduleFilter;

    public final NodeTest memberFilter;

    /**
     * Accepts the smallest items of a model: the elements with nothing below them.
     */
    public static final NodeTest byteFilter = new NodeTest() {
        public boolean accept(Element2 element) {
            // Null is rejected; any element type with zero children passes, not only MetricNode.
            return element != null && element.getChildCount() == 0;
        }

        @Override
        public String toString() {
            return "byte";
        }
    };

    // ========================================================================
    // PRIVATE

    private static final MetricsRoot instance = new MetricsRoot();

    /**
     * Private, so the static instance is the only one.
     */
    private MetricsRoot() {

        super("leaf package", "meta package");

        // define filters
        moduleFilter = register(new ModuleFilter());
        memberFilter = register(new MemberFilter());

    }

    // ------------------------------------------------------------------------

    private static class ModuleFilter implements NodeTest {

        public boolean accept(Element2 element) {

            boolean accept = false;

            if (element instanceof MetricNode) {

                MetricNode node_c = (MetricNode) element;

                // True only for top-level nodes; every non-MetricNode element is rejected.
                accept = node_c.getElement().node.parent == null;

            }

            return accept;

        }


        @Override
        public String toString() {
            return "module";
        }

    }

    // ------------------------------------------------------------------------

    private static class MemberFilter implements NodeTest {

        public boolean accept(Element2 element) {

            boolean accept = false;

            if (element instanceof MetricNode) {

                MetricNode node_c = (MetricNode) element;

                // The complement of the module test among MetricNodes, so each MetricNode passes
                // exactly one of the two filters.
                accept = node_c.getElement().node.parent != null;

            }

            return accept;

        }


        @Override
        public String toString() {
            return "member";
        }

    }

}
