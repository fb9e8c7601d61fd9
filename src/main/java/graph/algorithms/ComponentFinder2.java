package graph.algorithms;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

class ComponentFinder2
{

    // Initialized in .ctor only:
    Graph     graph;

    // Global data, Initialized in computeFrom()
    NodeMap  infos;

    // Initialized in computeFrom() in order to be used in recursive call numberFrom():
    NodeMap    visited;    // Node -> Boolean
    NodeMap    parents;    // NOde -> Edge
    NodeMap    lowEdges;   // Node -> Edge
    NodeMap    spareMap;   // not used by this class
    EdgeSet    edgeVisited;

    public ComponentFinder2 ( Graph graph )
    {
        this.graph = graph;
    }


    /**
     * Computes the node order, starting from the first non-loop edge
     * at the first node of the graph.
     */
    public NodeList compute ()
    {

        Node startNode = graph.firstNode ();

        Edge startEdge = null;
        EdgeCursor cursor = startNode.edges ();
        while (cursor.ok ())
        {
            Edge edge = cursor.edge ();
            if (! edge.isLoop ())
            {
                startEdge = edge;
                break;
            }
            else
                cursor.next ();
        }

        return computeFrom (startEdge);
    }

    /** Compute the node order, starting from the given edge.
     */
    public NodeList computeFrom (Edge startEdge)
    {
        boolean stopRequested = Deadline.stopRequested;

        NodeList nodeOrder = new NodeList ();

        visited         = graph.createNodeMap ();
        infos        = graph.createNodeMap ();
        parents         = graph.createNodeMap ();
        lowEdges        = graph.createNodeMap ();
        edgeVisited     = graph.createEdgeSet ();

        Node src = startEdge.source ();
        Node tgt = startEdge.target ();

        // Both ends map to the start edge, so at src the start edge is never taken for a tree edge
        // leading to tgt.
        parents.set (tgt, startEdge);
        parents.set (src, startEdge);

        for (NodeCursor cursor = graph.nodeCursor (); cursor.ok (); cursor.next ())
        {
            Node node = cursor.node ();
            infos.set (node, new NodeInfo ());
            if (stopRequested)
                break;
        }

        NodeInfo targetInfo;

        targetInfo = (NodeInfo) infos.get (tgt);
        // tgt gets index 1 before the search, so numberFrom treats it as already numbered and
        // never descends into it; it acts as the root above src, which gets 2.
        targetInfo.index = 1;
        targetInfo.lowLink = 1;

        // Number all nodes depth first, starting from the start edge
        numberFrom (src, (NodeInfo) infos.get (src),2);

        // These marks come after numbering so that walkChain stops at src and tgt, which become
        // the fixed ends of every chain.
        visited.set (src, true);
        visited.set (tgt, true);
        edgeVisited.set (startEdge, true);

        // create and initialize contour Order:
        NodeList contour = new NodeList ();
        contour.addLast (tgt);
        contour.addLast (src);

        NodeList chain = new NodeList ();

        for (ListCell pNodeC = contour.firstCell (); pNodeC != null; pNodeC = pNodeC.succ ())
        {

            Node pNode = (Node) pNodeC.getInfo ();
            nodeOrder.add (pNode);

            EdgeCursor cursor = pNode.edges ();
            while (cursor.ok ())
            {
                Edge edge = cursor.edge ();
                if (! edgeVisited.contains (edge))
                {
                    // invariant: cursor valid, edge not yet encountered
                    edgeVisited.set (edge, true);
                    Node other = edge.opposite (pNode);

                    if (pNode != other)
                    {
                        chain.clear ();
                        // Tree edge down to child other: follow the low edges, which lead back up
                        // to an already visited node.
                        if (parents.get (other) == edge)  // walk back the dfs tree,
                        {                           // if dfs tree edge
                            walkChain (other, chain, lowEdges);
                        }
                        else
                        {
                            // back edge: follow the parents only towards a higher numbered node
                            int nbrNumber = ((NodeInfo) infos.get (other)).index;
                            NodeInfo nodeInfo = (NodeInfo) infos.get (pNode);
                            // Walk only when other is a deeper (higher numbered) node; seen from
                            // the other end, the same back edge is already marked in edgeVisited.
                            if (nodeInfo.index < nbrNumber)
                                walkChain (other, chain, parents);
                        }

                        // add the chain nodes to contour:
                        for (ListCell seg = chain.firstCell (); seg != null; seg = seg.succ ())
                        {

                            // Each chain node is inserted directly after pNodeC, so the chain
                            // lands in reverse order: inserting chain a, b, c after p gives p, c,
                            // b, a. Cells inserted after pNodeC are reached later by this same
                            // loop.
                            contour.insertAfter (seg.getInfo (), pNodeC);
                        }
                    }
                }
                cursor.next (); // goto next edge from pNode's list
            }
        } // for contour
        // clean up:
        graph.dispose (visited);
        graph.dispose (infos);
        graph.dispose (parents);
        graph.dispose (lowEdges);
        graph.dispose (edgeVisited);

        if (Config.enabled)
            Deadline.stopRequested |= stopRequested;

        return nodeOrder;
    }

    /**
     * Numbers nodes depth first from startIndex and returns the next free index. lowLink ends as
     * the smallest index reachable through the subtree plus one non-tree edge; lowEdges keeps the
     * edge that gave it.
     */
    private int numberFrom (Node startNode, NodeInfo startNodeInfo, int startIndex)
    {
        boolean stopRequested = Deadline.stopRequested;
        startNodeInfo.index   = startNodeInfo.lowLink = startIndex++;

        EdgeCursor cursor = startNode.edges ();
        while (cursor.ok ())
        {

            Edge edge = cursor.edge ();
            Node neighbour = edge.opposite (startNode);

            // Loops are skipped because their opposite end is the node itself.
            if (neighbour != startNode)
            {
                NodeInfo nbrInfo = (NodeInfo) infos.get (neighbour);

                if (nbrInfo.index == 0)  // not yet visited
                {
                    parents.set (neighbour, edge);
                    startIndex = numberFrom (neighbour, nbrInfo, startIndex);
                    if (nbrInfo.lowLink < startNodeInfo.lowLink)
                    {
                        startNodeInfo.lowLink = nbrInfo.lowLink;
                        lowEdges.set (startNode, edge);
                    }
                }
                else if (nbrInfo.index < startNodeInfo.lowLink)
                {
                    startNodeInfo.lowLink = nbrInfo.index;
                    lowEdges.set (startNode, edge);
                }

            }
            cursor.next ();
            if (stopRequested)
                break;
        }
        return startIndex;
    }

    /** Add the chain of nodes returned by the given edgemap to the
     *  given chain, until an already visited node is reached.
     */
    private void walkChain (Node node, NodeList chain, NodeMap edgeMap)
    {
        boolean stopRequested = Deadline.stopRequested;
        // Each edge walked is marked, so the contour loop never handles it again.
        while (! visited.getBool (node))
        {
            Edge nextEdge = (Edge) edgeMap.get (node);
            chain.addLast (node);
            visited.set (node, true);
            edgeVisited.set (nextEdge, true);
            node = nextEdge.opposite (node);
            if (stopRequested)
                break;
        }
    }


    //--------------------------------------------------------------------------
    //  Inner classes
    //--------------------------------------------------------------------------
    static class NodeInfo
    {
        /**
         * 0 means not yet numbered; numbering starts at 1.
         */
        int index;
        int lowLink;
    }


}
