/*
 * Contract for anything that returns the rectangle for a group node, given the graph and its child
 * nodes.
 */
package layout.grouping;

import java.awt.geom.Rectangle2D;

import y.graph.Node;
import y.graph.NodeList;
import app.layout.LayoutGraph;

public interface GroupBoundsProvider {
   Rectangle2D computeBounds(LayoutGraph graph, Node groupNode, NodeList children);
}
