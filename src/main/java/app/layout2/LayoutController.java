package app.layout2;

import app.geometry.Point2;
import y.graph.GraphAccess;
import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import app.layout.LayoutMapper;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.force.DampingSchedule;
import app.layout.force.EdgeInfo;
import app.layout.force.ForceSettings;
import app.layout.force.LayoutGraphAdapter;
import app.layout.force.LayouterBase;
import app.layout.force.LayouterGraphListener;
import app.layout.force.NodeContext;
import app.layout.force.OrganicDataAdapter;

/**
 * The layout controller provides the methods to perform the layout,
 * either in the calling thread or in a background thread.
 */
public class LayoutController implements LayouterKeys {

	/**
	 * The algorithm implementation used for layout.
	 */
	private final EdgeInfo layout;
	
	/**
	 * Pointer to layouter that allows to configure behaviors.
	 */
	private DampingSchedule options;
	
	//
	// Edge graph tracking, modifications
	//
	
	/**
	 * Whether to track all modifications done to the graph at runtime.
	 */
	private boolean trackEdges;
	
	/**
	 * Reference to the graph handler that invoked the last layout operation.
	 * This variable is set while a layout task is in progress, and cleared otherwise.
	 */
	private volatile LayoutGraph graph;
	
	/**
	 * The listener registered on the source graph while edges are tracked.
	 */
	private volatile LayouterGraphListener history;
	
	/**
	 * Defaults to NONE because prepareGraph and finishGraph call it without a null check, so
	 * setMode must never be given null.
	 */
	private OutputRestriction mode = OutputRestriction.NONE;
	
	/**
	 * The mode that prepareGraph set up last; finishGraph undoes this one, even when setMode has
	 * changed mode in between.
	 */
	private OutputRestriction preparedMode = OutputRestriction.NONE;
	
	/**
	 * Pointer to task that does node placement for metric evaluations.
	 */
	private LayouterBase.NodePlacer metricTask;
	
	/**
	 * Pointer to task that does displacement calculation.
	 */
	private LayouterBase.DisplacementCalculator metricFunction;
	
	/**
	 * Creates a new layout controller.
	 */
	public LayoutController() {
		this.layout = new EdgeInfo(false);
		this.options = new DampingSchedule();
		// The same DampingSchedule instance is kept in options, so getEnergy, setStep,
		// getIterations and setSeed act on the stage that runs in the layout.
		this.layout.addStage(options);
		this.layout.addStage(new ForceSettings());
		this.reset();
	}
	
	/**
	 * Resets this layout instance, so that it can be
	 * used for another graph without creating a new instance.
	 */
	public void reset() {
		this.layout.reset();
	}
	
	public boolean isTrackingEdges() {
		return this.trackEdges;
	}

	/**
	 * Turns edge recording on or off.
	 * This affects all future layout operations.
	 * @param flag Whether to track modifications.
	 */
	public void setTrackEdges(boolean flag) {
		this.trackEdges = flag;
	}

	public boolean canLayout(LayoutGraph handler) {
		return this.layout.canLayout(handler);
	}
	
	/**
	 * Runs the layouter on the graph given by <code>handler</code>. Like beginLayout, it first
	 * ends the graph of a stepped layout, so that layout's listener and mode processors go.
	 * @param handler The wrapper for the input graph.
	 */
	public void doLayout(LayoutGraph handler) {
		// Stop current layout.
		this.finishGraph(this.graph);
		// Preprocessing
		this.prepareGraph(handler);
		// Now, layout the graph!
		this.layout.doLayout(handler);
		// Postprocessing.
		this.finishGraph(handler);
	}

	/**
	 * Sets graph, which runMetric, evaluateMetric and normalizeGraph require; finishGraph clears
	 * it again. history is reset so that finishGraph only removes a listener added by this call.
	 */
	private void prepareGraph(LayoutGraph handler) {
		this.graph = handler;
		this.history = null;
		this.metricTask = null;
		this.metricFunction = null;
		this.preparedMode = mode;
		
		if (handler instanceof LayoutMapper) {
			LayoutMapper cgl = (LayoutMapper) handler;
			GraphAccess layoutGraph = cgl.getSourceGraph();
			// A listener is registered only for a LayoutMapper whose source graph is a Graph, and
			// only while tracking is on. A change made with setTrackEdges therefore takes effect
			// at the next prepare.
			if (this.trackEdges && layoutGraph instanceof Graph) {
				history = new LayouterGraphListener(
						this.layout, cgl);
				((Graph) layoutGraph).addListener(history);
			}
			
			// Mapper handlers get a LayoutGraphAdapter and return early. When abortRequested is set
			// they fall through and also get an OrganicDataAdapter, like every other handler. The
			// adapters are applied, not added as stages, so repeated layouts do not pile them up.
			new LayoutGraphAdapter(this.layout).apply(this.layout);
			if (!OutputRestriction.abortRequested) {
				mode.apply(this.layout);
				mode.beforeLayout(this.layout, handler);
				return;
			}
		}
		new OrganicDataAdapter().apply(this.layout);
		
		// On both paths, apply runs before beforeLayout.
		mode.apply(this.layout);
		mode.beforeLayout(this.layout, handler);
	}

	/**
	 * Runs preparedMode.afterLayout before the listener is removed, then clears graph. doLayout
	 * and beginLayout call this with a null handler when no stepped layout is open; only
	 * afterLayout sees that null.
	 */
	private void finishGraph(LayoutGraph handler) {
		// Recovery.
		preparedMode.afterLayout(this.layout, handler);
		
		// history is non-null only when prepareGraph registered it on the Graph source of a
		// LayoutMapper, so both casts hold.
		if (this.history != null) {
			LayoutMapper cgl = (LayoutMapper) handler;
			GraphAccess layoutGraph = cgl.getSourceGraph();
			((Graph) layoutGraph).removeListener(history);
			history = null;
		}
		
		this.graph = null;
	}
	
	/**
	 * Performs the layout task in a background thread.
	 * @param handler The routed-graph object to layout. 
	 * @return The reference to the newly created thread.
	 */
	public Thread layoutInBackground(final LayoutGraph handler) {
		// Both flags are set on the calling thread before the worker starts, so callers see them
		// as soon as this returns.
		this.layout.setBackground(true);
		this.layout.setStarted(true);
		final Thread newThread = new Thread(new Runnable() {
			public void run() { 
				doLayout(handler); 
			}
		});
		
		// Daemon, so a running layout does not keep the JVM alive on exit.
		newThread.setDaemon(true);
		newThread.start();
		return newThread;
	}
	
	/**
	 * Handle returned by {@link LayoutController#beginLayout(LayoutGraph)}.
	 */
	public static interface LayoutListener {

		void onProgress(long millis);
		
		void onFinished();
	}
	
	/**
	 * Ends the previous graph first, so its listener is removed and the afterLayout of the mode it
	 * was prepared with runs before the new graph is prepared.
	 */
	public LayoutListener beginLayout(LayoutGraph handler) {
		// Stop current layout.
		this.finishGraph(this.graph);
		// Reinitialize things.
		this.prepareGraph(handler);
		// Now initialize it at first.
		return this.layout.startLayout(handler);
	}
	
	public void runMetric() {
		if (!this.layout.isReady() || this.graph == null) 
			return;
		// The placer is created once and bound to the graph that is current at that time. Later
		// calls reuse it until another graph is prepared.
		if (this.metricTask == null)
			this.metricTask = new LayouterBase.NodePlacer(
					this.layout, this.graph);
		this.metricTask.placeNodes();
	}
	
	/**
	 * Evaluates the metric on the graph passed to
	 * {@link #doLayout(LayoutGraph)} or {@link #beginLayout(LayoutGraph)} last.
	 * 
	 * @return The computed value, or 0 if the layout is not ready.
	 */
	public double evaluateMetric(double importance, double charge) {
		if (!this.layout.isReady() || this.graph == null) 
			return 0d;
		else {
			// Like the placer, the calculator is created once and stays bound to its graph until
			// another graph is prepared.
			if (metricFunction == null)
				metricFunction = new LayouterBase.DisplacementCalculator(
						this.layout, this.graph);
			return metricFunction.computeMaxDisplacement(importance, charge);
		}
	}
	
	/**
	 * Stops the layout.
	 */
	public void pauseLayout() {
		this.layout.pause();
	}
	
	/**
	 * @see EdgeInfo#getElapsedTime()
	 */
	public long getElapsedTime() {
		return this.layout.getElapsedTime();
	}
	
	/**
	 * Queues the given runnable at the layout.
	 * @param runnable The task to run.
	 */
	public void runLater(Runnable runnable) {
		this.layout.getEditor().queue(runnable);
	}
	
	/**
	 * Restarts the layout.
	 */
	public void resumeLayout() {
		this.layout.resume();
	}
	
	/**
	 * @return Whether the layout has finished running.
	 */
	public boolean isFinished() {
		return this.layout.isFinished();
	}

	public boolean isRunning() {
		return !this.layout.isFinished() && !this.layout.isPaused();
	}
	
	public boolean isReady() {
		return this.layout.isReady();
	}
	
	public double getScore() {
		return this.layout.getScore();
	}
	
	/**
	 * Sets the speed parameter for the layout.
	 * 
	 * @param speed The layout speed.
	 */
	public void setSpeed(double speed) {
		this.layout.setSpeed(speed);
	}
	
	public void setThreshold(double threshold) {
		this.layout.setThreshold(threshold);
	}
	
	public void setTolerance(double tol) {
		this.layout.setTolerance(tol);
	}

	
	/**
	 * Sets the bend coefficient of the given edge.
	 * @param edge The edge which coefficient should be set.
	 * @param coeff The new bend coefficient.
	 */
	public void setEdgeBend(Edge edge, double coeff) {
		this.layout.getEditor().setEdgeBend(edge, coeff);
	}
	
	/**
	 * Moves the given node in x direction through the layout's editor.
	 */
	public void moveNodeX(Node node, double x) {
		this.layout.getEditor().moveNodeX(node, x);
	}

	/**
	 * Moves the given node through the layout's editor.
	 */
	public void moveNode(Node node, double x, double y) {
		this.layout.getEditor().moveNode(node, x, y);
	}
	
	/**
	 * Sets the y position of the given node through the layout's editor.
	 */
	public void setNodeY(Node node, double y) {
		this.layout.getEditor().setNodeY(node, y);
	}
	
	/**
	 * Sets the x position of the given node through the layout's editor.
	 */
	public void setNodeX(Node node, double x) {
		this.layout.getEditor().setNodeX(node, x);
	}
	
	public void setNodeBendX(Node node, double x) {
		this.layout.getEditor().setNodeBendX(node, x);
	}

	public void setNodeBendY(Node node, double y) {
		this.layout.getEditor().setNodeBendY(node, y);
	}
	
	/**
	 * @return The y value of the node's position.
	 * @see Point2#getY()
	 */
	public double getNodeRank(Node node) {
		return this.layout.getNodePosition(node).getY();
	}
	
	/**
	 * @return The temperature value of the node, or 0 if it has no context.
	 * @see NodeContext#getTemperature()
	 */
	public double getNodeWeight(Node node) {
		NodeContext context = this.layout.getNodeContext(node);
		return context == null ? 0d : context.getTemperature();
	}
	
	/**
	 * @return The x value of the node's position.
	 * @see Point2#getX()
	 */
	public double getNodeSize(Node node) {
		return this.layout.getNodePosition(node).getX();
	}
	
	/**
	 * @param node The node to get the position of.
	 * @return The position of the given node.
	 */
	public Point2 getNodeInfo(Node node) {
		return this.layout.getNodePosition(node);
	}
	
	/**
	 * @return The damping of the options stage.
	 */
	public double getEnergy() {
		return this.options.getDamping();
	}
	
	/**
	 * setStep writes the same damping value that getEnergy reads.
	 */
	public void setStep(double stepwidth) {
		this.options.setDamping(stepwidth);
	}
	
	public long getIterations() {
		return this.options.getIterations();
	}
	
	/**
	 * Sets the random seed used by the layout.
	 * @param seed The new random seed to use.
	 */
	public void setSeed(long seed) {
		this.options.setSeed(seed);
	}
	
	/**
	 * Queues the mapping of all elements of the associated graph.
	 * Does nothing unless the layout is ready and a graph is set.
	 */
	public void normalizeGraph() {
		// Throws only when the layout is ready and a graph is set; with no graph the call is
		// ignored.
		if (!this.isReady() || this.graph == null) 
			return;
		
		if (!(graph instanceof LayoutMapper)) {
			throw new IllegalStateException(
					"The given graph is not " +
					"an instance of " +
					"CopiedGraphLayout");
		}
		
		// The mapping runs later on the editor queue. The task uses the graph that is set when it
		// is queued.
		final LayoutGraph target = graph;
		this.layout.getEditor().queue(new Runnable() {
			public void run() {
				((LayoutMapper) target).mapAllElements();
			}
		});
	}
	
	public void setMode(OutputRestriction mode) {
		this.mode = mode;
	}
	
	public OutputRestriction getMode() {
		return this.mode;
	}

	public void clearState() {
		this.layout.clear();
	}
	
}
