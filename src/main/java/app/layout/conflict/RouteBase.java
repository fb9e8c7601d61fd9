package app.layout.conflict;

import y.graph.Config;
import app.layout.LayoutGraph;

/**
 * Helper base class for route positions.
 */
abstract class RouteBase {

    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 1;

    /**
     * Holds a MODE_ constant; SimpleRoute sets MODE_SINGLE.
     */
    protected int layer;

	/**
	 * Computed label positions.
	 */
    protected Config path; 
    private int index;
    private boolean done;

    /**
     * Initializes position instance.
	 * @param index label index
	 */
    public RouteBase(int index) {
        this.index = index;
        // New routes start not done, so route() asks the provider for the full candidate set.
        this.done = false;
    }

    /**
     * Gets the label index.
     * @return index
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * Gets the computed label positions.
     * @return label positions
     */
    public Config getPath() {
        // Null until route() or setPath() assigns it.
        return this.path;
    }

    /**
     * Tells whether the label keeps its current position.
     * @return true if the current position is used
     */
    public boolean isDone() {
        return this.done;
    }

    /**
     * Sets whether the label keeps its current position.
     * @param set value
     */
    public void setDone(boolean set) {
        // Read by route(): a done label gets only its current position.
        this.done = set;
    }

	/**
	 * Sets the label positions.
	 * @param label label positions
	 */
    void setPath(Config label) {
        this.path = label;
    }

    /**
	 * Routes this label.
     * @param graph graph
     */
    public abstract void route(LayoutGraph graph);

	/**
	 * Resets the label model parameter to the provider's default.
	 */
    public abstract void restore();
}
