/*
 * Planar embedder that weights the chains it merges by path length. subpathLength sums edge
 * weights along a node's subpaths, recursing into the nodes on them and caching each result in
 * levels by node level, so buildVertices has to run first to size that cache. propagateSide folds
 * a node's trailing chains into forks weighted 2 plus that length, and mergeBranches walks both
 * sides out from a node, compares the lengths gathered and combines the paths into the link where
 * they meet. accepts and setGraph test the graph with a TraversalOrdering completer and switch to
 * a LayeredOrdering only when that test passes.
 */
package graph.layout.path;

import java.util.Iterator;
import y.graph.Graph;
import graph.cursor.EmbeddedGraph;

public class PathLayering extends PlanarEmbedder
{
    /**
     * Cache of subpathLength indexed by node level; -1 means not computed yet.
     */
    int levels[];

    public PathLayering()
    {
    }

    PathLayering(GraphWalker graph)
    {
        super(graph);
    }

    /**
     * The base build must run first, because the cache size is read from vertices.length afterwards.
     * Every level then starts out as not yet computed.
     */
    boolean buildVertices()
    {
        boolean result = super.buildVertices();
        levels = new int[vertices.length];
        for(int i = 0; i < levels.length; i++)
        {
            levels[i] = -1;
            if (PlanarEmbedder.abortFlag)
                return result;
        }

        return result;
    }

    // Sum of the weights inside the node's subpaths, cached by level.
    int subpathLength(Node node)
    {
        // Computed once per level index: later calls return the cached sum even if the subpaths
        // have changed since.
        if(levels[node.getLevel()] == -1)
        {
            int currentLength = 0;
            if(node.getSubpaths() != null)
            {
                Iterator iterator = node.getSubpaths().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    SegmentLink link = (SegmentLink)iterator.next();
                    ChainEdge chainedge = link.firstEdge();
                    Endpoint endpoint = chainedge.getOpposite(link);
                    // Walks each subpath from its link around to the same link: each step adds the
                    // current edge's weight and the recursive length of the node reached, then
                    // swaps to that node's other edge. Link, edge 2, node A of length 1, edge 3,
                    // back to the link gives 2 + 1 + 3 = 6. Every endpoint other than the link is
                    // cast to Node.
                    for(currentLength += chainedge.getWeight(); endpoint != link; endpoint = chainedge.getOpposite(endpoint))
                    {
                        currentLength += subpathLength((Node)endpoint);
                        chainedge = endpoint.swapEdge(chainedge);
                        currentLength += chainedge.getWeight();
                        if (PlanarEmbedder.abortFlag)
                            break;
                    }
                    if (PlanarEmbedder.abortFlag)
                        break;
                } while(true);
            }
            levels[node.getLevel()] = currentLength;
        }
        return levels[node.getLevel()];
    }

    protected void propagateSide(Node node, int side, int level)
    {
        do
        {
            if(!node.isTailAt(level))
                break;
            // Bridges the last chain for as long as it ends at this level, taking the link's edge
            // on the side opposite the node's side.
            WeightedChainEdge edge = (WeightedChainEdge)node.bridge(node.getChains().peekLast(), side ^ 1, side);
            // The fork weighs 2 more than the node's subpath length, 7 for a length of 5; the cast
            // relies on createFork returning a WeightedChainEdge.
            edge.setWeight(2 + subpathLength(node));
            if (PlanarEmbedder.abortFlag)
                break;
        } while(true);
    }

    /**
     * Starting from residualNode, walks out along side 0 and then side 1, summing edge weights and
     * subpath lengths per side, until each side reaches a SegmentLink or a node reachable below
     * this node's level. The side paths are combined and the input edge or previous link is
     * attached on the chosen side; when the link met lies on this node's level, the collected
     * edges are handed to it and true is returned, otherwise the walk goes on from that link's
     * node. Once finalSubpath reaches 2 the loop ends and false is returned.
     */
    protected boolean mergeBranches(Node node, Node residualNode, ChainEdge inputEdge)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        int level = node.getLevel();
        boolean finished = false;
        int finalSubpath = 0;
        // Per-side running lengths and flags for which of the two sides is already bridged; both
        // are reset for each node visited.
        int pathLengths[] = new int[2];
        boolean bridged[] = new boolean[2];
        Node currentNode = residualNode;
        SegmentLink lastLink = null;
        int lastSide = 0;
        // pathLists gather the incoming edges picked up on each side; mainList starts with the
        // input edge and collects the chosen side's edges.
        pathLists[0].clear();
        pathLists[1].clear();
        mainList.clear();
        mainList.linkOf(inputEdge);
        int inputSide = 0;
        boolean mustSkipSide = false;
        boolean connected = false;
        boolean result;
        outer:
        while(!finished && finalSubpath < 2)
        {
            // Once true, mustSkipSide stays true for the rest of the call; it is set when a side
            // has connected below the level or the current node is reachable below it.
            mustSkipSide = mustSkipSide || connected || currentNode.isReachableBelow(level);
            // A node without edges starts with side 0 already bridged, so only side 1 is walked.
            bridged[0] = !currentNode.isConnected();
            bridged[1] = false;
            pathLengths[0] = 0;
            pathLengths[1] = 0;
            SegmentLink nextLink = null;
            int nextSide = 0;
            // Trailing chains at this level are folded into forks before the walk, unless sides
            // are being skipped.
            if(!mustSkipSide && currentNode.isTailAt(level))
                propagateSide(currentNode, 1, level);
            int side = 0;
            sides:
            while(true)
            {
                int position = side;
                pass:
                while(true)
                {
                    int state;
                    if(position < 2)
                    {
                        state = bridged[side] ? 1 : 0;
                        if(!aborted)
                        {
                            if(state == 0)
                            {
                                Node sourceNode = currentNode;
                                int pathSide = side;
                                Endpoint endpoint;
                                ChainEdge chainedge;
                                start:
                                {
                                    // After a previous link, side 1 starts at currentNode itself
                                    // with its side-0 edge instead of stepping across the side-1
                                    // edge, and no start weight is counted.
                                    if(side == 1 && !mustSkipSide && lastLink != null)
                                    {
                                        endpoint = currentNode;
                                        inputSide = side;
                                        chainedge = currentNode.edgeAt(side ^ 1);
                                        if(!aborted)
                                            break start;
                                    }
                                    // Normal start: step across the edge at this side and count
                                    // its weight plus currentNode's own subpath length.
                                    chainedge = currentNode.edgeAt(side);
                                    endpoint = chainedge.getOpposite(currentNode);
                                    pathLengths[side] += chainedge.getWeight();
                                    pathLengths[side] += subpathLength(currentNode);
                                }
                                boolean levelJump = false;
                                while(!levelJump && !bridged[side])
                                {
                                    if(endpoint instanceof SegmentLink)
                                    {
                                        SegmentLink link = (SegmentLink)endpoint;
                                        levelJump = true;
                                        branch:
                                        {
                                            // When skipping, only side 1 acts, and only while side
                                            // 0 is open: the longer of the two paths, side 0 on a
                                            // tie, is combined into the link found on side 0.
                                            if(mustSkipSide)
                                            {
                                                if(side != 1 || bridged[0])
                                                    break branch;
                                                if(pathLengths[0] >= pathLengths[1])
                                                {
                                                    combinePaths(currentNode, nextLink, 0, nextSide, pathLengths[0]);
                                                    bridged[0] = true;
                                                    if(!aborted)
                                                        break branch;
                                                }
                                                chainedge = nextLink.swapEdge(combinePaths(sourceNode, nextLink, pathSide, nextSide ^ 1, pathLengths[1]));
                                                bridged[1] = true;
                                                if(!aborted)
                                                    break branch;
                                            }
                                            if(side == 1)
                                            {
                                                // On side 1 without skipping, side 0 counts as
                                                // bridged if it already was or is at least as long,
                                                // as with 5 against 5; otherwise the side-1 path is
                                                // combined into the link reached on side 0.
                                                if(bridged[0] || pathLengths[0] >= pathLengths[1])
                                                {
                                                    bridged[0] = true;
                                                    if(!aborted)
                                                        break branch;
                                                }
                                                bridged[1] = true;
                                                chainedge = nextLink.swapEdge(combinePaths(sourceNode, nextLink, pathSide, nextSide ^ 1, pathLengths[1]));
                                                if(aborted)
                                                    chainedge = combinePaths(sourceNode, link, pathSide, link.sideOf(chainedge, side ^ 1), pathLengths[0]);
                                            } else
                                            {
                                                // On side 0 the path so far is combined straight
                                                // into the reached link, at the link's end that
                                                // holds the current edge.
                                                chainedge = combinePaths(sourceNode, link, pathSide, link.sideOf(chainedge, side ^ 1), pathLengths[0]);
                                            }
                                        }
                                        // The reached link and its end are remembered as the place
                                        // where this node's branches meet.
                                        nextLink = link;
                                        nextSide = link.sideOf(chainedge, side ^ 1);
                                        if(!aborted)
                                            continue;
                                    }
                                    if(endpoint instanceof Node)
                                    {
                                        Node reachedNode = (Node)endpoint;
                                        pathLengths[side] += subpathLength(reachedNode);
                                        // A node reachable below the level ends this side: the
                                        // path is combined into it, the side is bridged, and
                                        // finalSubpath counts it.
                                        position = reachedNode.isReachableBelow(level) ? 1 : 0;
                                        if(aborted)
                                            continue pass;
                                        if(position != 0)
                                        {
                                            finalSubpath++;
                                            bridged[side] = true;
                                            combinePaths(sourceNode, endpoint, pathSide, reachedNode.sideOf(chainedge, 1 ^ inputSide), pathLengths[side]);
                                            pathLengths[side] = 0;
                                            connected = true;
                                            levelJump = !bridged[0];
                                            if(!aborted)
                                                continue;
                                        }
                                        // A node ending at this level becomes the path's new
                                        // source: its trailing chains are folded first, then its
                                        // last incoming edge is taken with getLastIncoming, linked
                                        // on inputSide and recorded in this side's path list, and
                                        // the length restarts at 0.
                                        if(reachedNode.isEndAt(level))
                                        {
                                            inputSide = reachedNode.sideOf(chainedge, inputSide ^ 1) ^ 1;
                                            if(reachedNode.isTailAt(level))
                                                propagateSide(reachedNode, inputSide, level);
                                            if(!reachedNode.getIncomingEdges().isEmpty())
                                            {
                                                ChainEdge comingEdge = reachedNode.getLastIncoming();
                                                pathSide = inputSide;
                                                sourceNode = reachedNode;
                                                pathLengths[side] = 0;
                                                if(pathSide == 1)
                                                {
                                                    reachedNode.linkTo(comingEdge);
                                                    if (aborted)
                                                        reachedNode.linkOf(comingEdge);
                                                } else
                                                {
                                                    reachedNode.linkOf(comingEdge);
                                                }
                                                chainedge = comingEdge;
                                                pathLists[side].linkOf(comingEdge);
                                                // When skipping, meeting such an end closes the
                                                // other side as well, first combining side 0 into
                                                // the earlier link if side 1 is the one walking.
                                                if(mustSkipSide)
                                                {
                                                    if(side == 1 && !bridged[0])
                                                        combinePaths(currentNode, nextLink, 0, nextSide, pathLengths[0]);
                                                    if(!bridged[side ^ 1])
                                                        finalSubpath++;
                                                    bridged[side ^ 1] = true;
                                                }
                                            }
                                        }
                                        // Step to the node's other edge and on to its far
                                        // endpoint, adding that edge's weight.
                                        chainedge = endpoint.swapEdge(chainedge);
                                        endpoint = chainedge.getOpposite(endpoint);
                                        pathLengths[side] += chainedge.getWeight();
                                        if (aborted)
                                            break;
                                    }
                                }
                            }
                            side++;
                            if(!aborted)
                                break;
                            state = finalSubpath;
                        }
                    } else
                    {
                        state = finalSubpath;
                    }
                    // Both sides are done; this part runs only while fewer than two sides have
                    // ended on nodes reachable below the level.
                    if(state < 2)
                    {
                        result = bridged[0];
                        if(aborted)
                            return result;
                        // The input goes on side 1 when side 0 was bridged, otherwise on side 0.
                        int chosenSide = !result ? 0 : 1;
                        tail:
                        {
                            // A link from the previous round is merged into this node's sides at
                            // the chosen end, after being unlinked when it was reached on that
                            // same end.
                            if(lastLink != null)
                            {
                                if(lastSide == chosenSide)
                                    lastLink.unlink();
                                if(chosenSide == 0)
                                {
                                    currentNode.getSides().prependAll(lastLink.getSides());
                                    if (!aborted)
                                        break tail;
                                }
                                currentNode.getSides().appendAll(lastLink.getSides());
                                if (!aborted)
                                    break tail;
                            }
                            // On the first round the input edge is attached instead, and
                            // getLastIncoming is called on the node with its result unused.
                            if(chosenSide == 0)
                            {
                                currentNode.linkTo(inputEdge);
                                if (aborted)
                                    currentNode.linkOf(inputEdge);
                            } else
                            {
                                currentNode.linkOf(inputEdge);
                            }
                            currentNode.getLastIncoming();
                        }
                        mainList.appendAll(pathLists[chosenSide]);
                        // Without skipping, the other side's edges are kept too.
                        if(!mustSkipSide)
                            mainList.moveFrom(pathLists[chosenSide ^ 1]);
                        done:
                        {
                            // A link on this node's own level finishes the merge: every collected
                            // edge gets the link as source and is marked deleted, then the list is
                            // attached at the link's end nextSide, at the front for 0 and at the
                            // back for 1.
                            if(nextLink.getLevel() == level)
                            {
                                finished = true;
                                Iterator iterator = mainList.iterator();
                                while(true)
                                {
                                    entries:
                                    {
                                        if(iterator.hasNext())
                                        {
                                            ChainEdge chainedge1 = (ChainEdge)iterator.next();
                                            chainedge1.setSource(nextLink);
                                            chainedge1.markDeleted();
                                            if (aborted)
                                            {
                                                nextLink.getSides().appendList(mainList);
                                                break entries;
                                            }
                                            continue;
                                        }
                                        if(nextSide == 0)
                                        {
                                            nextLink.getSides().prependAll(mainList);
                                            if (aborted)
                                                nextLink.getSides().appendList(mainList);
                                        } else
                                        {
                                            nextLink.getSides().appendList(mainList);
                                        }
                                    }
                                    mainList.clear();
                                    if (aborted)
                                        break;
                                    break done;
                                }
                            }
                            // Otherwise the link is removed and the walk repeats from its node
                            // with finalSubpath back at 0.
                            nextLink.remove();
                            lastLink = nextLink;
                            lastSide = nextSide;
                            currentNode = nextLink.getNode();
                            finalSubpath = 0;
                        }
                        pathLists[0].clear();
                        pathLists[1].clear();
                        if (aborted)
                            break sides;
                    }
                    continue outer;
                }
            }
            break;
        }

        result = finished;
        return result;
    }

    /**
     * The graph must pass the check twice, first with a TraversalOrdering completer and then with
     * a LayeredOrdering built for the same graph; a failed first check returns false without the
     * second.
     */
    public boolean accepts(EmbeddedGraph embeddedGraph)
    {
        completer = new TraversalOrdering();
        if(super.accepts(embeddedGraph))
        {
            completer = new LayeredOrdering(embeddedGraph);
            return super.accepts(embeddedGraph);
        } else
        {
            return false;
        }
    }

    /**
     * Keeps the graph as embeddingGraph and builds the vertices directly when the traversal check
     * passes; a failed check hands the graph to the superclass setGraph instead. The temporary
     * EmbeddedGraph is released in both cases.
     */
    void setGraph(Graph graph)
    {
        embeddingGraph = graph;
        EmbeddedGraph embedded = null;
        completer = new TraversalOrdering();
        embedded = new EmbeddedGraph(graph);
        if(super.accepts(embedded))
        {
            completer = new LayeredOrdering(embedded);
            buildVertices();
            if (PlanarEmbedder.abortFlag)
                super.setGraph(graph);
        } else
        {
            super.setGraph(graph);
        }
        embedded.release();
    }
}
