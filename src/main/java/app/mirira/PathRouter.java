/*
 * Routes one new connection through an embedded graph by taking a shortest path over a routing
 * graph. An OuterFaceRouter builds that graph from ceCnd and cdCnd, using sourceMap and targetMap
 * as its preferred and selected edges. route then adds a start node S and an end node T, ties them
 * by zero-weight edges to face nodes at the source and target levels, and finds a weighted
 * shortest path. The mirror edges of the path's edges become the crossings that Corner connects.
 * The first outgoing and incoming ports of sourceNode and targetNode are then updated through the
 * shared PortAssigner.
 */
package app.mirira;

import java.util.List;

import graph.algorithms.ShortestPaths;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import graph.cursor.Bend;
import y.layout.embedding.Corner;
import graph.cursor.EmbeddedGraph;
import app.cursor.Logger2;

public class PathRouter
{
    private EmbeddedGraph graph;
    private PortAssigner portAssigner;
    private Node sourceNode;
    private Node targetNode;
    /**
     * Null until setSourceMap is called; handed to the router as its preferred edges on each call
     * of route.
     */
    private EdgeSet sourceMap = null;
    /**
     * Null until setTargetMap is called; handed to the router as its selected edges.
     */
    private EdgeSet targetMap = null;


    public PathRouter(EmbeddedGraph graph, PortAssigner portAssigner, Node sourceNode, Node targetNode)
    {   this.graph = graph;
        this.portAssigner = portAssigner;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
    }

    public void setSourceMap(EdgeSet map)
    {   sourceMap = map;
    }

    public void setTargetMap(EdgeSet map)
    {   targetMap = map;
    }


    protected EdgeList route(Edge ceCnd, EdgeList cdCnd, EdgeList ctCnd)
    {   boolean aborted = PortAssigner.aborted;
        Edge sourceKnot = null;
        Edge targetKnot = null;

        Logger2.log(this, 0, "Create Routing graph: ");

        OuterFaceRouter ofr = new OuterFaceRouter(graph, portAssigner);
        ofr.setPreferredEdges(sourceMap);
        ofr.setSelectedEdges(targetMap);

        //build routing-graph
        ofr.route(ceCnd, cdCnd);

        Graph g = ofr.getGraph();
        //get source and targetlevel
        int srcLevel = ofr.getLevel(ceCnd.source());
        // The end side works one level below the target's level: a target at level 4 gives
        // trgLevel 3 and the label E3.
        int trgLevel = ofr.getLevel(ceCnd.target()) - 1;

        Node nodeS = g.createNode();
        ofr.setLabel(nodeS, "S" + srcLevel);
        Node nodeT = g.createNode();
        ofr.setLabel(nodeT, "E" + trgLevel);

        // Maps each connector at S or T back to the edge at ceCnd's source or target it was made
        // for, so the first and last path edges can be traced to real edges later.
        EdgeSet mapReverse = g.createEdgeMap();


        Logger2.log(this, 0, "Connect start and endnode: ");

        //for all edges at the src connect the start node to the face node on the source level
        for(EdgeCursor ce = ceCnd.source().edges(); ce.ok(); ce.next())
        {   Bend b = graph.getBend(ce.edge());

            List ns = ofr.getSideList(ce.edge());

            //check for source if src is an outerFaceNode and set facenum according to trg
            if (ofr.getRank(b) <= srcLevel
                   && ofr.getRank(b) + ns.size() > srcLevel)
            {   int pos = srcLevel - ofr.getRank(b);
                Edge newE = g.createEdge(nodeS, (Node) ns.get(pos));
                // Zero weight keeps the connectors out of the path length, so only the routing
                // graph's own weights decide the path.
                ofr.setWeight(newE, 0.0);
                mapReverse.set(newE, ce.edge());

                // For the router's own source node on the outer face, S also reaches the opposite
                // face at the same position; sourceKnot keeps the first connector so the end of
                // route can tell whether the path left through it.
                if (ceCnd.source() == sourceNode && ofr.isOuterFace(ns))
                {   sourceKnot = newE;
                   Edge newE2 = g.createEdge(nodeS, (Node) ofr.getOppositeFace(ns).get(pos));
                    ofr.setWeight(newE2, 0.0);
                    mapReverse.set(newE2, ce.edge());
                }
            }

            if (aborted)
            {   ce.next();
                Config.flag = !Config.flag; break;
            }
        }

        for(EdgeCursor ce = ceCnd.target().edges(); ce.ok(); ce.next())
        {   Bend b = graph.getBend(ce.edge());

            List ns = ofr.getSideList(ce.edge());

            if (aborted)
            {   break;
            }

            //check for target if trg is an outerFaceNode and set facenum according to src
            if (ofr.getRank(b) <= trgLevel
                   && ofr.getRank(b) + ns.size() > trgLevel)
            {   int pos = trgLevel - ofr.getRank(b);
                Edge newE = g.createEdge((Node) ns.get(pos), nodeT);
                ofr.setWeight(newE, 0.0);
                mapReverse.set(newE, ce.edge());

                // Mirrors the source case; targetKnot holds the connector to the first face, not
                // the one to the opposite face.
                if (ceCnd.target() == targetNode && ofr.isOuterFace(ns))
                {   Edge newE2 = g.createEdge((Node) ofr.getOppositeFace(ns).get(pos), nodeT);
                  ofr.setWeight(newE2, 0.0);
                  mapReverse.set(newE2, ce.edge());
                  targetKnot = newE;
                }
            }

            if (aborted)
            {   break;
            }

        }

        Logger2.log(this, 0, "Calculate shortest path: ");
        // Every edge at S was made in the source loop and every edge at T in the target loop, so
        // the path's first and last edges are connectors that mapReverse can resolve.
        EdgeList path = ShortestPaths.shortestPathWithWeights(g, nodeS, nodeT, true, (DataMap) ofr.getWeights());

        //route over the edges of the (shortest) path and collect the edges to connect
        EdgeList crossLst = new EdgeList();
        for(EdgeCursor ce = path.edges(); ce.ok(); ce.next())
        {
            // Only path edges that have a mirror edge count as crossings; they are kept in path
            // order.
            Edge mirror = ofr.getMirrorEdge(ce.edge());

            if (mirror == null)
            {   continue;
            }

            crossLst.add(mirror);

                Logger2.log(this, 0, "Cross Edge: " + mirror);

            if (aborted)
            {   break;
            }
        }

        Corner corner = new Corner(graph);
        // The real edge behind the first path edge is located in the source's cyclic edge order,
        // and the cursor steps back once. The reverse of that neighbour becomes the face edge
        // where the new connection starts; the same is done at the target.
        Edge e = (Edge) mapReverse.get(path.firstEdge());
        EdgeCursor sc = ceCnd.source().edgeCursorFrom(e);
        sc.cyclicPrev();
        Edge incSFacePC = graph.getReverse(sc.edge());
        e = (Edge) mapReverse.get(path.lastEdge());
        EdgeCursor tc = ceCnd.target().edgeCursorFrom(e);
        tc.cyclicPrev();
        Edge incEFacePC = graph.getReverse(tc.edge());
        // Corner builds the new edges from the crossings and both face edges; its list, not
        // crossLst, drives the port updates below.
        EdgeList edges = corner.connect(crossLst, incSFacePC, incEFacePC, ceCnd);

        //check if cornered edges are connected to source
        //else break up connection
        //remove rev map
        g.disposeEdgeMap(mapReverse);

        // Only when the path left S through sourceKnot: the first new edge becomes sourceNode's
        // first outgoing port if it starts there, otherwise its reverse does.
        if (path.firstEdge() == sourceKnot)
        {   Edge e2 = edges.firstEdge();

            if (e2.source() == sourceNode)
            {   portAssigner.setFirstOutgoing(sourceNode, e2);

                if (aborted)
                {   portAssigner.setFirstOutgoing(sourceNode, graph.getReverse(e2));
                }
            }
            else
            { portAssigner.setFirstOutgoing(sourceNode, graph.getReverse(e2));
            }
        }

        // Same at targetNode: e2 becomes first incoming when it ends at targetNode, otherwise
        // its reverse.
        if (path.lastEdge() == targetKnot)
        {   Edge e2 = edges.lastEdge();

            if (e2.target() == targetNode)
            {   portAssigner.setFirstIncoming(targetNode, e2);

                if (aborted)
                {   portAssigner.setFirstIncoming(targetNode, graph.getReverse(e2));
                }
            }
            else
            { portAssigner.setFirstIncoming(targetNode, graph.getReverse(e2));
            }
        }

        graph.update();
        Bend fe = graph.getBend(portAssigner.getFirstOutgoing(sourceNode));
        graph.setCurrentBend(fe);

        // g and its weights came from the router and are last used above, so the router is
        // released only now.
        ofr.dispose();

        // Returns the crossed edges in path order, not the edges Corner made.
        return crossLst;
    }
}
