/*
 * Declares what a grouping policy provides to layering: a test of whether two nodes share a group,
 * applying and ordering layer arrays, layering nodes directly, recursively or with context, and
 * disposal.
 */
package layout.routing;

import y.graph.Config;
import y.graph.Graph;
import y.graph.Node;
import java.util.Comparator;

interface GroupingStrategy {

   boolean sameGroup(Graph graph, Node source, Node target);

   void applyLayers(Graph graph, int[] nodeLayers, int[] assignedLayers);

   Comparator createComparator(Graph graph, Config[] layers, int[] nodeLayers);

   void layerNodes(Graph graph, ElementResolver layering, boolean l2root_config);

   void layerNodesRecursive(Graph graph, ElementResolver layering, boolean l2root_config);

   void layerWithContext(Graph graph, NodeLayer layering, ElementResolver elementResolver);

   void dispose();
}
