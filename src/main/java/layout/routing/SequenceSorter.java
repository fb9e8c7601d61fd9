package layout.routing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import y.graph.Node;
import app.layout.LayoutGraph;
import app.cursor.ArraySorter2;

/**
   Reorders the nodes of each layer by the rank of their sort keys.
   The sort keys of all chains are collected and sorted first; equal keys share
   one rank. Each layer is then sorted by the ranks of its nodes.
 */
class SequenceSorter {
    /**
     * true once at least one sort key has been ranked
     */
    private boolean initialized = false;

    /**
     * sorted array of the distinct {@link SortKey}s
     */
    private SortKey[] rankArray = null;

    public SequenceSorter() {
    }


    /**
     * Sorts the nodes of each layer by the rank of their sort keys.
     * A node without a sort key takes the rank of the nodes before it,
     * so that it keeps its place relative to them.
     *
     * @param layoutGraph LayoutGraph
     * @param layerLayout NodeLayer
     * @param elementMap ElementResolver
     */
    public void sortPorts(LayoutGraph layoutGraph, NodeLayer layerLayout, ElementResolver elementMap) {
        NodeChain layerList;
        NodeCursor lpos;
        // Reused across layers and replaced only when a layer has more nodes than it can hold, so
        // entries past count may be left over from an earlier layer.
        Node[] sortnodes = null;
        y.graph.ListCell lNodes;

        //nothing to sort before the ranks are built
        if(!initialized) return;

        //---- Get the ranks.
        final int sortIds[] = new int[layoutGraph.nodeCount()];
        // Orders nodes by their entry in sortIds. Those entries are filled below and patched for
        // key-less nodes before each sort.
        Comparator myComparator = new Comparator() {
            public int compare(Object o1, Object o2) {

                return ArraySorter2.compare(sortIds[((Node) o1).index()], sortIds[((Node) o2).index()]);
            }
        };

        y.graph.NodeCursor nc = layoutGraph.nodes();

        //Copy the sort key of each node.
        while (nc.valid()) {
            Node n = nc.node();
            // Get the sort key of current node
            lpos = elementMap.getInfo(n);
            // A missing key is stored as -1. Otherwise the rank written by buildRankArray is read
            // back through getIndex.
            SortKey sortKey = lpos.getCoordinates();
            // if sort key is set, store index, else set to invalid number
            sortIds[n.index()] = (sortKey == null) ? -1 : (sortKey).getIndex();
            nc.next();
        }

        //Sort each layer independently.
        for (int il = 0; il < layerLayout.size(); il++) {
            layerList = layerLayout.getChain(il);

            // see if sort index is increasing
            boolean increasingIndex = true;
            // Only keyed nodes take part in this check. When their ranks never decrease, the layer
            // is left untouched.
            int lastIndex = -1;
            for (lNodes = layerList.getNodes().firstCell();
                 lNodes != null; lNodes = lNodes.next()) {
                Node n = (Node) lNodes.getItem();
                int nodenr = n.index();
                int nodeIndex = sortIds[nodenr];
                if (nodeIndex >= 0) {
                    increasingIndex = increasingIndex && (sortIds[nodenr] >= lastIndex);
                    lastIndex = sortIds[nodenr];
                }
            }
            //nothing to sort, proceed to next layer
            if(increasingIndex) {
                continue;
            }

            //Copy nodes to an array.
            //Fix the right order on nodes that do not have a sort key.
            int highestIndexBeforeFixedNode = -1;
            // A key-less node takes the running rank of the nodes before it, or -1 if none. Ranks
            // 3, none, 1, none become 3, 3, 1, 3, because the running rank is a maximum.
            int count = 0;
            //take an array large enough to hold the nodes of the layer
            if(sortnodes == null || sortnodes.length < layerList.getNodes().size()) {
                sortnodes = new Node[layerList.getNodes().size()];
            }

            //Collect all nodes of a chain.
            for (lNodes = layerList.getNodes().firstCell();
                 lNodes != null; lNodes = lNodes.next()) {
                Node n = (Node) lNodes.getItem();
                int nodenr = n.index();
                int nodeIndex = sortIds[nodenr];

                lpos = elementMap.getInfo(n);

                //We found a node without a index.
                if(nodeIndex < 0) {
                    //it keeps the rank of the nodes before it
                    sortIds[nodenr] = highestIndexBeforeFixedNode;
                }
                else if(lpos.getFlag() == 12) {
                    // A node whose flag is 12 resets the running rank to its own, even to a lower
                    // one. Then 3, none, 1 (flag 12), none becomes 3, 3, 1, 1.
                    highestIndexBeforeFixedNode = nodeIndex;
                }
                else {
                    highestIndexBeforeFixedNode = Math.max(highestIndexBeforeFixedNode, nodeIndex);
                }
                // Store node at current position
                sortnodes[count++] = n;
            }
            //count now contains number of collected nodes

            ArraySorter2.sort(sortnodes, 0, count, myComparator);
            //Set node in the sorted order.
            int i = 0;
            // Writes the sorted nodes back into the same cells, so the list keeps its length.
            for (lNodes = layerList.getNodes().firstCell();
                 lNodes != null; lNodes = lNodes.next()) {
                (lNodes).setItem(sortnodes[i]);
                i++;
            }

            // Hands the reordered list to the chain only after every cell has been rewritten.
            layerList.setSequence(layerList.getNodes());
        }
    }

    /**
     * Collects the sort keys of all chains, sorts them and numbers them by rank;
     * equal keys get the same rank.
     *
     * @param rg LayoutGraph
     * @param layerLayout NodeLayer
     * @param elementMap ElementResolver     */
    public void buildRankArray(LayoutGraph rg, NodeLayer layerLayout, ElementResolver elementMap) {
        NodeChain layerList;
        Node n;

        // If no node has a key, nothing changes: initialized and rankArray keep their earlier
        // values.
        List nodeCoords = new ArrayList();

        for (int il = 0; il < layerLayout.size(); il++) {
            layerList = layerLayout.getChain(il);
            //Collect all nodes of a chain.
            for (y.graph.ListCell lNodes = layerList.getNodes().firstCell();
                 lNodes != null; lNodes = lNodes.next()) {
                n = (Node) lNodes.getItem();
                SortKey nc = elementMap.getInfo(n).getCoordinates();
                if(nc!= null) nodeCoords.add(nc);
            }
        }

        //set rank array
        if(nodeCoords.size() > 0) {
            SortKey[] rankArray_ = new SortKey[nodeCoords.size()];
            //set initialized if at least one node is found
            initialized = true;

            ArraySorter2.sortList(nodeCoords, null);
            int lastfreeindex = 0;
            SortKey nd = (SortKey) nodeCoords.get(0);
            rankArray_[lastfreeindex] = nd;
            // The rank is stored in the key object itself. sortPorts reads it later through
            // getIndex.
            nd.setIndex(lastfreeindex);

            for (int j = 1; j < nodeCoords.size(); j++) {
                SortKey previous = nd;
                nd = (SortKey) nodeCoords.get(j);

                // A key that is not larger than the previous one shares its rank. Sorted keys a,
                // a, b get ranks 0, 0, 1, and the rank array holds a, b.
                boolean larger = nd.compareTo(previous) > 0;

                if(larger) {
                    lastfreeindex++;
                    rankArray_[lastfreeindex] = nd;
                }
                nd.setIndex(lastfreeindex);
            }
            //cut of the unused part of the rank array.
            rankArray = new SortKey[lastfreeindex+1];
            // Keeps only the distinct keys, so the array length is the highest rank plus one.
            System.arraycopy(rankArray_, 0, rankArray, 0, rankArray.length);
        }
    }

    /**
     * Out-of-range ranks, including the -1 used for key-less nodes, give null.
     */
    SortKey rankAt(int i) {
        if(rankArray != null && i >= 0 && i < rankArray.length) {
            return rankArray[i];
        }
        return null;
    }

}
