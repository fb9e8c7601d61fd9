/*
 * Supplies the lookup base with the graph's data map registered under the key for node-specific
 * force calculators.
 */
package app.layout.force;

import app.layout.LayoutGraph;
import y.graph.DataMap;

class SpecificForceProvider extends ListLookupBase {

    static final Object nodeSpecificForceKey = "DP_KEY_NODE_SPECIFIC_FORCE_CALCULATORS";

    protected DataMap findMap(LayoutGraph layoutGraph) {
        return layoutGraph.getDataMap(nodeSpecificForceKey);
    }
}
