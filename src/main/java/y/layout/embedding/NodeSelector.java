package y.layout.embedding;

import java.util.ArrayList;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Base of the node selections that take the nodes of a directed graph one at a time. The level of
 * a node is the number of its incoming edges whose sources are not processed yet; subclasses
 * lower it as they process nodes.
 */
public class NodeSelector
{
    protected Graph graph;

    /** The level of each node, by node index. */
    protected int[] levels;

    /** Whether each node, by node index, is processed. */
    protected boolean[] processed;

    /** If set, {@link #selectNode(ArrayList)} chooses among the selectable nodes. */
    protected boolean customSelection;

    /**
     * Sets the graph and sizes the node arrays; nothing is processed yet.
     * @param g the graph
     */
    public void initialize(Graph g)
    {   graph = g;
        levels = new int[g.nodeCount()];
        processed = new boolean[g.nodeCount()];
    }

    /**
     * Sets the level of every node to its number of incoming edges.
     */
    protected void countIncoming()
    {   for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {   levels[nc.node().index()] = nc.node().inDegree();
        }
    }

    /**
     * The node of the lowest level among the given ones; of equal levels the first.
     * @param nodes the selectable nodes, not empty
     */
    protected Node selectNode(ArrayList nodes)
    {   Node best = (Node) nodes.get(0);
        for (int i = 1; i < nodes.size(); i++)
        {   Node n = (Node) nodes.get(i);
            if (levels[n.index()] < levels[best.index()])
            {   best = n;
            }
        }
        return best;
    }
}
