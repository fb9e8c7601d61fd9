package org.routing;

import java.util.Iterator;

import app.layout.LayoutGraph;
import app.layout.flow.RunStep;
import app.layout.tree.orthogonal.OrthogonalLayouter;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;

/**
 * Step of the layered run that sets how edges are routed: the least distance between edges,
 * whether nodes are aligned so that edges run straight, and whether the two halves of each route
 * of the engine meet at their dummy node without bends.
 */
public class RoutingStage extends RunStep {

    private final LayoutEngine engine;
    private final EdgeList edges;
    private int algorithm = -1;
    private boolean mergeSubgraphs;
    private boolean preserveEdges;

    /**
     * @param engine the engine whose routes are merged.
     * @param edges the edges of the graph before the run.
     */
    public RoutingStage(LayoutEngine engine, EdgeList edges) {
        this.engine = engine;
        this.edges = edges;
    }

    /** The least distance between edges, or a negative value for the default. */
    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /** Whether the two halves of each route meet at their dummy node without bends. */
    public void setMergeSubgraphs(boolean mergeSubgraphs) {
        this.mergeSubgraphs = mergeSubgraphs;
    }

    /** Whether the nodes are aligned so that edges run straight. */
    public void setPreserveEdges(boolean preserveEdges) {
        this.preserveEdges = preserveEdges;
    }

    public void execute() {
        OrthogonalLayouter run = (OrthogonalLayouter) layoutRun;
        run.setEdgeSpacing(algorithm);
        run.setEdgeStraightening(preserveEdges);
        super.execute();
        if (!mergeSubgraphs) {
            return;
        }
        LayoutGraph graph = layoutRun.getGraph();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            EdgeList route = engine.getRoute(ec.edge());
            if (route == null) {
                continue;
            }
            for (Iterator it = route.iterator(); it.hasNext();) {
                Edge half = (Edge) it.next();
                if (half.getGraph() != null) {
                    graph.setBends(half, new Config());
                    graph.setSourcePoint(half, graph.getCenter(half.source()));
                    graph.setTargetPoint(half, graph.getCenter(half.target()));
                }
            }
        }
    }
}
