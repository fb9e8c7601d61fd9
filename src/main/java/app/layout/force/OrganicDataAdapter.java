/*
 * Adapts generic node and edge objects to ForceLayout's per-node and per-edge state by casting
 * them to Node and Edge, so any other type throws ClassCastException.
 */
package app.layout.force;

import app.layout.force.ForceLayout.EdgeState;
import app.layout.force.ForceLayout.NodeState;
import y.graph.Edge;
import y.graph.Node;

public class OrganicDataAdapter extends DataAdapter
{
	public NodeState getNodeData(ForceLayout state, Object node)
    {
        return state.getNodeState((Node)node);
    }

    public EdgeState getEdgeData(ForceLayout state, Object edge)
    {
        return state.getEdgeData((Edge)edge);
    }

    public OrganicDataAdapter()
    {
    }
}
