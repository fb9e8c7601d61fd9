package app.layout.tree.orthogonal;

import java.util.ArrayList;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import app.layout.label.LabelLayouter;
import app.layout.label.LayoutSpacing;
import app.layout.flow.RunStep;
import graph.algorithms.Connectivity;
import graph.algorithms.NetworkSimplex;
import layout.hierarchic.AlignmentDrawer;
import layout.hierarchic.Drawer;
import layout.hierarchic.PolylineLayouter;
import layout.hierarchic.EdgeCounter;
import layout.hierarchic.NodeAligner;
import org.routing.LayoutEngine;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.layout.hierarchic.DefaultLayerer;
import y.layout.hierarchic.HierarchicLayouter;

/**
 * Driver of the layered run of {@link app.tree.view.HierarchicLayouter}: runs its steps one
 * inside the other in the order they were added, and innermost the layered layout of
 * {@link HierarchicLayouter} with the options set here.
 */
public class OrthogonalLayouter implements RunStep.Run {

    private final ArrayList stages = new ArrayList();
    private int gridSize = 25;
    private LayoutSpacing edgeInfo = new LayoutSpacing();
    private boolean compact;
    private boolean flipped;
    private boolean debug;
    private boolean nodeLabels;
    private boolean edgeLabels;
    private boolean crossingReduction = true;
    private boolean edgeStraightening;
    private boolean randomization;
    private int layeringMode = 1;
    private double edgeSpacing = -1;
    private LayoutEngine layering;
    private LayoutGraph graph;
    private EdgeSet weights;

    /** The least distance between two layers. */
    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    /** The spacing of the edges that have none of their own under {@link LabelLayouter#KEY}. */
    public void setEdgeInfo(LayoutSpacing edgeInfo) {
        this.edgeInfo = edgeInfo;
    }

    /** Whether the nodes of each layer are packed in a centered row (the PolylineLayouter drawer). */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** Whether the drawing is mirrored, the edges then pointing upwards. */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** The engine that tells which edges the layering honours. */
    public void setLayering(LayoutEngine layering) {
        this.layering = layering;
    }

    /** Whether the run prints its layers. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Whether the nodes have labels; the tallest one widens the layer spacing. */
    public void setNodeLabels(boolean nodeLabels) {
        this.nodeLabels = nodeLabels;
    }

    /** Whether the edges have labels; the tallest one widens the layer spacing. */
    public void setEdgeLabels(boolean edgeLabels) {
        this.edgeLabels = edgeLabels;
    }

    /** Whether the order within the layers is changed to reduce crossings. */
    public void setCrossingReduction(boolean crossingReduction) {
        this.crossingReduction = crossingReduction;
    }

    /** Whether the nodes are aligned so that edges run straight (the NodeAligner drawer). */
    public void setEdgeStraightening(boolean edgeStraightening) {
        this.edgeStraightening = edgeStraightening;
    }

    /** Whether the nodes are shuffled before the crossing reduction. */
    public void setRandomization(boolean randomization) {
        this.randomization = randomization;
    }

    /** 1 (the default) layers with the least weighted edge length, 3 with the longest path. */
    public void setLayeringMode(int layeringMode) {
        this.layeringMode = layeringMode;
    }

    /** The least distance between edges, or a negative value for the default. */
    public void setEdgeSpacing(double edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }

    /** Adds a step; the steps run one inside the other, the first added outermost. */
    public void addStage(RunStep stage) {
        stages.add(stage);
    }

    /** Runs the steps and the layered layout on the graph. */
    public void run(LayoutGraph graph) {
        this.graph = graph;
        this.weights = null;
        try {
            proceed(null);
        } finally {
            this.graph = null;
            this.weights = null;
        }
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    public Edge getRunEdge(Edge edge) {
        return edge;
    }

    public void setWeights(EdgeSet weights) {
        this.weights = weights;
    }

    public void proceed(RunStep step) {
        int next = step == null ? 0 : stages.indexOf(step) + 1;
        if (next < stages.size()) {
            RunStep stage = (RunStep) stages.get(next);
            stage.setRun(this);
            stage.execute();
        } else {
            layout();
        }
    }

    /** The layered layout itself; the edges the engine took out of the layering are left straight. */
    private void layout() {
        EdgeList hidden = new EdgeList();
        if (layering != null) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                if (!layering.isLayered(ec.edge())) {
                    hidden.add(ec.edge());
                }
            }
            for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
                graph.removeEdge(ec.edge());
            }
        }
        HierarchicLayouter core = new HierarchicLayouter();
        core.setStageEnabled(false);
        core.setOrientationLayouterEnabled(false);
        core.getLayoutSettings().setLayerSpacing(layerSpacing());
        if (edgeSpacing >= 0) {
            core.getLayoutSettings().setEdgeSpacing(edgeSpacing);
        }
        core.setCrossingRounds(crossingReduction ? 8 : 0);
        DataMap iterations = graph.getDataMap(app.layout.tree.flow.FlowKeys.iterationKey);
        if (crossingReduction && iterations != null && iterations.get(graph) instanceof Integer) {
            core.setCrossingRounds(((Integer) iterations.get(graph)).intValue());
        }
        Drawer drawer = compact ? (Drawer) new PolylineLayouter() : new NodeAligner();
        if (edgeStraightening) {
            core.setDrawer(new AlignmentDrawer(drawer));
        } else if (compact) {
            core.setDrawer(drawer);
        }
        core.setLayerer(new WeightedLayerer());
        if (randomization) {
            shuffle();
        }
        core.doLayout(graph);
        for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
            graph.reInsertEdge(ec.edge());
            graph.setBends(ec.edge(), new Config());
            graph.setSourcePoint(ec.edge(), graph.getCenter(ec.edge().source()));
            graph.setTargetPoint(ec.edge(), graph.getCenter(ec.edge().target()));
        }
        if (flipped) {
            flip();
        }
        if (debug) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                System.out.println(nc.node() + " at " + graph.getCenter(nc.node()));
            }
        }
    }

    /**
     * The grid size, or more where an edge's spacing asks for it, and the tallest label when labels
     * are to be fitted between the layers.
     */
    private double layerSpacing() {
        double spacing = Math.max(gridSize, need(edgeInfo));
        DataMap spacings = graph.getDataMap(LabelLayouter.KEY);
        for (EdgeCursor ec = graph.edges(); spacings != null && ec.ok(); ec.next()) {
            spacing = Math.max(spacing, need((LayoutSpacing) spacings.get(ec.edge())));
        }
        double label = 0;
        for (EdgeCursor ec = graph.edges(); edgeLabels && ec.ok(); ec.next()) {
            for (int k = 0; k < graph.getEdgeLabels(ec.edge()).length; k++) {
                label = Math.max(label, graph.getEdgeLabels(ec.edge())[k].getBounds().height());
            }
        }
        for (NodeCursor nc = graph.nodes(); nodeLabels && nc.ok(); nc.next()) {
            for (int k = 0; k < graph.getNodeLabels(nc.node()).length; k++) {
                label = Math.max(label, graph.getNodeLabels(nc.node())[k].getBounds().height());
            }
        }
        return spacing + label;
    }

    private static double need(LayoutSpacing s) {
        return s == null ? 0 : Math.max(s.getInterLayer(), s.getHorizontal() + s.getVertical());
    }

    /** Reverses the node order of the graph, so that the crossing reduction starts elsewhere. */
    private void shuffle() {
        Node[] nodes = graph.getNodeArray();
        for (int k = 0; k < nodes.length; k++) {
            graph.moveToFirst(nodes[k]);
        }
    }

    /** Mirrors the drawing at the x axis. */
    private void flip() {
        Edge[] edges = graph.getEdgeArray();
        Config[] paths = new Config[edges.length];
        for (int k = 0; k < edges.length; k++) {
            paths[k] = new Config();
            for (java.util.Iterator it = graph.getEdgePoints(edges[k]).iterator(); it.hasNext();) {
                Point2 p = (Point2) it.next();
                paths[k].add(new Point2(p.getX(), -p.getY()));
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            graph.setCenterCoords(v, graph.getCenterX(v), -graph.getCenterY(v));
        }
        for (int k = 0; k < edges.length; k++) {
            graph.setEdgePoints(edges[k], paths[k]);
        }
    }

    /**
     * Breaks the cycles as the default layerer does; in layering mode 1 the layers are then chosen
     * by network simplex so that the sum of the edge lengths, each times its weight, is least.
     */
    private class WeightedLayerer implements EdgeCounter {

        public int assignLayers(LayoutGraph g, NodeMap layers, EdgeList reversed) {
            int count = new DefaultLayerer().assignLayers(g, layers, reversed);
            if (layeringMode != 1 || g.edgeCount() == 0) {
                return count;
            }
            EdgeList loops = new EdgeList();
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                if (ec.edge().isSelfLoop()) {
                    loops.add(ec.edge());
                }
            }
            for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
                g.removeEdge(ec.edge());
            }
            // network simplex wants a connected graph: a root above every component, its edges free
            final Node root = g.createNode();
            NodeList[] components = Connectivity.connectedComponents(g);
            for (int k = 0; k < components.length; k++) {
                if (components[k].firstNode() != root) {
                    g.createEdge(root, components[k].firstNode());
                }
            }
            NodeMap ranks = g.createNodeMap();
            final EdgeSet w = weights;
            DataMap weight = new app.cursor.AbstractDataReader() {
                public int getInt(Object edge) {
                    if (((Edge) edge).source() == root) {
                        return 0;
                    }
                    return w == null ? 1 : Math.max(1, w.getInt(edge));
                }
            };
            new NetworkSimplex().rank(g, ranks, weight);
            g.removeNode(root);
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                min = Math.min(min, ranks.getInt(nc.node()));
                max = Math.max(max, ranks.getInt(nc.node()));
            }
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                layers.setInt(nc.node(), ranks.getInt(nc.node()) - min);
            }
            g.disposeNodeMap(ranks);
            for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
                g.reInsertEdge(ec.edge());
            }
            return max - min + 1;
        }
    }
}
