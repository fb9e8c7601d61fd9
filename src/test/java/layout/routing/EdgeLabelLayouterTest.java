/*
 * Checks that EdgeLabelLayouter.placeLabel widens the side profile kept in a node's EdgeRouteNode
 * by that node's label boxes, without moving the node.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Label;
import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import app.layout.LabelBox;
import app.layout.LayoutKeys;
import y.graph.Node;
import y.graph.NodeMap;

class EdgeLabelLayouterTest {

  @Test
  void nodeLabelsWidenTheSideProfiles() {
    GraphMappings g = new GraphMappings();
    Node v = g.createNode();
    g.setSize(v, 40, 20);
    g.setLocation(v, 100, 100);
    // a label 20 x 10 whose box starts 10 left of and 30 above the node's center
    NodeMap labels = g.createNodeMap();
    labels.set(v, new LabelBox[] {new LabelBox(new Label(new Rectangle2(-10, -30, 20, 10)))});
    g.addDataProvider(LayoutKeys.nodeLabelLayoutKey, labels);
    NodeMap info = g.createNodeMap();
    RoutePipeline.EdgeRouteNode data = new RoutePipeline.EdgeRouteNode(null, null, null);
    info.set(v, data);
    new EdgeLabelLayouter().placeLabel(g, v, new RoutePipeline.NodeLookup(info, g.createEdgeMap()));
    // in node coordinates the label spans x 10 to 30 and y -20 to -10
    assertEquals(-20, data.getNodeAt(0).getMin(10, 30), 1e-9);
    assertEquals(0, data.getNodeAt(0).getMin(31, 40), 1e-9);
    assertEquals(100, g.getX(v), 1e-9);
    assertEquals(100, g.getY(v), 1e-9);
  }
}
