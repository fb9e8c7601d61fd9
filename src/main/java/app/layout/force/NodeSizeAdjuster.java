package app.layout.force;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;

/**
 * Replaces the stiffness of edges that still have the value 0 or 50 by the
 * edge's own value from the settings' data map or else the minimum distance.
 */
class NodeSizeAdjuster implements LabelPass
{
  private OrganicLayouter2 settings;

  NodeSizeAdjuster(OrganicLayouter2 settings)
  {
    this.settings = settings;
  }

  public void process(LayoutContext context, ForceLayout layout)
  {
    boolean flag= ForceLayout.debugFlag;
    DataMap igsd = layout.getGraph().getDataMap(OrganicLayouter2.STATE_KEY);

    for (EdgeCursor edgeCursor = layout.getGraph().edges(); edgeCursor.valid();)
    {

      Edge edge = edgeCursor.edge();
      ForceLayout.EdgeState edgeState = (ForceLayout.EdgeState) layout.wrapEdge(edge);

      // A stiffness of exactly 0 or 50 counts as unset and is replaced.
      boolean keepMinimumDistance =
          edgeState.getStiffness() == 0 || edgeState.getStiffness() == 50;

      if (keepMinimumDistance)
      {
        double defaultDistance = settings.getMinimumDistance();
        if (igsd != null)
        {
          // Only a positive per-edge value from the STATE_KEY map overrides the settings' minimum
          // distance. Zero or negative values keep the minimum distance.
          int integer = igsd.getInt(edge);
          if (integer > 0)
          {
            defaultDistance = integer;
          }
        }
        edgeState.setStiffness(defaultDistance);
      }

      edgeCursor.next();
      if(flag)
      {
        break;
      }
    }
  }


}
