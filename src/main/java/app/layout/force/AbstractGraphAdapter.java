package app.layout.force;

import app.layout.force.ForceLayout.EdgeState;
import app.layout.force.ForceLayout.NodeState;

/**
 * A data adapter that first maps the given objects to the nodes and edges of the graph the
 * layouter runs on, through {@link #getOrCreateNodeCell} and {@link #getEdgeCell}.
 */
public abstract class AbstractGraphAdapter extends DataAdapter
{
    /** The layouter whose layout data is looked up. */
    protected OrganicLayouter2 layouter;

    public abstract NodeState getOrCreateNodeCell(ForceLayout forceLayout, Object n);

    public abstract EdgeState getEdgeCell(ForceLayout forceLayout, Object e);

    public NodeState getNodeData(ForceLayout state, Object node)
    {
        return getOrCreateNodeCell(state, node);
    }

    public EdgeState getEdgeData(ForceLayout state, Object edge)
    {
        return getEdgeCell(state, edge);
    }
}
