package orthogonal.general;

import app.layout.LayoutGraph;
import app.layout.flow.LayoutPass;
import app.layout.stage.ConfigurableStage;
import app.layout.stage.SequentialStage;

/**
 * The grid layout pipeline: places the nodes on grid cells, routes the edges with the router
 * through the channels between the cells, lets the pass size the nodes for the routes, and
 * compacts the grid in the edge style of the stage. Every run builds a new orthogonal core.
 */
public class LayoutPipeline {

    private int gridSize = 25;
    private SequentialStage edgeStyle;
    private Router router;
    private LayoutPass pass;
    private Layouter result;

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * Sets the edge style; <code>null</code> or a stage that is not enabled keeps the compaction's
     * defaults.
     */
    public void setEdgeStyle(SequentialStage edgeStyle) {
        this.edgeStyle = edgeStyle;
    }

    /**
     * Sets the router; with <code>null</code> the core's own channel router runs.
     */
    public void setRouter(Router router) {
        this.router = router;
    }

    public void setPass(LayoutPass pass) {
        this.pass = pass;
    }

    /**
     * Returns the pass of the last run.
     */
    public Layouter getResult() {
        return result;
    }

    public void run(LayoutGraph graph) {
        FlowGraph flow = new FlowGraph(graph);
        OrthogonalCore core = new OrthogonalCore();
        core.setGridSize(gridSize);
        core.add(new graph.cursor.CellPlacer());
        if (router instanceof RoutingStep) {
            router.setLayouter(flow);
            core.add((RoutingStep) router);
        } else {
            core.add(new y.c.c.d.CoreChannelRouter());
        }
        pass.setContext(flow);
        core.add(pass);
        app.layout.flow.GridCompactor compaction = new app.layout.flow.GridCompactor();
        compaction.setMinChannelWidth((short) pass.getLevel());
        if (edgeStyle instanceof ConfigurableStage && ((ConfigurableStage) edgeStyle).isEnabled()) {
            ConfigurableStage style = (ConfigurableStage) edgeStyle;
            if (style.isSymmetric()) {
                compaction.setChannelMode((short) 1);
            }
            if (style.isAligning()) {
                compaction.setAlignment(style.getAlignment() < 0 ? app.layout.flow.GridCompactor.ALIGNED : style.getAlignment());
            }
        }
        core.add(compaction);
        try {
            core.doLayout(graph);
            if (router != null && !(router instanceof RoutingStep)) {
                router.setLayouter(flow);
                router.route();
            }
        } finally {
            pass.reset();
            flow.dispose();
        }
        result = pass;
    }
}
