package app.layout.conflict;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.EdgeLabelLayouter;
import app.layout.EdgeLabelModel;
import app.layout.GraphMappings;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LabelLayouter;
import app.layout.LayoutKeys;
import app.layout.Metrics;
import app.layout.OrientedEdgeLayout;
import app.layout.PortData;
import app.layout.PortLayoutSpec;
import app.layout.SideLabelModel;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;

class PriorityLabelSequencerTest {

  @Test
  void labelsMoveOffTheNodesAndOffEachOther() {
    // a row of three nodes, a and b joined three times; every label starts on top of node b
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Node[] nodes = {a, b, c};
    for (int i = 0; i < 3; i++) {
      g.setSize(nodes[i], 40, 30);
      g.setCenterCoords(nodes[i], 300 * i, 0);
    }
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ab2 = g.createEdge(a, b), ab3 = g.createEdge(a, b);
    NodeSize size = new NodeSize(30, 12);
    Label onB = new Label(new Point2(285, 6), size);

    Metrics nodeLabel = new Metrics();
    nodeLabel.setLabelModel(new SideLabelModel(SideLabelModel.TOP | SideLabelModel.BOTTOM | SideLabelModel.CENTER));
    nodeLabel.setBox(new Label(onB));
    nodeLabel.setModelParameter(Integer.valueOf(SideLabelModel.CENTER));
    g.setNodePort(b, nodeLabel);
    PortData[] edgeLabels = new PortData[4];
    Edge[] edges = {ab, bc, ab2, ab3};
    for (int i = 0; i < 4; i++) {
      edgeLabels[i] = new PortData();
      edgeLabels[i].setOwner(new EdgeLabelModel(EdgeLabelModel.MODE_FREE));
      edgeLabels[i].setGraph(new Label(onB));
      g.setEdgeBends(edges[i], new PortLayoutSpec[] {edgeLabels[i]});
    }

    new PriorityLabelSequencer().doLayout(g);

    Rectangle2[] placed = {
        nodeLabel.getBox().getBounds(), edgeLabels[0].getBox().getBounds(), edgeLabels[1].getBox().getBounds(),
        edgeLabels[2].getBox().getBounds(), edgeLabels[3].getBox().getBounds()};
    for (int i = 0; i < placed.length; i++) {
      assertNotNull(placed[i]);
      for (int n = 0; n < 3; n++) {
        assertFalse(Rectangle2.intersects(placed[i], g.getBounds(nodes[n])), "label " + i + " over node " + n + ": " + placed[i]);
      }
      for (int j = 0; j < i; j++) {
        assertFalse(Rectangle2.intersects(placed[i], placed[j]), "labels " + i + " and " + j);
      }
    }

    // the stage for label boxes handed over in a map: both boxes leave node b
    EdgeSet boxes = g.createEdgeMap();
    LabelBox[] given = new LabelBox[4];
    for (int i = 0; i < 4; i++) {
      given[i] = new LabelBox(new Label(onB));
      boxes.set(edges[i], new LabelBox[] {given[i]});
      edgeLabels[i].setGraph(new Label(onB));
    }
    g.addDataProvider(LayoutKeys.edgeLabelLayoutKey, boxes);
    new EdgeLabelLayouter().doLayout(g);
    for (int i = 0; i < 4; i++) {
      Rectangle2 r = given[i].getLabel().getBounds();
      for (int n = 0; n < 3; n++) {
        assertFalse(Rectangle2.intersects(r, g.getBounds(nodes[n])), "box " + i + " over node " + n + ": " + r);
      }
    }

    // the label layouter records the boxes, runs that stage and writes the boxes back to the labels
    g.removeDataProvider(LayoutKeys.edgeLabelLayoutKey);
    LabelLayouter chain = new LabelLayouter();
    chain.addChild(new EdgeLabelLayouter());
    chain.doLayout(g);
    for (int i = 0; i < 4; i++) {
      Rectangle2 r = edgeLabels[i].getBox().getBounds();
      for (int n = 0; n < 3; n++) {
        assertFalse(Rectangle2.intersects(r, g.getBounds(nodes[n])), "label " + i + " over node " + n + ": " + r);
      }
    }

    // preferring the edge side needs no port group ids: the labels leave the nodes as well
    nodeLabel.setBox(new Label(onB));
    for (int i = 0; i < 4; i++) {
      edgeLabels[i].setGraph(new Label(onB));
    }
    PriorityLabelSequencer edgeSide = new PriorityLabelSequencer();
    edgeSide.setPreferEdgeSide(true);
    edgeSide.doLayout(g);
    for (int i = 0; i < 5; i++) {
      Rectangle2 r = (i < 4 ? edgeLabels[i].getBox() : nodeLabel.getBox()).getBounds();
      for (int n = 0; n < 3; n++) {
        assertFalse(Rectangle2.intersects(r, g.getBounds(nodes[n])), "label " + i + " over node " + n + ": " + r);
      }
    }
  }

  @Test
  void labelsWithoutAModelArePlacedOffTheNodes() {
    // an edge label without a provider, starting on node b, gets candidates along its edge
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setCenterCoords(b, 300, 0);
    PortData edgeLabel = new PortData();
    edgeLabel.setGraph(new Label(new Point2(285, 6), new NodeSize(30, 12)));
    g.setEdgeBends(g.createEdge(a, b), new PortLayoutSpec[] {edgeLabel});

    new PriorityLabelSequencer().doLayout(g);

    Rectangle2 r = edgeLabel.getBox().getBounds();
    assertFalse(Rectangle2.intersects(r, g.getBounds(a)) || Rectangle2.intersects(r, g.getBounds(b)), "edge label " + r);

    // a node label without a model, starting on node a, gets candidates around its node
    Metrics nodeLabel = new Metrics();
    nodeLabel.setBox(new Label(new Point2(5, 21), new NodeSize(30, 12)));
    g.setNodePort(a, nodeLabel);
    new PriorityLabelSequencer().doLayout(g);
    r = nodeLabel.getBox().getBounds();
    assertFalse(Rectangle2.intersects(r, g.getBounds(a)) || Rectangle2.intersects(r, g.getBounds(b)), "node label " + r);
  }

  @Test
  void sideCandidatesLieBesideTheirSegment() {
    // a horizontal edge from x 20 to x 280 on the line y = 0
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setCenterCoords(a, 0, 0);
    g.setCenterCoords(b, 300, 0);
    Edge e = g.createEdge(a, b);
    PortData edgeLabel = new PortData();
    edgeLabel.setGraph(new Label(new Point2(100, 0), new NodeSize(30, 12)));
    g.setEdgeBends(e, new PortLayoutSpec[] {edgeLabel});

    // every candidate touches the line or keeps the default spacing of 40 from it, above and below
    Config candidates = GridRouter.routeAll(g, e, edgeLabel, null, false, false, false);
    boolean above = false, below = false;
    for (Object o : candidates.toArray()) {
      Rectangle2 r = ((OrientedEdgeLayout) o).getBox().getBounds();
      assertTrue(r.getX() >= 0 && r.getX() + r.getWidth() <= 320, "candidate " + r);
      double gap = Math.max(0, Math.max(r.getY(), -r.getY() - r.getHeight()));
      assertTrue(Math.abs(gap) < 1e-6 || Math.abs(gap - 40) < 1e-6, "candidate " + r);
      above |= r.getY() + r.getHeight() <= 1e-6;
      below |= r.getY() >= -1e-6;
    }
    assertTrue(above && below);

    // a label kept left of the edge lies above the rightward edge
    edgeLabel.setOrientationByte(LabelFlags.LEFT_OF_EDGE);
    for (Object o : GridRouter.routeAll(g, e, edgeLabel, null, false, false, false).toArray()) {
      Rectangle2 r = ((OrientedEdgeLayout) o).getBox().getBounds();
      assertTrue(r.getY() + r.getHeight() <= 1e-6, "candidate " + r);
    }
  }
}
