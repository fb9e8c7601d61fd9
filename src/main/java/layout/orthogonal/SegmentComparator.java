/*
 * Orders edges at a given node by penalties derived from their arrow ends, with the end at that
 * node weighted three times the far end. Ends are assigned by whether the node is the edge's
 * source, and the global swapOrder switch exchanges them for such edges and disables the bend
 * penalty. setSourceNode lets one comparator serve several nodes.
 */
package layout.orthogonal;

import java.util.Comparator;

import y.graph.Edge;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;

class SegmentComparator implements Comparator
{
  private static final int DIAGONAL_PENALTY = -8;
  private static final int BEND_PENALTY = -4;
  private static final int NO_PENALTY = 0;
  private LayoutGraph graph;
  private Node sourceNode;

  public SegmentComparator(LayoutGraph graph, Node sourceNode)
  {
    this.graph = graph;
    this.sourceNode = sourceNode;
  }

  public int compare(Object o1, Object o2)
  {
    boolean swapCoordinates = OrthogonalEdgeRouter.swapOrder;
    
    int penalty1 = 0;
    int penalty2 = 0;

    Edge e1 = (Edge)o1;
    Edge e2 = (Edge)o2;

    ArrowEnd srcArr1,tgtArr1;

    // For an edge whose source is sourceNode its source arrow is the near end; for any other edge
    // the target arrow is taken as the near end.
    if(sourceNode == e1.getSource())
    {
        srcArr1 = ArrowEnd.getSourceArrow(graph, e1);
        tgtArr1 = ArrowEnd.getTargetArrow(graph, e1);
        if(swapCoordinates)
        {
            srcArr1 = ArrowEnd.getTargetArrow(graph, e1);
            tgtArr1 = ArrowEnd.getSourceArrow(graph, e1);
        }
    }
    else
    {
        srcArr1 = ArrowEnd.getTargetArrow(graph, e1);
        tgtArr1 = ArrowEnd.getSourceArrow(graph, e1);
    }

    ArrowEnd srcArr2,tgtArr2;

    if(sourceNode == e2.getSource())
    {
        srcArr2 = ArrowEnd.getSourceArrow(graph, e2);
        tgtArr2 = ArrowEnd.getTargetArrow(graph, e2);
        if(swapCoordinates)
        {
            srcArr2 = ArrowEnd.getTargetArrow(graph, e2);
            tgtArr2 = ArrowEnd.getSourceArrow(graph, e2);
        }
    }
    else
    {
        srcArr2 = ArrowEnd.getTargetArrow(graph, e2);
        tgtArr2 = ArrowEnd.getSourceArrow(graph, e2);
    }
    
    
    // e.g. a strong kind-1 arrow at the near end scores (-8-4)*3 = -36, and a null far end adds 0.
    penalty1 = ((srcArr1 != null && srcArr1.isStrong() ? DIAGONAL_PENALTY : NO_PENALTY) + 
         penalty(srcArr1)) * 3;  // sort for the source
    penalty1 += (tgtArr1 != null && tgtArr1.isStrong() ? DIAGONAL_PENALTY : NO_PENALTY) +
                penalty(tgtArr1);  // sort for the target

    penalty2 = ((srcArr2 != null && srcArr2.isStrong() ? DIAGONAL_PENALTY : NO_PENALTY) +
                penalty(srcArr2)) * 3;  // sort for the source
    penalty2 += (tgtArr2 != null && tgtArr2.isStrong() ? DIAGONAL_PENALTY : NO_PENALTY) +
                penalty(tgtArr2);  // sort for the target

    // Lower, more negative totals sort first.
    if (penalty1 < penalty2)
      return -1;
    else if (penalty1 > penalty2)
      return 1;
    else
      return 0;
  }

  private int penalty(ArrowEnd arrow)
  {
    int penalty = NO_PENALTY;

    if (arrow != null)
    {
      // Kinds 1, 2, 4 and 8 cost BEND_PENALTY; under swapOrder the break falls through to reset it
      // to zero, and any other kind or a null arrow also yields zero.
      switch (arrow.getKind())
      {
        case 1:
        case 2:
        case 4:
        case 8:
          penalty = BEND_PENALTY;
          if(OrthogonalEdgeRouter.swapOrder) 
              break; 
          return penalty;
        default:
          break;
      }
      penalty = NO_PENALTY;
    }
    return penalty;
  }

  public void setSourceNode(Node sourceNode)
  {
    this.sourceNode = sourceNode;
  }
}
