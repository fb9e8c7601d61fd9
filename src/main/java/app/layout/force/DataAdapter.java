package app.layout.force;

import app.layout.force.ForceLayout.EdgeState;
import app.layout.force.ForceLayout.NodeState;

/**
 * A stage that tells an {@link EdgeInfo} layouter how to find the node and edge state of the
 * layout for the objects its callers pass in. Adding the stage makes it the layouter's adapter.
 */
public abstract class DataAdapter implements LayoutStage
{
    public abstract NodeState getNodeData(ForceLayout state, Object node);

    public abstract EdgeState getEdgeData(ForceLayout state, Object edge);

    public void apply(OrganicLayouter2 layouter)
    {
        if(layouter instanceof EdgeInfo)
            ((EdgeInfo)layouter).setAdapter(this);
    }
}
