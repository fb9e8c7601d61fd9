package app.layout.flow;

import orthogonal.general.FlowGraph;
import orthogonal.general.Layouter;
import orthogonal.general.OrthogonalCore;
import y.graph.Graph;

/**
 * The step of the grid pipeline that runs between routing and compaction: it reads the sides of
 * the edge ends from the routes and lets the node model chosen by the port mode size the nodes:
 * 1 makes Kandinsky-style squares of the nodes with several edge ends on a side, 2 makes such nodes
 * as large as their edge ends on a side need, and 0, 3 and 4 (the simple, prescribed-size and
 * point models) keep the sizes. The label mode says which labels need room (1 node labels, 2 edge
 * labels, 3 both).
 */
public class LayoutPass implements Layouter, orthogonal.general.RoutingStep, LayoutConstants {

	private int gridSize = 25;
	private int labelMode;
	private short portMode;
	private int spacing = 3;
	private int level;
	private FlowGraph context;
	private EdgeEvaluator model;

	/**
	 * Takes the layout's smoothing setting and leaves it unused: the pipeline orders the ports of
	 * every side by their routes either way, since ports in another order make edges cross.
	 */
	public void setSmoothing(boolean smoothing) {
	}

	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	public void setLabelMode(int labelMode) {
		this.labelMode = labelMode;
	}

	public void setPortMode(short portMode) {
		this.portMode = portMode;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setContext(FlowGraph context) {
		this.context = context;
	}

	/**
	 * Sets the least width of a channel, in grid sizes.
	 */
	public void setLevel(int depth) {
		this.level = depth;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Starts a representation of the graph for the next run.
	 */
	public void collectEdges(Graph edges) {
		setContext(new FlowGraph(edges));
	}

	protected EdgeEvaluator createModel() {
		switch (portMode) {
			case ALIGN_1: return new KandinskyNodeModel(gridSize);
			case ALIGN_2: return new BigNodeModel(gridSize);
			case ALIGN_3: return new PrescribedSizeModel(spacing);
			case ALIGN_4: return new PointNodeModel();
			default: return new SimpleNodeModel();
		}
	}

	public void routeEdges(OrthogonalCore core) {
		core.setNodeLabels(labelMode == LABEL_1 || labelMode == LABEL_3);
		core.setEdgeLabels(labelMode == LABEL_2 || labelMode == LABEL_3);
		context.readRoutes(core);
		model = createModel();
		model.init(context);
	}

	/**
	 * Releases what the node model of the last run holds.
	 */
	public void reset() {
		if (model != null) {
			model.reset();
		}
	}
}
