/*
 * Tracks ports and sides for an embedded graph. Each node gets a lazily created EdgeLinks holding
 * its first incoming and first outgoing edge, and each edge gets an int side mark (UNSET, LEFT or
 * RIGHT) in an edge map. As an edge listener on the EmbeddedGraph, it keeps these consistent when
 * edges are split or replaced: reverse edges get the flipped side, and port references move onto
 * the new edges. Other methods test the side pattern of the whole graph or derive ports from each
 * node's cyclic edge order. Methods that use graphView need attach, or the view constructor,
 * first.
 */
package app.mirira;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import graph.cursor.Bend;
import graph.cursor.EdgeListener;
import graph.cursor.EmbeddedGraph;
import app.cursor.AbstractDataReader;

public class PortAssigner
    implements EdgeListener
{
    //~ Static fields/initializers -----------------------------------------------------------

    public static final int UNSET = 0;
    /**
     * flipSide swaps LEFT and RIGHT and keeps UNSET, so the side-setting methods give an edge and
     * its reverse opposite sides.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    protected EmbeddedGraph graphView = null;
    protected Graph graph = null;
    /**
     * Node to EdgeLinks; an entry appears only when getNodeInfo first touches a node.
     */
    protected NodeMap nodeInfos;
    protected EdgeSet edgeMarks;
    /**
     * Shared by all instances; several methods copy it into a local at entry, so a change made
     * during a call applies from the next call on.
     */
    public static boolean aborted;

    //~ Constructors -------------------------------------------------------------------------

    public PortAssigner(Graph graph)
    {
        this.graph    = graph;
        nodeInfos     = graph.createNodeMap();
        edgeMarks     = graph.createEdgeMap();
    }

    public PortAssigner(EmbeddedGraph graphView)
    {
        // The graph-only constructor creates both maps; this one then registers as listener on the
        // view.
        this(graphView.getGraph());
        attach(graphView);
    }

    //~ Methods ------------------------------------------------------------------------------

    public void attach(EmbeddedGraph graphView)
    {
        this.graphView = graphView;
        graphView.addEdgeListener(this);
    }

    /**
     * Detaches only when a view was attached; afterwards both maps are gone, so no getter or
     * setter may be called.
     */
    public void dispose()
    {   if (graphView != null)
        {   graphView.removeEdgeListener(this);
        }
        graph.disposeNodeMap(nodeInfos);
        graph.disposeEdgeMap(edgeMarks);
    }

    public void setFirstIncoming(Node node, Edge edge)
    {
        getNodeInfo(node).setIncoming(edge);
    }

    public void setFirstOutgoing(Node node, Edge edge)
    { getNodeInfo(node).setOutgoing(edge);
    }

    public Edge getFirstIncoming(Node node)
    { return getNodeInfo(node).getIncoming();
    }

    public Edge getFirstOutgoing(Node node)
    { return getNodeInfo(node).getOutgoing();
    }

    public int getEdgeSide(Edge edge)
    { return edgeMarks.getInt(edge);
    }

    public void setEdgeSide(Edge edge, int side)
    { edgeMarks.setInt(edge, side);
    }

    /**
     * Sets the side-assignments for the new connections.
     *
     *  @param edge the modified edge
     *  @param sideList the edges connecting the new path to the original connections
     */
    public void updateEdgeFlags(Edge edge, Edge[] sideList)
    {   boolean aborted = PortAssigner.aborted;
       // Example: with the edge marked LEFT and three new edges, each new edge gets LEFT and each
       // reverse gets RIGHT. sideList must hold at least one edge, since its first and last
       // entries are read below.
       Node source = edge.source();
        Node target = edge.target();

        int side = edgeMarks.getInt(edge);
        int oppSide = flipSide(side);

        //the new edges get the side of the edge, their reverses the opposite side
        for (int i = 0; i < sideList.length; i++)
        {   edgeMarks.setInt(sideList[i], side);

            if (aborted)
            { break;
            }
            edgeMarks.setInt(graphView.getReverse(sideList[i]), oppSide);
        }

        //get the reverse of the edge
        Edge opposite = graphView.getReverse(edge);

        //get new edges connecting the old edges
        Edge sourceEdge = sideList[0];
        // The first new edge takes over the edge's port roles at source; the reverse of the last
        // new edge takes over the roles of the edge's reverse at target.
        Edge targetEdge = graphView.getReverse(sideList[sideList.length - 1]);

        //set new edges as first incoming/outgoing for the nodes
        if (edge == getFirstIncoming(source))
        {
            setFirstIncoming(source, sourceEdge);
        }

        if (edge == getFirstOutgoing(source))
        {
            setFirstOutgoing(source, sourceEdge);
        }

        // Without a reverse edge, the target's ports stay as they are.
        if (opposite != null)
        {   if (opposite == getFirstIncoming(target))
            {   setFirstIncoming(target, targetEdge);
            }

            if (opposite == getFirstOutgoing(target))
            {   setFirstOutgoing(target, targetEdge);
            }
        }
    }

    /**
     * ep needs at least two entries. e inherits the port roles of ep[0] at that edge's source, and
     * the reverse of e inherits those of the reverse of ep[1] at that edge's source.
     */
    public void reverseEdge(Edge[] ep, Edge e)
    {   Edge ema = graphView.getReverse(e);

        Edge edn = ep[0];
        Edge eno = graphView.getReverse(ep[1]);

        if (getFirstOutgoing(edn.source()) == edn)
        { setFirstOutgoing(edn.source(), e);
        }

        if (getFirstIncoming(edn.source()) == edn)
        {   setFirstIncoming(edn.source(), e);
        }

        if (getFirstOutgoing(eno.source()) == eno)
        { setFirstOutgoing(eno.source(), ema);
        }

        if (getFirstIncoming(eno.source()) == eno)
        {   setFirstIncoming(eno.source(), ema);
        }

        // e copies the side of ep[0] and its reverse gets the flipped side: ep[0] LEFT gives e
        // LEFT and the reverse RIGHT.
        edgeMarks.setInt(e, edgeMarks.getInt(edn));
        edgeMarks.setInt(ema, flipSide(edgeMarks.getInt(e)));
    }

    /**
     *  Updates the port assignment for modified edges.
     *  The reverse of <code>newEdge</code> gets the opposite side
     *  of <code>newEdge</code>.
     * For <code>sourceEdges</code> and<code>targetEdges</code> the
     *  side is kept unchanged.
     *
     *  @param newEdge the new edge
     *  @param sourceEdges the old edges from the source
     *  @param targetEdges the old edges to the target
     */
     public void afterEdgeChange(Edge newEdge, Bend[]sourceEdges, Bend[] targetEdges)
     {
         int side = edgeMarks.getInt(newEdge);
         Edge oppositeEdge = graphView.getReverse(newEdge);

         // Only the reverse is touched: newEdge RIGHT makes it LEFT, and UNSET stays UNSET.
         edgeMarks.setInt(oppositeEdge, flipSide(side));
     }

     public void beforeEdgeChange(Edge edge, Bend[] sideList, Bend[] bends)
     { // nothing to do
     }

     /**
      * The reader calls getEdgeSide on each lookup, so it shows side changes made after it was
      * created.
      */
     public DataMap createEdgeSideProvider()
     {   return new AbstractDataReader()
         { public int getInt(Object item)
           { return getEdgeSide((Edge) item);
           }
         };
     }

     /**
      * Counts nodes whose marked incident edges are all RIGHT and nodes whose marked edges are all
      * LEFT, ignoring UNSET edges; the result is true only with exactly one of each. A node with
      * two RIGHT edges and one UNSET edge counts as a right node, while one with both a LEFT and a
      * RIGHT edge counts as neither.
      */
     public boolean isSingleCrossing ()
     {   boolean aborted = PortAssigner.aborted;
         int rightNodes = 0;
         int leftNodes = 0;
         for (NodeCursor c = graph.nodes(); c.ok(); c.next())
         {
             int right = 0;
             int left = 0;

             Node node = c.node();

             if (aborted)
             { break;
             }
             for (EdgeCursor ce = node.edges(); ce.ok(); ce.next())
             {   int side = getEdgeSide(ce.edge());

             if (side == LEFT)
             {   left ++;

                 if (aborted)
                 { break;
                 }
             }

             if (side == RIGHT)
             { right ++;
             }
             }

             if (left == 0 && right > 0)
             {   rightNodes ++;

                 if (aborted)
                 { break;
                 }
             }

             if (left > 0 && right == 0)
             {   leftNodes ++;
             }
         }

         if (rightNodes == 1 && leftNodes == 1)
         {   return true;
         }
         else
         {   return false;
         }
     }

     /**
      * True if exactly one node has only edges of side LEFT leaving it and exactly one only edges
      * of side RIGHT: the source and the sink of the directed graph.
      */
     public boolean isStGraph()
     {   int sources = 0;
         int sinks = 0;
         for (NodeCursor c = graph.nodes(); c.ok(); c.next())
         {   int left = 0;
             int right = 0;
             // Unlike isSingleCrossing, only outgoing edges are counted here.
             for (EdgeCursor ce = c.node().outEdges(); ce.ok(); ce.next())
             {   int side = getEdgeSide(ce.edge());
                 left += side == LEFT ? 1 : 0;
                 right += side == RIGHT ? 1 : 0;
             }
             // A node with no marked outgoing edge counts as neither source nor sink.
             sources += left > 0 && right == 0 ? 1 : 0;
             sinks += right > 0 && left == 0 ? 1 : 0;
         }
         return sources == 1 && sinks == 1;
     }

     /**
      * For every node but n1 and n2, a cursor walks cyclically to the first marked edge, then to
      * the first edge of the other side, then back to the first edge of the starting side. At each
      * stop, a RIGHT edge becomes the first incoming port and any other edge the first outgoing
      * port. With cyclic sides L, L, R, R, L, the walks stop at index 2, which becomes first
      * incoming, and at index 4, which becomes first outgoing.
      */
     public void assignSidesExcept(Node n1, Node n2)
     {   boolean aborted = PortAssigner.aborted;
         for(NodeCursor nc = graphView.getGraph().nodes(); nc.ok(); nc.next())
         {
             if (n1.equals(nc.node()) || n2.equals(nc.node()))
             { if (aborted)
               { break;
               }
             }
             else
             {   EdgeCursor ec = nc.node().edges();
                 int startSide;
                 while(ec.ok())
                 {
                     startSide = edgeMarks.getInt(ec.edge());

                     if (startSide == UNSET)
                     {   ec.cyclicNext();

                         if (aborted)
                         { break;
                         }
                     }
                     else
                     { break;
                     }
                 }

                 startSide = edgeMarks.getInt(ec.edge());

                 // Any start side other than RIGHT, including UNSET, makes RIGHT the side to look
                 // for.
                 int endSide;
                 //if right side is first side set it to left side to check
                 if (startSide == RIGHT)
                 { endSide = LEFT;
                 }
                 else
                 { endSide = RIGHT;
                 }

                 int side;
                 while(ec.ok())
                 {   side = edgeMarks.getInt(ec.edge());

                     if (aborted)
                     { break;
                     }

                     if (side != endSide)
                     {   ec.cyclicNext();

                         if (aborted)
                         { break;
                         }
                     }
                     else
                     { break;
                     }
                 }

                 side = edgeMarks.getInt(ec.edge());

                 if (side == RIGHT)
                 {   setFirstIncoming(nc.node(), ec.edge());

                     if (aborted)
                     { setFirstOutgoing(nc.node(), ec.edge());
                     }
                 }
                 else
                 {   setFirstOutgoing(nc.node(), ec.edge());
                 }

                 // The third walk continues from the side change and stops where the starting side
                 // begins again.
                 while(ec.ok())
                 {   side = edgeMarks.getInt(ec.edge());

                     if (aborted)
                     { break;
                     }

                     if (side != startSide)
                     {   ec.cyclicNext();

                         if (aborted)
                         { break;
                         }
                     }
                     else
                     { break;
                     }
                 }

                 side = edgeMarks.getInt(ec.edge());

                 if (side == RIGHT)
                 {   setFirstIncoming(nc.node(), ec.edge());

                     if (aborted)
                     { setFirstOutgoing(nc.node(), ec.edge());
                     }
                 }
                 else
                 {   setFirstOutgoing(nc.node(), ec.edge());
                 }
             }

             if (aborted)
             { break;
             }
         }
     }

     /**
      * Lists the first incoming and outgoing edge of every node, for debugging.
      */
     public String toDebugString()
     {   boolean aborted = PortAssigner.aborted;
         // Each node adds one line with both port edges, which are null for nodes never given
         // ports.
         String sl = "\n";
         for(NodeCursor nc = graphView.getGraph().nodes(); nc.ok(); nc.next())
         {   sl += "Node: " + nc.node() + " First Incoming: " + getFirstIncoming(nc.node()) + " First Outgoing: " + getFirstOutgoing(nc.node()) + "\n";

             if (aborted)
             { break;
             }
         }
         return sl;
     }

     /**
      * 0 stays 0, 1 and 2 swap, and any other value gives -1.
      */
     private static int flipSide(int side)
     {   switch (side)
         {   case 0: return UNSET;

             case 1: return RIGHT;

             case 2: return LEFT;

         }
         return -1;
     }

     /**
      * Lazy creation means getFirstIncoming and getFirstOutgoing return null for a node never set
      * rather than failing, and each node keeps one EdgeLinks object from then on.
      */
     protected EdgeLinks getNodeInfo(Node node)
     {
        EdgeLinks nodeInfo = (EdgeLinks) nodeInfos.get(node);

        if (nodeInfo == null)
        {
            nodeInfo = createNodeInfo();
            nodeInfos.set(node, nodeInfo);
        }

         return nodeInfo;
     }

     /**
      * Factory used by getNodeInfo, so a subclass can supply its own EdgeLinks type.
      */
     protected EdgeLinks createNodeInfo()
     {
        return new EdgeLinks();
     }

    //~ Inner Classes ------------------------------------------------------------------------

    public static class EdgeLinks
    {

        /**
         * Both ports start null until set through the outer class.
         */
        private Edge incoming;
        private Edge outgoing;
        void setIncoming(Edge incoming)
        {
            this.incoming = incoming;
        }

        void setOutgoing(Edge outgoing)
        {
            this.outgoing = outgoing;
        }

        Edge getIncoming()
        {   return incoming;
        }

        Edge getOutgoing()
        {   return outgoing;
        }
    }
}
