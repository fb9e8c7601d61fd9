/*
 * Orders edges by a non-positive cost built from whether their end nodes are flagged in the router
 * configuration and from the port constraints CollinearBendUtil returns for each end. The global
 * OrthogonalEdgeRouter.swapOrder switch changes both the early exit in the edge cost and the
 * per-constraint scoring, so results depend on its value at sort time.
 */
package layout.orthogonal;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import app.cursor.ArraySorter2;
import y.graph.Edge;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;

class PathComparator implements Comparator
{
  /**
   * Penalties are negative, so a flagged end node or a strong constraint pulls an edge's cost
   * further below zero.
   */
  private static final int SELF_PENALTY = -128;
  private static final int SPLIT_PENALTY = -64;
  private static final int PATH_PENALTY = -16;
  private static final int SMALL_PENALTY = -4;
  private static final int MINOR_PENALTY = -1;
  private static final int NO_PENALTY = 0;
  private LayoutGraph graph;
  private OrthogonalEdgeRouter config;

  public PathComparator(LayoutGraph graph,OrthogonalEdgeRouter config)
  {
    this.graph = graph;
    this.config = config;
  }

  public int compare(Object o1, Object o2)
  {
    Edge e1 = (Edge)o1;
    Edge e2 = (Edge)o2;

    return ArraySorter2.compare(edgeCost(e1), edgeCost(e2));
  }

  private int edgeCost(Edge edge)
  {
      boolean swapCoordinates = OrthogonalEdgeRouter.swapOrder;

      int penalty = 0;

      if (this.config.isFlagged(edge.getSource()))
      {
          penalty += SELF_PENALTY;
          // Without swapOrder a flagged source returns at once and the target flag is never added;
          // e.g. a flagged source with one plain constraint at each end gives -128-4-4 = -136.
          if(!swapCoordinates) return penalty+collectionCost(CollinearBendUtil.getBendList(graph, edge, true))+collectionCost(CollinearBendUtil.getBendList(graph, edge, false));
      }
      if (this.config.isFlagged(edge.getTarget()))
      {
          penalty += SPLIT_PENALTY;
      }
      penalty+= collectionCost(CollinearBendUtil.getBendList(graph, edge, true))+collectionCost(CollinearBendUtil.getBendList(graph, edge, false));
      return penalty;
  }

  private int collectionCost(Collection collection){
    boolean swapCoordinates = OrthogonalEdgeRouter.swapOrder;

    int min = 0;
    // min starts at 0 and keeps the lowest constraint cost, e.g. a strong constraint with flags 1
    // and 2 gives -16+1+1 = -14; a null or empty collection yields 0.
    if (collection != null && !collection.isEmpty())
    {
        boolean isPath=false;
        
      for(Iterator it=collection.iterator();it.hasNext();)
      {
        PortConstraint2 constraint = (PortConstraint2)it.next();
        isPath=constraint.isStrong();
        // Under swapOrder only the first constraint is scored, as 1 if strong and 0 otherwise.
        if(swapCoordinates)
        {
            return isPath ? 1 : 0;
        }
        int cost;
        if(isPath)
        {
          cost = PATH_PENALTY;
          if(swapCoordinates) cost = SMALL_PENALTY;
        }
        else
          cost = SMALL_PENALTY;
        if (constraint.hasFlag(1))
          cost++;
        if (constraint.hasFlag(2))
          cost++;
        if (constraint.hasFlag(8))
          cost++;
        if (constraint.hasFlag(4))
          cost++;
        min = Math.min(cost, min);
        if(swapCoordinates) break;

      }
    }
    return min;
    }
}
