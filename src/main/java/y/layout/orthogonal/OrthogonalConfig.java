package y.layout.orthogonal;

import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.orthogonal.OrthogonalPatternEdgeRouter;
import layout.orthogonal.OrthogonalSegmentDistributionStage;

/**
 * An edge routing setup of two steps. The path step gives the edges orthogonal paths, and the
 * distribution step then spreads the segments that paths share within their channel.
 */
public class OrthogonalConfig {

    private LayouterKeys nodeLayouter;
    private LayouterKeys edgeLayouter;

    /**
     * Starts with an {@link OrthogonalPatternEdgeRouter} as the path step and an
     * {@link OrthogonalSegmentDistributionStage} as the distribution step.
     */
    public OrthogonalConfig() {
        nodeLayouter = new OrthogonalPatternEdgeRouter();
        edgeLayouter = new OrthogonalSegmentDistributionStage();
    }

    /**
     * Makes the builder's path step the path step of this setup.
     */
    public void configure(Builder builder) {
        nodeLayouter = builder;
    }

    public LayouterKeys getNodeLayouter() {
        return nodeLayouter;
    }

    public LayouterKeys getEdgeLayouter() {
        return edgeLayouter;
    }

    /**
     * Runs the path step, then the distribution step, on the graph.
     */
    public void configureLabels(LayoutGraph graph) {
        if (nodeLayouter != null) {
            nodeLayouter.doLayout(graph);
        }
        if (edgeLayouter != null) {
            edgeLayouter.doLayout(graph);
        }
    }

    /**
     * Path step that routes the edges marked under its data key with an orthogonal pattern router.
     * Mode {@link #MODE_GRID} puts the routes on the router's grid, any other mode routes freely;
     * the spacing is kept between the routes and the nodes.
     */
    public static class Builder implements LayouterKeys {

        public static final byte MODE_GRID = 1;

        private byte mode;
        private double spacing = 10;
        private Object dataKey = OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY;

        public void setMode(byte mode) {
            this.mode = mode;
        }

        public void setSpacing(double spacing) {
            this.spacing = spacing;
        }

        public void setDataKey(Object dataKey) {
            this.dataKey = dataKey;
        }

        public boolean canLayout(LayoutGraph graph) {
            return createRouter().canLayout(graph);
        }

        public void doLayout(LayoutGraph graph) {
            createRouter().doLayout(graph);
        }

        private OrthogonalPatternEdgeRouter createRouter() {
            OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
            router.setGridRouting(mode == MODE_GRID);
            router.setNodeSpacing(spacing);
            router.setAffectedEdgesKey(dataKey);
            return router;
        }
    }
}
