package orthogonal.general;

import y.graph.Graph;

//=============================================================

/**
 * The Layouter interface is implemented by the layouters that work on a
 * FlowGraph.
 */
public interface Layouter {

    /**
     * resets a layouter for another run.
     */
    public void reset();


    /**
     * Sets the FlowGraph object used in the current layout.
     *
     * @param context  the FlowGraph object used in the current layout
     */
    public void setContext (FlowGraph context);


    /**
     * Sets the depth for the edges to be managed.
     *
     * @param depth the depth value
     */
    public void setLevel (int depth);


    /**
     * Passes the graph whose edges the layouter manages.
     *
     * @param edges the graph
     */
    public void collectEdges (Graph edges);
}
