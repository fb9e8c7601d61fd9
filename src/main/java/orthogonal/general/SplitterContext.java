package orthogonal.general;

import graph.cursor.EmbeddedGraph;

/**
 * Operations for splitting the nodes of an embedded graph, with the key under which node faces are
 * looked up.
 */
public interface SplitterContext {

    /**
     * The data lookup key for the node faces.
     */
    public final static String NODE_FACES_KEY = "y.layout.orthogonal.general.NodeSplitter.NODE_FACES";


    /**
     * Sets the embedded graph that the splitter works on.
     *
     * @param layout the EmbeddedGraph object to use
     */
    public void setLayout(EmbeddedGraph layout);


    /**
     * Sets the depth value used for splitting.
     *
     * @param t the depth value
     */
    public void setDepth(int t);


    /**
     * Clears all information about splitting the nodes.
     */
    public void clear();


    /**
     * Returns the embedding of the managed layout graph.
     *
     * @return the embedded layout
     */
    public EmbeddedGraph getLayout();


    /**
     * Executes the splitting.
     */
    public void execute();
}
