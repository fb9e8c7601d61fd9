package app.tree.view;

import app.layout.flow.RunStep;
import org.routing.LayoutEngine;
import y.graph.EdgeList;

/**
 * Step of the layered run that, once the layout is done, puts the edges that the engine's routes
 * stood for back into the graph and gives every edge its path with {@link EdgeRouter}.
 */
public class EdgeBender extends RunStep {

    /** Loop guard flag; 0 in normal runs. */
    public static int debugFlag;

    private final LayoutEngine engine;
    private final EdgeList edges;

    public EdgeBender(LayoutEngine engine, EdgeList edges) {
        this.engine = engine;
        this.edges = edges;
    }

    public void execute() {
        super.execute();
        engine.restoreEdges();
        EdgeRouter.route(engine, edges);
    }
}
