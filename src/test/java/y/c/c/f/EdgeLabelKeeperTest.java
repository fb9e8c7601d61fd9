/*
 * Tests how edge labels survive orthogonal layout and how EdgeLabelKeeper moves label lists
 * between edge pieces. The first test gives each edge of two fixed test graphs one and then two
 * free-mode labels, runs the orthogonal layouter with label layout required, and checks that node
 * and edge counts return to their starting values, that the layout check reports no fault, and
 * that each label box stays off the nodes, off the other labels and near its edge. The second test
 * fills labelLists for one edge by hand, splits it with distributeLabels into two and then four
 * pieces, and merges two pieces back with edgesMerged. The box helper builds labels that differ
 * only in their place along the edge, and distance measures how far a box lies from a path.
 */
package y.c.c.f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.EdgeLabelModel;
import app.layout.GraphMappings;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.PortData;
import app.layout.PortLayoutSpec;
import layout.orthogonal.OrthogonalChecks;
import layout.orthogonal.OrthogonalLayouter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

class EdgeLabelKeeperTest {

    /**
     * The orthogonal layouter with label layout: every edge label lies by its edge, off every node and
     * off the other labels.
     */
    @Test
    void labelsOfAnOrthogonalLayoutSitByTheirEdgesAndOffTheNodes() {
        // Each graph is run once per label count, and `at` names both loop values in every failure
        // message.
        int[][][] graphs = {OrthogonalChecks.PLANAR, OrthogonalChecks.NON_PLANAR};
        for (int g = 0; g < graphs.length; g++) {
            for (int count = 1; count <= 2; count++) {
                GraphMappings graph = OrthogonalChecks.graph(graphs[g]);
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    // A fresh array for each edge, so no label object is shared by two edges.
                    PortLayoutSpec[] labels = new PortLayoutSpec[count];
                    for (int i = 0; i < count; i++) {
                        PortData label = new PortData();
                        label.setOwner(new EdgeLabelModel(EdgeLabelModel.MODE_FREE));
                        label.setGraph(new app.geometry.Label(0, 10, 24, 10));
                        labels[i] = label;
                    }
                    graph.setEdgeBends(ec.edge(), labels);
                }
                // Counts are taken before layout; the assert messages below show that label nodes
                // and edge pieces made during layout must all be gone afterwards.
                int nodes = graph.nodeCount(), edges = graph.edgeCount();
                OrthogonalLayouter layouter = new OrthogonalLayouter();
                layouter.setLabelLayoutEnabled(true);
                // With label layout required as well as enabled, the layouter has to place every
                // label.
                layouter.setLabelLayoutRequired(true);
                layouter.doLayout(graph);
                String at = "graph " + g + ", " + count + " labels per edge: ";
                assertEquals(nodes, graph.nodeCount(), at + "label nodes left behind");
                assertEquals(edges, graph.edgeCount(), at + "edge pieces left behind");
                assertNull(OrthogonalChecks.fault(graph), at);
                // Holds the boxes of all labels placed so far, self-loop labels left out, so each
                // new box is compared once with each earlier one.
                ArrayList boxes = new ArrayList();
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    Edge e = ec.edge();
                    Point2[] path = graph.getEdgePath(e).toArray();
                    PortLayoutSpec[] labels = graph.getEdgeLabels(e);
                    for (int i = 0; i < labels.length; i++) {
                        Rectangle2 box = labels[i].getBox().getBounds();
                        // self-loops are routed after the grid, so their labels get no room of their own
                        for (int k = 0; k < boxes.size() && !e.isSelfLoop(); k++) {
                            assertTrue(!Rectangle2.intersects(box, (Rectangle2) boxes.get(k)), at + "label of edge " + e.index() + " " + box + " overlaps another label");
                        }
                        if (!e.isSelfLoop()) {
                            boxes.add(box);
                        }
                        // Unlike the other checks, this one covers self-loop labels as well: every
                        // label must stay clear of every node.
                        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                            assertTrue(!Rectangle2.intersects(box, graph.getBounds(nc.node())),
                                    at + "label of edge " + e.index() + " " + box + " overlaps node " + nc.node().index());
                        }
                        if (!e.isSelfLoop()) {
                            // The limit of 10 is checked against the sampled distance, which can
                            // only overestimate the true gap.
                            assertTrue(distance(box, path) <= 10, at + "label of edge " + e.index() + " " + box + " is far from it");
                        }
                    }
                }
            }
        }
    }

    /**
     * Labels go to the pieces of a split edge by their place along it: source labels to the first
     * piece, center labels to the middle one and target labels to the last (with two pieces center
     * and target share the second); a merge hands on the first piece's list.
     */
    @Test
    void splitAndMergeHandOnTheLabelLists() {
        // Two nodes joined by five parallel edges: pieces[0] acts as the edge being split or
        // merged, the other four as its pieces.
        Graph graph = new Graph();
        Node[] v = {graph.createNode(), graph.createNode()};
        Edge[] pieces = new Edge[5];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = graph.createEdge(v[0], v[1]);
        }
        LabelBox source = box(LabelFlags.AT_SOURCE), center = box(LabelFlags.AT_CENTER), target = box(LabelFlags.AT_TARGET);
        EdgeLabelKeeper keeper = new EdgeLabelKeeper();
        keeper.labelLists = graph.createEdgeMap();
        // The list is given in target, center, source order, the reverse of the order along the
        // edge, so the results show labels are assigned by place, not by list position.
        keeper.labelLists.set(pieces[0], new ArrayList(Arrays.asList(target, center, source)));

        // With two pieces the source label goes to the first, and center and target share the
        // second in their order along the edge.
        keeper.distributeLabels(pieces[0], new Edge[] {pieces[1], pieces[2]});
        assertEquals(Arrays.asList(source), keeper.labelLists.get(pieces[1]));
        assertEquals(Arrays.asList(center, target), keeper.labelLists.get(pieces[2]));

        // Splitting again with four pieces replaces the earlier lists instead of adding to them:
        // pieces[1] ends with only the source label, and pieces[3] gets no list at all (null), not
        // an empty one.
        keeper.distributeLabels(pieces[0], new Edge[] {pieces[1], pieces[2], pieces[3], pieces[4]});
        assertEquals(Arrays.asList(source), keeper.labelLists.get(pieces[1]));
        assertEquals(Arrays.asList(center), keeper.labelLists.get(pieces[2]));
        assertNull(keeper.labelLists.get(pieces[3]));
        assertEquals(Arrays.asList(target), keeper.labelLists.get(pieces[4]));

        // Kept to check that the merge reuses this very list object.
        Object first = keeper.labelLists.get(pieces[1]);
        // Merging pieces[1] and pieces[4] into pieces[0] gives pieces[0] the first piece's list
        // object, with the last piece's target label appended after the source label.
        keeper.edgesMerged(new Edge[] {pieces[1], pieces[4]}, pieces[0]);
        assertSame(first, keeper.labelLists.get(pieces[0]));
        assertEquals(Arrays.asList(source, target), keeper.labelLists.get(pieces[0]));
    }

    /**
     * All boxes share the same geometry; only the along-edge flag differs.
     */
    private static LabelBox box(byte alongEdge) {
        LabelFlags flags = new LabelFlags();
        flags.setAlongEdge(alongEdge);
        return new LabelBox(new app.geometry.Label(0, 10, 20, 10), flags);
    }

    /** Distance from the box to the nearest point of the path. */
    private static double distance(Rectangle2 box, Point2[] path) {
        double best = Double.MAX_VALUE;
        for (int i = 1; i < path.length; i++) {
            // Samples 51 points on each segment, s running 0 to 50 with both ends included, so the
            // result can exceed the true distance by at most half a sample step.
            for (int s = 0; s <= 50; s++) {
                double x = path[i - 1].x + (path[i].x - path[i - 1].x) * s / 50;
                double y = path[i - 1].y + (path[i].y - path[i - 1].y) * s / 50;
                // Each axis gap is zero when the point lies within the box's span on that axis,
                // otherwise the distance to the nearer side: for a box from x 0 to 24 and a point
                // at x 30, dx is 6.
                double dx = Math.max(0, Math.max(box.getX() - x, x - box.getX() - box.getWidth()));
                double dy = Math.max(0, Math.max(box.getY() - y, y - box.getY() - box.getHeight()));
                best = Math.min(best, Math.hypot(dx, dy));
            }
        }
        // A path with fewer than two points samples nothing and returns Double.MAX_VALUE, which
        // fails the distance check.
        return best;
    }
}
