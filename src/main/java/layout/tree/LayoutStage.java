/*
 * Stage that applies itself to one subgraph node of a LayoutGraph.
 */
package layout.tree;

import y.graph.Node;
import app.layout.LayoutGraph;

public interface LayoutStage {

	void applyTo(LayoutGraph graph, Node subgraph);
}
