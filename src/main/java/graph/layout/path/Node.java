/*
 * Vertex wrapper for one y.graph node, adding to Endpoint's sides a level number, the smallest
 * levels reached (minLevel, minReach), the tree edge to its parent, incoming and outgoing edge
 * lists, subpaths and a circular list of chains. The level tests isReachableBelow, isTailAt,
 * isEndAt and isInterior combine those fields with the first and last chains, while bridge and
 * detachFromPaths splice link sides into this node's sides.
 */
package graph.layout.path;

import java.util.Iterator;
import y.graph.Config;
import y.graph.Edge;
import y.graph.NodeIterator;

class Node extends Endpoint
{
    public String toString()
    {
        if(sides != null)
            return Integer.toString(getLevel()) + ": " + sides.toString();
        else
            return Integer.toString(getLevel());
    }

    String label()
    {
        return Integer.toString(getLevel());
    }

    Node getNode()
    {
        return this;
    }

    LinkNode findEntry(SegmentLink link)
    {
        return chains.findEntry(link);
    }

    LinkNode lookupEntry(SegmentLink link)
    {
        return chains.lookupEntry(link);
    }

    CircularList getChains()
    {
        return chains;
    }

    Config getOutgoingEdges()
    {
        return outgoingEdges;
    }

    /**
     * Replaces the edge at sideNumber and the link's edge at edgeSide by one fork between their
     * far endpoints, weighted by the sum; weights 3 and 4 give a fork of weight 7. The link is
     * then removed and its sides spliced onto this node's sides, at the front for side 0,
     * otherwise at the back.
     */
    ChainEdge bridge(SegmentLink link, int edgeSide, int sideNumber)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        ChainEdge forkChainEdge = link.edgeAt(edgeSide);
        if(forkChainEdge == null)
            System.out.println("Error!");
        Endpoint forkEndpoint = forkChainEdge.getOpposite(link);
        // The side opposite edgeSide is the fallback when the fork endpoint has fewer than two
        // edges.
        int forkSide = forkEndpoint.sideOf(forkChainEdge, edgeSide ^ 1);
        ChainEdge edge = edgeAt(sideNumber);
        Endpoint endpoint = edge.getOpposite(this);
        // Taken off before the fork is created and, if there is one, reattached at endSide
        // afterwards, through linkTo for side 0 and linkOf for side 1.
        ChainEdge nextEdge = endpoint.nextNeighbour();
        int endSide = endpoint.sideOf(edge, sideNumber ^ 1);
        ChainEdge fork = PlanarEmbedder.createFork(forkEndpoint, endpoint, forkSide, endSide, forkChainEdge.getWeight() + edge.getWeight());
        if(nextEdge != null)
        {
            if(endSide == 0)
            {
                endpoint.linkTo(nextEdge);
                if (aborted)
                    Config.do_ = !Config.do_;
            }
            if(endSide == 1)
                endpoint.linkOf(nextEdge);
        }
        link.remove();
        if(edgeSide == sideNumber)
            link.unlink();
        if(sideNumber == 0)
        {
            sides.prependAll(link.getSides());
            if (!aborted)
                return fork;
        }
        sides.appendAll(link.getSides());
        return fork;
    }

    void addSubpath(SegmentLink link)
    {
        if(subpaths == null)
            subpaths = new Config();
        subpaths.add(link);
    }

    void detachFromPaths()
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        if(subpaths != null)
        {
            for(Iterator it = subpaths.iterator(); it.hasNext();)
            {
                SegmentLink link = (SegmentLink)it.next();
                // Each subpath's sides are appended in list order; the subpaths list itself is
                // left as it was.
                sides.appendAll(link.getSides());
                link.remove();
                if (aborted)
                    return;
            }

        }
    }

    Config getSubpaths()
    {
        return subpaths;
    }

    int getLevel()
    {
        return level;
    }

    /**
     * Also resets minLevel and minReach to the new level, discarding earlier minimums.
     */
    void reset(int newLevel, ChainEdge treeEdge)
    {
        level = newLevel;
        minLevel = level;
        minReach = level;
        parentEdge = treeEdge;
    }

    y.graph.Node getRawNode()
    {
        return rawNode;
    }

    ChainEdge getParentEdge()
    {
        return parentEdge;
    }

    /**
     * -1 marks a node without a parent edge.
     */
    int getParentLevel()
    {
        if(parentEdge == null)
            return -1;
        else
            return parentEdge.getOpposite(this).getLevel();
    }

    void updateMinLevel(int candidate)
    {
        minLevel = Math.min(minLevel, candidate);
        // Keeps minReach no larger than minLevel; minLevel 5, minReach 4 and candidate 2 leave
        // both at 2.
        minReach = Math.min(minLevel, minReach);
    }

    void updateMinReach(int candidate)
    {
        minReach = Math.min(minReach, candidate);
    }

    int getMinReach()
    {
        return minReach;
    }

    void addOutgoingEdge(ChainEdge outgoingChainEdge)
    {
        outgoingEdges.append(outgoingChainEdge);
    }

    Config getIncomingEdges()
    {
        return incomingEdges;
    }

    ChainEdge firstOutgoing()
    {
        return (ChainEdge)outgoingEdges.last();
    }

    void addIncomingEdge(ChainEdge incomingChainEdge)
    {
        incomingEdges.append(incomingChainEdge);
    }

    /**
     * -1 when there are no incoming edges, otherwise the level of the source of the last one.
     */
    int getIncomingLevel()
    {
        if(incomingEdges.isEmpty())
            return -1;
        else
            return ((ChainEdge)incomingEdges.last()).resolveSource().getLevel();
    }

    int getLastIncomingLevel()
    {
        // Integer.MAX_VALUE means no incoming edge, so it never compares below a real level.
        if(incomingEdges.isEmpty())
            return 0x7fffffff;
        else
            return ((ChainEdge)incomingEdges.first()).resolveSource().getLevel();
    }

    ChainEdge getLastIncoming()
    {
        if(incomingEdges.isEmpty())
            return null;
        else
            return (ChainEdge)incomingEdges.popLast();
    }

    /**
     * The incoming edge added last, or null when there is none. Unlike getLastIncoming it stays in
     * the list.
     */
    ChainEdge peekLastIncoming()
    {
        if(incomingEdges.isEmpty())
            return null;
        else
            return (ChainEdge)incomingEdges.last();
    }

    ChainEdge getFirstIncoming()
    {
        if(incomingEdges.isEmpty())
            return null;
        else
            return (ChainEdge)incomingEdges.last();
    }

    /**
     * True when minLevel is under the threshold, or the first chain reports isBefore it; an empty
     * chain list yields a null first chain, so then only minLevel counts.
     */
    boolean isReachableBelow(int levelThreshold)
    {
        return minLevel < levelThreshold || chains.peekFirst() != null && chains.peekFirst().isBefore(levelThreshold);
    }

    boolean isHead(SegmentLink link)
    {
        return chains.peekFirst() == link;
    }

    boolean isTailAt(int levelIndex)
    {
        return chains.peekLast() != null && chains.peekLast().hasIndex(levelIndex);
    }

    boolean isEndAt(int levelIndex)
    {
        return isTailAt(levelIndex) || getIncomingLevel() == levelIndex;
    }

    boolean isInterior(int levelIndex)
    {
        return !isEndAt(levelIndex) && !isReachableBelow(levelIndex);
    }

    void addAuxiliary(Edge edge)
    {
        if(auxiliaryList == null)
            auxiliaryList = new Config();
        auxiliaryList.add(edge);
    }

    Config getAuxiliary()
    {
        return auxiliaryList;
    }

    void setAuxiliary(Config list)
    {
        auxiliaryList = list;
    }

    private y.graph.Node rawNode;
    private int level;
    private int minLevel;
    private int minReach;
    private Config subpaths;
    private CircularList chains;
    private Config outgoingEdges;
    private Config incomingEdges;
    private Config auxiliaryList;
    private ChainEdge parentEdge;

    /**
     * Fields get defaults first, then level, minLevel and minReach all take newLevel and
     * parentEdge takes the tree edge; chains and both edge lists start empty, while subpaths and
     * the auxiliary list stay null until first added.
     */
    Node(y.graph.Node rawNode, int newLevel, ChainEdge treeEdge)
    {
        this.rawNode = null;
        level = -1;
        minLevel = 0x7fffffff;
        minReach = 0x7fffffff;
        chains = new CircularList();
        outgoingEdges = new Config();
        incomingEdges = new Config();
        auxiliaryList = null;
        this.rawNode = rawNode;
        level = minReach = minLevel = newLevel;
        parentEdge = treeEdge;
    }
}
