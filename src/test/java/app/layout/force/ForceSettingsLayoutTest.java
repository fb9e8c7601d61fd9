/*
 * Tests the organic layouter with its optional stages on a shared graph of a five-node clique with
 * a four-node chain, and tests one force calculator on its own. The layout tests either check
 * overlap, spread and timing after a run or hook a step processor that inspects the node grid
 * after each iteration. The last test builds a force layout by hand and reads a single force
 * vector.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.grid.NodeBox;
import app.layout.grid.NodeGrid;
import y.graph.Node;

class ForceSettingsLayoutTest {

    /** A dense cluster of five (all pairs joined) with a chain of four nodes hanging from it. */
    private static Node[] createClusterAndChain(GraphMappings graph) {
        Node[] nodes = new Node[9];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            // Widths cycle 30, 35, 40 and heights alternate 20, 30, so node 4 is 35 by 20 and the
            // overlap check sees boxes of different shapes.
            graph.setSize(nodes[i], 30 + 5 * (i % 3), 20 + 10 * (i % 2));
        }
        // Ten edges join every pair among nodes 0 to 4.
        for (int i = 0; i < 5; i++)
            for (int j = i + 1; j < 5; j++)
                graph.createEdge(nodes[i], nodes[j]);
        // Edges 4-5, 5-6, 6-7 and 7-8 hang the chain from node 4.
        for (int i = 5; i < nodes.length; i++)
            graph.createEdge(nodes[i - 1], nodes[i]);
        return nodes;
    }

    @Test
    void nodesDoNotOverlapAndTheClusterStaysTogether() {
        // Index 0 runs the layouter with no extra stage; the other two add the settings stage
        // built with false and with true.
        LayoutStage[] settings = {null, new ForceLayoutSettings(false), new ForceLayoutSettings(true)};
        for (int s = 0; s < settings.length; s++) {
            GraphMappings graph = new GraphMappings();
            Node[] nodes = createClusterAndChain(graph);
            OrganicLayouter2 layouter = new OrganicLayouter2(true);
            if (settings[s] != null)
                layouter.addStage(settings[s]);
            long start = System.currentTimeMillis();
            layouter.doLayout(graph);
            String name = "settings " + s;
            // A run must finish within 10 seconds of wall-clock time, measured around doLayout
            // only.
            assertTrue(System.currentTimeMillis() - start < 10000, name + " converges");
            double inside = 0, across = 0;
            int insideCount = 0, acrossCount = 0;
            for (int i = 0; i < nodes.length; i++) {
                // Every center must lie within 10,000 of the origin on both axes.
                assertTrue(Math.abs(graph.getCenterX(nodes[i])) < 1e4 && Math.abs(graph.getCenterY(nodes[i])) < 1e4, name);
                for (int j = i + 1; j < nodes.length; j++) {
                    // Two boxes are disjoint when one ends before the other starts on either axis;
                    // equal sides count as touching, not overlapping.
                    assertTrue(graph.getX(nodes[i]) + graph.getWidth(nodes[i]) <= graph.getX(nodes[j])
                            || graph.getX(nodes[j]) + graph.getWidth(nodes[j]) <= graph.getX(nodes[i])
                            || graph.getY(nodes[i]) + graph.getHeight(nodes[i]) <= graph.getY(nodes[j])
                            || graph.getY(nodes[j]) + graph.getHeight(nodes[j]) <= graph.getY(nodes[i]),
                            name + ": nodes " + i + " and " + j + " overlap");
                    double d = Math.hypot(graph.getCenterX(nodes[i]) - graph.getCenterX(nodes[j]),
                            graph.getCenterY(nodes[i]) - graph.getCenterY(nodes[j]));
                    // With i < j, j < 5 means both nodes are in the clique, giving 10 pairs; i < 5
                    // with j ≥ 5 pairs a clique node with a chain node, giving 20 pairs; pairs
                    // inside the chain are left out.
                    if (j < 5) {
                        inside += d;
                        insideCount++;
                    } else if (i < 5) {
                        across += d;
                        acrossCount++;
                    }
                }
            }
            // The mean clique distance must be smaller than the mean clique-to-chain distance.
            assertTrue(inside / insideCount < across / acrossCount, name + ": cluster " + inside / insideCount
                    + " rest " + across / acrossCount);
        }
    }

    @Test
    void nodeGridKeepsEachNodeOnceInTheCellOfItsPosition() {
        GraphMappings graph = new GraphMappings();
        final Node[] nodes = createClusterAndChain(graph);
        OrganicLayouter2 layouter = new OrganicLayouter2(true);
        layouter.addStage(new OrganicLayoutFactory());
        // Faults are gathered as text during the run and asserted once afterwards, so one failure
        // message lists the problems of every iteration.
        final StringBuilder faults = new StringBuilder();
        // after each iteration the grid holds each node once, in the cell of its current position
        layouter.addStepProcessor(new LabelPass() {
            public void process(LayoutContext ctx, ForceLayout forceLayout) {
                NodeGrid grid = NodeGridFeature.gridOf(forceLayout.getGraph());
                int entries = 0;
                NodeBox[][] cells = grid.getCells();
                for (int j = 0; j < cells.length; j++)
                    for (int i = 0; i < cells[j].length; i++)
                        entries += cells[j][i].getNodeCount();
                // The total over all cells must equal the node count, so a node left in an old
                // cell or entered twice shows up as a wrong number of entries.
                if (entries != nodes.length)
                    faults.append(" ").append(entries).append(" entries");
                for (int i = 0; i < nodes.length; i++) {
                    Vector2 p = forceLayout.wrapNode(nodes[i]).getPosition();
                    // The node's current position is looked up in the grid, and that cell must
                    // hold the node.
                    if (!grid.getNode(p.getX(), p.getY()).getNodes().contains(nodes[i]))
                        faults.append(" node ").append(i).append(" missing");
                }
            }
        });
        layouter.doLayout(graph);
        assertEquals("", faults.toString());
    }

    @Test
    void nodeGridLayouterRunsAgainOnAnotherGraph() {
        // One layouter instance serves both runs, so any state it keeps from the first graph must
        // not spoil the second.
        OrganicLayouter2 layouter = new OrganicLayouter2(true);
        layouter.addStage(new OrganicLayoutFactory());
        for (int r = 0; r < 2; r++) {
            GraphMappings graph = new GraphMappings();
            Node[] nodes = createClusterAndChain(graph);
            layouter.doLayout(graph);
            // Nodes 0 and 8 sit at the clique and at the chain's far end; a gap above 30 shows the
            // second run still spread the graph.
            assertTrue(Math.hypot(graph.getCenterX(nodes[0]) - graph.getCenterX(nodes[8]),
                    graph.getCenterY(nodes[0]) - graph.getCenterY(nodes[8])) > 30, "run " + r);
        }
    }

    @Test
    void shortestPathForceFollowsEdgesIntoTheNodeToo() {
        // a -> b and a -> c: from b the walk reaches a over b's in-edge, and c two hops away
        GraphMappings graph = new GraphMappings();
        Node a = graph.createNode(), b = graph.createNode(), c = graph.createNode();
        graph.setCenterCoords(a, 0, 0);
        graph.setCenterCoords(b, 100, 0);
        graph.setCenterCoords(c, 0, 100);
        graph.createEdge(a, b);
        graph.createEdge(a, c);
        ForceLayout layout = new ForceLayout(graph);
        ShortestPathForceCalculator force = new ShortestPathForceCalculator();
        force.setMaxHops(2);
        // The force on b at (100, 0) is computed with a fresh Point3F and a context whose second
        // argument is null; a lies at offset (-100, 0) from b and c at (-100, 100).
        Vector2 v = force.computeForce(layout.wrapNode(b), new LayoutContext(layout, null), new Point3F());
        // pulled left towards a and c, and up towards c
        assertTrue(v.getX() < 0 && v.getY() > 0, v.getX() + "," + v.getY());
        // The exact x of -2.5 pins the size of the pull, not only its direction.
        assertEquals(-2.5, v.getX(), 1e-9);
    }
}
