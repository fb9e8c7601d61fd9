/*
 * Orders edges that meet at one node by a penalty taken from the arrow end they carry, lower
 * penalties first, so it can drive a sort. The node passed to the constructor or to setNode
 * decides which arrow end of each edge is read.
 */
package layout.orthogonal;

import java.util.Comparator;

import y.graph.Edge;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;

class PenaltyComparator implements Comparator {

    private static final int BIG_PENALTY = -8;
    private static final int SMALL_PENALTY = -4;
    private static final int NO_PENALTY = 0;

    private LayoutGraph graph;
    private Node node;


    public PenaltyComparator(LayoutGraph graph, Node node) {
        this.graph = graph;
        this.node = node;
    }


    public int compare(Object o1, Object o2) {

         
        Edge e1 = (Edge)o1;
        Edge e2 = (Edge)o2;
 
        // An edge whose source is the node is judged by its source arrow, and any other edge,
        // including one not touching the node, by its target arrow. With useAltBranch set,
        // source-side edges are read at the target too.
        boolean isSource1 = node == e1.source();
        ArrowEnd edgeType1 = isSource1 ? ArrowEnd.getArrowAtSource(graph, e1) : ArrowEnd.getArrowAtTarget(graph, e1);

        boolean isSource2 = node == e2.source();
        ArrowEnd edgeType2 = isSource2 ? ArrowEnd.getArrowAtSource(graph, e2) : ArrowEnd.getArrowAtTarget(graph, e2);
        if (OrthogonalEdgeRouter.useAltBranch) {
            if (isSource1) edgeType1 = ArrowEnd.getArrowAtTarget(graph, e1);
            if (isSource2) edgeType2 = ArrowEnd.getArrowAtTarget(graph, e2);
        }


        // arrow heads
        int penalty1 = edgeType1 != null && edgeType1.isStrong() ? BIG_PENALTY : 0;
        // A strong arrow adds -8 and getPenalty adds -4 for kinds 1, 2, 4 or 8, so with
        // useAltBranch off a strong kind-2 arrow scores -12 and sorts before an edge with no
        // arrow, which scores 0.
        penalty1 += getPenalty(edgeType1);

        int penalty2 = edgeType2 != null && edgeType2.isStrong() ? BIG_PENALTY : 0;
        penalty2 += getPenalty(edgeType2);

        return penalty1 < penalty2 ? -1 : (penalty1 > penalty2 ? 1 : 0);
    }


    /**
     * A null arrow gives 0. With useAltBranch set, the break leaves the switch and the value is
     * reset to 0, so these kinds then add no penalty.
     */
    private int getPenalty(ArrowEnd type)
    {
        int penalty = NO_PENALTY;
        if( type != null) {
	    switch (type.getKind())
	    {
	       case 1:
	       case 2:
	       case 4:
	       case 8:
                   penalty = SMALL_PENALTY;
                   if (OrthogonalEdgeRouter.useAltBranch) {
                       break;

                   }
                   return penalty;
	        default:
	          break;
	    }
            penalty = NO_PENALTY;
        }
        return penalty;
    }


    public void setNode(Node node) {
        this.node = node;
    }



}
