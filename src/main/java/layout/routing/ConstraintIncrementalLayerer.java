/*
 * Assigns layers to the nodes of a LayoutGraph and places new nodes into an existing NodeLayer,
 * honouring partition-grid rows, per-node constraint lists (same layer, before/after, pin to top
 * or bottom) and optional edge weights. apply builds an auxiliary graph in which each existing
 * layer, each row boundary and each node or merged group is one node. initChainNodes adds the
 * constraint skeleton, createCellFromEdges gets a provisional layering of it from a layerer, and
 * prepareAuxGraph turns original edges into soft ordering gadgets. computeRanks then solves ranks
 * per connected component with network simplex. These steps share the instance fields and must run
 * in that order, since each reads maps the earlier ones fill. Without constraints or weights the
 * work goes to the delegate or to FallbackLayerer instead.
 */
package layout.routing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import graph.algorithms.Connectivity;
import graph.algorithms.GraphAlgorithms2;
import graph.algorithms.GraphAlgorithms;
import graph.algorithms.NetworkSimplex;
import graph.algorithms.GraphAlgorithms;
import graph.algorithms.TopologicalSort;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.NodeIterator;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.grid.CellSet;
import app.grid.PartitionGrid;
import layout.hierarchic.CompactLayouter;
import y.layout.hierarchic.DefaultLayerer;
import y.layout.hierarchic.LayerNormalizer;
import layout.hierarchic.ColumnPacker;
import y.cursor.PartitionManager;
import y.util.DataProviders;
import app.cursor.GraphEditor;
import y.util.Maps;

/**
 * Assigns layers to nodes while honoring layer constraints. The constraints are
 * translated into an auxiliary graph whose rank assignment yields the layering.
 */
public class ConstraintIncrementalLayerer implements Step {
    /**
     * Key under which the auxiliary graph carries a map from each edge copied in
     * createCellFromEdges to its original edge; it is registered only while the layerer runs and
     * removed right after.
     */
    private static final String ORIG_EDGES_KEY = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.ORIG_EDGES";
    private static final int MIN_LENGTH = 2;
    /**
     * Auxiliary nodes at the two ends of the row chain. Groups pinned to the top or bottom are
     * folded into them, and createCellFromEdges hides their edges while the layerer runs.
     * Afterwards topNode gets layer -1 and bottomNode one past the last layer. A same-layer merge
     * may replace either with the node it was merged into.
     */
    private Node topNode;
    private Node bottomNode;
    /**
     * Helper nodes made by addAuxEdgePair, each with exactly two out-edges; createAuxEdges reads
     * both neighbours and then deletes these nodes.
     */
    private NodeList auxNodes;
    /**
     * Node flags: a node mapped to true is left out of the new nodes, hidden from the layout graph
     * during apply, gets no rank from computeRanks, and its edges are ignored by
     * hasZeroLengthEdge. Null means no node is flagged.
     */
    private NodeMap constrainedEdges = null;
    /**
     * Key of an optional edge provider with an integer weight per original edge; negative values
     * count as 0, and its mere presence sends apply down the auxiliary-graph path even without
     * constraints.
     */
    public static final String EDGE_WEIGHTS_KEY = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.EDGE_WEIGHTS_DPKEY";
    /**
     * Auxiliary edges of minimum span 0 that tie a group to topNode or bottomNode, or join topNode
     * to bottomNode. createAuxEdges never tightens them, and adjustChainLengths deletes them
     * before splitting the graph into components.
     */
    private ArrayList rigidEdges;
    /**
     * topNode, one boundary node between each pair of adjacent partition rows, then bottomNode;
     * row r lies between chainNodes[r] and chainNodes[r + 1].
     */
    private Node[] chainNodes;
    private final Step delegate;
    /**
     * Maps a node id, or the node itself when it has no id, to a Config list whose Token entries
     * are that node's layer constraints.
     */
    private DataMap constraintData;
    /**
     * Maps node ids (or nodes, when no id provider exists) back to layout graph nodes so that
     * Token payloads can be resolved.
     */
    private HashMap nodeMapping;
    private boolean noConstraints;
    /**
     * Auxiliary graph, built anew by each apply call; edgeLengths, edgeMinLengths, nodeGroups and
     * nodeLayer are maps on this graph.
     */
    private LayoutGraph graph;
    /**
     * Cost per auxiliary edge given to the network simplex; chain edges carry 0, so they only
     * limit spans and never pull.
     */
    private EdgeSet edgeLengths;
    /**
     * Minimum rank span per auxiliary edge. One layer counts as two units: consecutive layer nodes
     * use 2 and constraint edges twice their count, while chain edges use 1 so that row boundaries
     * fall between layers.
     */
    private EdgeSet edgeMinLengths;
    /**
     * Auxiliary node to the list of original nodes it stands for: a whole existing layer, a single
     * node or a merged group. topNode and bottomNode start with empty lists, and row boundary
     * nodes and gadget helpers have none.
     */
    private NodeMap nodeGroups;
    /**
     * Layer that the provisional layerer gave each auxiliary node in createCellFromEdges;
     * addEdgeConstraint compares these values to orient gadgets.
     */
    private NodeMap nodeLayer;
    /**
     * Original node to its auxiliary node. apply fills it for nodes of existing layers,
     * getRepresentative fills it lazily, and it is rewritten when groups move to topNode,
     * bottomNode or a merge target.
     */
    private NodeMap nodeRepresentative;
    private DataMap edgeWeights;
    /**
     * Cost of the heavy edge in each gadget. It is 10 plus the weights of all inter- and
     * intra-layer edges plus the flags of every kept order constraint, so one unit of violating a
     * gadget costs more than all those edge weights together.
     */
    private int costOffset;
    /**
     * Original edges with at least one incremental end whose representatives lay in different
     * (inter) or the same (intra) component of the auxiliary graph before the edges were copied
     * into it.
     */
    private EdgeList interLayerEdges;
    private EdgeList intraLayerEdges;
    /**
     * Gadget helper node to the original edge that produced it.
     */
    private NodeMap auxEdgeOrigin;
    private EdgeList reversedEdges;
    /**
     * When true, hasZeroLengthEdge reports false, so createAuxEdges and the second ranking pass
     * never run.
     */
    private boolean skipCycleCheck = false;

    /**
     * The delegate does the whole job when there are neither constraints nor weights, and provides
     * the provisional layering in createCellFromEdges when its inner layerer is one of the
     * recognised kinds.
     */
    public ConstraintIncrementalLayerer(Step delegate) {
        this.delegate = delegate;
    }

    public boolean getSkipCycleCheck() {
        return skipCycleCheck;
    }

    public void setSkipCycleCheck(boolean skipCycleCheck) {
        this.skipCycleCheck = skipCycleCheck;
    }

    /**
     * Package-level access to the node flag map; it must be set before apply to take effect.
     */
    NodeMap getConstrainedEdges() {
        return constrainedEdges;
    }

    void setConstrainedEdges(NodeMap constrainedEdges) {
        this.constrainedEdges = constrainedEdges;
    }

    /**
     * Collects the new nodes, reads constraints and builds one auxiliary node per existing layer.
     * It then either hands off to the delegate or runs the auxiliary pipeline, ranks, inserts
     * empty layers so each old layer sits at its rank, and adds each new node to the layer of its
     * rank.
     */
    public void apply(LayoutGraph layoutGraph, NodeLayer layers, ElementResolver resolver) {
        // Flags.abort is read once on entry. When it is set, the loops below leave early; the
        // comments describe the run with it false.
        boolean abort = Flags.abort;
        // With no existing layers, every unflagged node is new. Otherwise only nodes that the
        // INCREMENTAL_NODES_KEY provider marks true are new, and if no such provider exists apply
        // returns without doing anything.
        boolean allNew = layers.size() == 0;
        ArrayList newNodes = new ArrayList(64);
        DataMap incrementalNodes;
        DataMap provider;
        collect: {
            scan: {
                if (allNew) {
                    // Built here so that createCellFromEdges can query incremental status just as
                    // it would the provider; flagged nodes are stored as false.
                    incrementalNodes = Maps.createHashedNodeMap();
                    NodeCursor nodes = layoutGraph.nodes();
                    do {
                        if (!nodes.ok()) {
                            break scan;
                        }
                        Node node = nodes.node();
                        provider = this.constrainedEdges;
                        if (abort) {
                            break collect;
                        }
                        if (provider == null || !this.constrainedEdges.getBool(node)) {
                            newNodes.add(node);
                            ((NodeMap) incrementalNodes).setBool(node, true);
                            if (abort) {
                                ((NodeMap) incrementalNodes).setBool(node, false);
                            }
                        } else {
                            ((NodeMap) incrementalNodes).setBool(node, false);
                        }
                        nodes.next();
                    } while (!abort);
                }
                incrementalNodes = layoutGraph.getDataProvider(Flags.INCREMENTAL_NODES_KEY);
                if (incrementalNodes != null) {
                    NodeCursor nodes = layoutGraph.nodes();
                    do {
                        if (!nodes.ok()) {
                            break scan;
                        }
                        Node node = nodes.node();
                        provider = incrementalNodes;
                        if (abort) {
                            break collect;
                        }
                        if (provider.getBool(node)) {
                            newNodes.add(node);
                        }
                        nodes.next();
                    } while (!abort);
                }
                // Reached when layers exist but no incremental-node provider is registered:
                // nothing is laid out.
                return;
            }
            // The memento provider returns the constraint table when it is queried with the graph
            // itself as key.
            provider = layoutGraph.getDataProvider(RecordableTarget.LAYER_CONSTRAINTS_MEMENTO_KEY);
        }
        DataMap constraintProvider = provider;
        if (constraintProvider != null) {
            constraintData = (DataMap) constraintProvider.get(layoutGraph);
            if (abort) {
                constraintData = null;
            }
        } else {
            constraintData = null;
        }
        // A partition grid, or a constraint list on any node, counts as having constraints; see
        // hasConstraints.
        noConstraints = !hasConstraints(layoutGraph);
        this.graph = new GraphMappings();
        edgeWeights = layoutGraph.getDataProvider(EDGE_WEIGHTS_KEY);
        nodeRepresentative = Maps.createHashedNodeMap();
        nodeGroups = this.graph.createNodeMap();
        costOffset = 0;
        edgeLengths = this.graph.createEdgeMap();
        edgeMinLengths = this.graph.createEdgeMap();
        Node[] layerNodes = new Node[layers.size()];
        int maxWeight = layers.size() + newNodes.size() + 2;
        int layerIndex = 0;
        LayoutGraph idSource;
        while (true) {
            if (layerIndex < layerNodes.length) {
                idSource = this.graph;
                if (abort) {
                    break;
                }
                // one auxiliary node stands for each existing layer
                Node layerNode = idSource.createNode();
                layerNodes[layerIndex] = layerNode;
                int weight = 0;
                ListCell cell = layers.getChain(layerIndex).getNodes().firstCell();
                while (true) {
                    if (cell != null) {
                        Node node = (Node) cell.value();
                        // The summed degree of a layer's nodes becomes the cost of the edge
                        // entering that layer's node. Example: a layer holding nodes of degree 2
                        // and 3 gives cost 5.
                        weight += node.degree();
                        nodeRepresentative.set(node, layerNode);
                        cell = cell.next();
                        if (abort) {
                            break;
                        }
                        if (!abort) {
                            continue;
                        }
                    }
                    nodeGroups.set(layerNode, layers.getChain(layerIndex).getNodes());
                    break;
                }
                if (layerIndex > 0) {
                    Node previous = layerNodes[layerIndex - 1];
                    // Consecutive layer nodes are joined with minimum span 2, one layer apart,
                    // which keeps the existing layers in their order while letting empty layers
                    // open between them.
                    Edge edge = this.graph.createEdge(previous, layerNode);
                    edgeMinLengths.setInt(edge, 2);
                    edgeLengths.setInt(edge, weight);
                    maxWeight = Math.max(maxWeight, weight);
                }
                layerIndex++;
                if (!abort) {
                    continue;
                }
            }
            idSource = layoutGraph;
            break;
        }
        // Ids from the layout graph; constraint tables and Token payloads refer to nodes by these
        // ids.
        DataMap nodeIds = idSource.getDataProvider(LayouterKeys.NODE_ID_KEY);
        nodeMapping = new HashMap();
        chainSetup: {
            DataMap check;
            constraintsCheck: {
                mappingDone: {
                    identity: {
                        if (nodeIds != null) {
                            NodeCursor nodes = layoutGraph.nodes();
                            do {
                                if (!nodes.ok()) {
                                    break identity;
                                }
                                Node node = nodes.node();
                                check = nodeIds;
                                if (abort) {
                                    break constraintsCheck;
                                }
                                // A node without an id is stored under itself. When an id provider
                                // exists, leaving this loop skips the node-to-node loop below.
                                Object id = check.get(node) != null ? nodeIds.get(node) : node;
                                nodeMapping.put(id, node);
                                nodes.next();
                            } while (!abort);
                        }
                        NodeCursor nodes = layoutGraph.nodes();
                        while (nodes.ok()) {
                            Node node = nodes.node();
                            nodeMapping.put(node, node);
                            nodes.next();
                            if (abort) {
                                break mappingDone;
                            }
                            if (abort) {
                                break;
                            }
                        }
                    }
                    reversedEdges = new EdgeList();
                }
                // The skeleton from initChainNodes is built when there are constraints or edge
                // weights; in the remaining case apply leaves through the delegate below.
                if (!noConstraints) {
                    initChainNodes(layoutGraph);
                    break chainSetup;
                }
                check = edgeWeights;
            }
            if (check != null) {
                initChainNodes(layoutGraph);
            }
        }
        GraphEditor hider = new GraphEditor(layoutGraph);
        boolean useDelegate;
        hiding: {
            // Flagged nodes stay hidden from the layout graph for the rest of apply, so later
            // cursors over its nodes and edges skip them; unhideAll restores them on each normal
            // exit.
            if (this.constrainedEdges != null) {
                NodeCursor nodes = layoutGraph.nodes();
                do {
                    if (!nodes.ok()) {
                        break;
                    }
                    Node node = nodes.node();
                    useDelegate = this.constrainedEdges.getBool(node);
                    if (abort) {
                        break hiding;
                    }
                    if (useDelegate) {
                        hider.hideNode(node);
                    }
                    nodes.next();
                } while (!abort);
            }
            useDelegate = noConstraints;
        }
        // Without constraints and weights, a fresh layering or a call with no new nodes goes to
        // the delegate, while adding new nodes to existing layers goes to FallbackLayerer.
        if (useDelegate && edgeWeights == null) {
            if (newNodes.isEmpty() || allNew) {
                layerWithDelegate(layoutGraph, layers, resolver);
                if (!abort) {
                    hider.unhideAll();
                    return;
                }
            }
            new FallbackLayerer().apply(layoutGraph, layers, resolver);
            hider.unhideAll();
            return;
        }
        // Gives every auxiliary node a provisional layer in nodeLayer and sorts the copied
        // original edges into the inter- and intra-layer lists that prepareAuxGraph consumes.
        createCellFromEdges(layoutGraph, incrementalNodes);
        auxEdgeOrigin = Maps.createHashedNodeMap();
        prepareAuxGraph(layoutGraph);
        NodeMap ranks = Maps.createHashedNodeMap();
        // First pass: each unflagged original node takes the network simplex rank of its
        // representative.
        computeRanks(layoutGraph, ranks, this.constrainedEdges);
        // If an edge between unflagged nodes landed with both ends in one rank, the soft gadgets
        // are replaced by hard edges that follow the first-pass ranks, and ranking runs again.
        if (hasZeroLengthEdge(layoutGraph, ranks, this.constrainedEdges)) {
            createAuxEdges(ranks, reversedEdges);
            computeRanks(layoutGraph, ranks, this.constrainedEdges);
        }
        adjustChainLengths(layoutGraph, ranks);
        // Inserts empty layers before an old layer until its position equals its rank, calling
        // findChain at each missing position. Example: old layers ranked 0 and 3 leave layer 0 in
        // place, add layers at 1 and 2, and so put the second old layer at 3.
        int layer = 0;
        int index = 0;
        while (index < layerNodes.length) {
            // A layer's rank is read from its first node; all nodes of one old layer share the
            // layer node as representative and so get one rank.
            int rank = ranks.getInt(((NodeList) nodeGroups.get(layerNodes[index])).firstNode());
            while (true) {
                if (rank <= layer) {
                    index++;
                    layer++;
                    break;
                }
                layers.findChain((byte) 0, layer);
                layer++;
                if (abort) {
                    break;
                }
                if (abort) {
                    index++;
                    layer++;
                    break;
                }
            }
            if (abort) {
                break;
            }
        }
        // Each new node joins the layer of its rank; findChain is called at the end of the list
        // until that index exists.
        for (Node node : (ArrayList<Node>) newNodes) {
            if (!abort) {
                int rank = ranks.getInt(node);
                while (true) {
                    if (rank >= layers.size()) {
                        layers.findChain((byte) 0, layers.size());
                        if (abort) {
                            break;
                        }
                        if (!abort) {
                            continue;
                        }
                    }
                    layers.getChain(rank).addNode(node);
                    break;
                }
                if (abort) {
                    break;
                }
                continue;
            }
            return;
        }
        hider.unhideAll();
        nodeMapping.clear();
    }

    /**
     * After ranking, shifts each group of original nodes whose auxiliary component lies entirely
     * inside one partition row toward smaller ranks, so that it starts at the first rank used in
     * that row.
     */
    private void adjustChainLengths(LayoutGraph layoutGraph, NodeMap ranks) {
        boolean abort = Flags.abort;
        DataMap cellIds = layoutGraph.getDataProvider(PartitionGrid.partitionCellKey);
        // initChainNodes makes chainNodes hold at least topNode and bottomNode, so this test only
        // fails when initChainNodes did not run.
        if (rigidEdges != null && chainNodes != null && chainNodes.length >= 2) {
            for (Edge edge : (ArrayList<Edge>) rigidEdges) {
                if (!this.graph.contains(edge)) {
                    continue;
                }
                // Deleting the rigid edges here and the inner boundary nodes below removes every
                // tie between groups and the row chain, so the components found next are held
                // together only by copied edges and constraint edges.
                this.graph.removeEdge(edge);
                if (abort) {
                    break;
                }
            }
            int chainIndex = 1;
            LayoutGraph auxGraph;
            while (true) {
                if (chainIndex < chainNodes.length - 1) {
                    auxGraph = this.graph;
                    if (abort) {
                        break;
                    }
                    auxGraph.removeNode(chainNodes[chainIndex]);
                    chainIndex++;
                    if (!abort) {
                        continue;
                    }
                }
                auxGraph = this.graph;
                break;
            }
            NodeList[] components = Connectivity.connectedComponents(auxGraph);
            NodeList[] componentMembers = new NodeList[components.length];
            int componentIndex = 0;
            nextComponent: while (componentIndex < components.length) {
                NodeList component = components[componentIndex];
                componentMembers[componentIndex] = new NodeList();
                NodeList group = component;
                scanGroup: while (true) {
                    NodeCursor nodes = group.nodes();
                    while (true) {
                        if (nodes.ok()) {
                            Node node = nodes.node();
                            // Boundary nodes and gadget helpers have no group; a layer node
                            // contributes its whole layer.
                            NodeList members = (NodeList) nodeGroups.get(node);
                            group = members;
                            if (abort) {
                                break;
                            }
                            if (group != null) {
                                componentMembers[componentIndex].addAll(members);
                            }
                            nodes.next();
                            if (!abort) {
                                continue;
                            }
                        }
                        componentIndex++;
                        if (abort) {
                            break scanGroup;
                        }
                        continue nextComponent;
                    }
                }
                break;
            }
            // smallest rank found in each partition row
            int[] rowStart = new int[chainNodes.length - 1];
            int maxRank = 0;
            while (true) {
                if (maxRank < rowStart.length) {
                    rowStart[maxRank] = Integer.MAX_VALUE;
                    maxRank++;
                    if (abort) {
                        break;
                    }
                    if (!abort) {
                        continue;
                    }
                }
                maxRank = 0;
                break;
            }
            NodeCursor nodes = layoutGraph.nodes();
            while (true) {
                if (nodes.ok()) {
                    Node node = nodes.node();
                    int rank = ranks.getInt(node);
                    maxRank = Math.max(maxRank, rank);
                    if (abort) {
                        break;
                    }
                    CellSet cell = cellIds != null ? (CellSet) cellIds.get(node) : null;
                    if (cell != null && cell.getFirstRow() != null && cell.getFirstRow().getIndex() >= 0) {
                        rowStart[cell.getFirstRow().getIndex()] = Math.min(rowStart[cell.getFirstRow().getIndex()], rank);
                    }
                    nodes.next();
                    if (!abort) {
                        continue;
                    }
                }
                rowStart[0] = 0;
                break;
            }
            // partition row that each rank belongs to
            int[] rankRow = new int[maxRank + 1];
            int previousEnd = -1;
            int currentRow = 0;
            int rowIndex = 0;
            int first;
            int second;
            while (true) {
                if (rowIndex < rowStart.length) {
                    int start = rowStart[rowIndex];
                    first = start;
                    second = Integer.MAX_VALUE;
                    if (abort) {
                        break;
                    }
                    if (first != second) {
                        int fill = previousEnd + 1;
                        while (true) {
                            if (fill < start) {
                                rankRow[fill] = currentRow;
                                fill++;
                                if (abort) {
                                    break;
                                }
                                if (!abort) {
                                    continue;
                                }
                            }
                            currentRow = rowIndex;
                            break;
                        }
                        previousEnd = start - 1;
                    }
                    rowIndex++;
                    if (!abort) {
                        continue;
                    }
                }
                first = previousEnd;
                second = 1;
                break;
            }
            // The ranks after the last row start all belong to that row.
            int position = first + second;
            while (true) {
                if (position < rankRow.length) {
                    rankRow[position] = currentRow;
                    position++;
                    if (abort) {
                        break;
                    }
                    if (!abort) {
                        continue;
                    }
                }
                position = 0;
                break;
            }
            // A component is shifted only if all its members fall in the same row. All members
            // then move by the gap between their smallest rank and that row's start. Example:
            // members at ranks 5 and 7 in a row starting at 3 move to 3 and 5. Components spanning
            // several rows, and empty ones, stay put.
            while (position < componentMembers.length) {
                NodeList members = componentMembers[position];
                shift: {
                    if (members.size() != 0) {
                        NodeCursor cursor = members.nodes();
                        int minRank = ranks.getInt(cursor.node());
                        int memberRow = rankRow[minRank];
                        while (true) {
                            int left;
                            int right;
                            if (cursor.ok()) {
                                int memberRank = ranks.getInt(cursor.node());
                                left = rankRow[memberRank];
                                right = memberRow;
                                if (!abort) {
                                    if (left != right) {
                                        break;
                                    }
                                    minRank = Math.min(minRank, memberRank);
                                    cursor.next();
                                    if (!abort) {
                                        continue;
                                    }
                                    left = minRank;
                                    right = rowStart[memberRow];
                                }
                            } else {
                                left = minRank;
                                right = rowStart[memberRow];
                            }
                            int delta = left - right;
                            if (delta > 0) {
                                NodeCursor shifted = members.nodes();
                                do {
                                    if (!shifted.ok()) {
                                        break;
                                    }
                                    Node node = shifted.node();
                                    ranks.setInt(node, ranks.getInt(node) - delta);
                                    shifted.next();
                                    if (abort) {
                                        break shift;
                                    }
                                } while (!abort);
                            }
                            break;
                        }
                    }
                    position++;
                }
                if (abort) {
                    break;
                }
            }
            return;
        }
    }

    /**
     * Looks for an edge of the layout graph whose two ends got the same rank, ignoring edges with
     * a flagged end; finding one triggers the second ranking pass in apply.
     */
    private boolean hasZeroLengthEdge(LayoutGraph layoutGraph, NodeMap ranks, NodeMap fixedNodes) {
        boolean abort = Flags.abort;
        if (skipCycleCheck) {
            return false;
        }
        EdgeCursor edges = layoutGraph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            if ((fixedNodes == null || !fixedNodes.getBool(edge.source()) && !fixedNodes.getBool(edge.target()))
                    && ranks.getInt(edge.source()) == ranks.getInt(edge.target())) {
                return true;
            }
            edges.next();
            if (abort) {
                break;
            }
        }
        return false;
    }

    /**
     * Replaces each soft gadget with a hard edge whose direction and minimum span copy the
     * first-pass ranks of its two representatives, so the second pass keeps that order as a rule
     * rather than as a cost.
     */
    private void createAuxEdges(NodeMap ranks, EdgeList reversed) {
        boolean abort = Flags.abort;
        NodeList sameLayer = new NodeList();
        HashMap firstNeighbors = new HashMap();
        HashMap secondNeighbors = new HashMap();
        NodeCursor cursor = auxNodes.nodes();
        while (true) {
            if (cursor.ok()) {
                Node aux = cursor.node();
                NodeCursor neighbors = aux.neighbors();
                // A gadget helper has exactly two neighbours, the two representatives from
                // addAuxEdgePair; both are saved before the helper is deleted.
                Node first = neighbors.node();
                neighbors.next();
                Node second = neighbors.node();
                firstNeighbors.put(aux, first);
                secondNeighbors.put(aux, second);
                cursor.next();
                if (abort) {
                    break;
                }
                if (!abort) {
                    continue;
                }
            }
            cursor = auxNodes.nodes();
            break;
        }
        while (cursor.ok()) {
            Node aux = cursor.node();
            // Deleting a helper removes both of its edges, including the heavy edge of cost
            // costOffset.
            graph.removeNode(aux);
            cursor.next();
            if (abort) {
                break;
            }
        }
        // A rigid edge is never tightened; a new parallel edge carries the requirement instead,
        // since adjustChainLengths later deletes every rigid edge.
        HashSet rigid = new HashSet(rigidEdges);
        NodeCursor auxCursor = auxNodes.nodes();
        NodeMap mapSource;
        while (true) {
            if (auxCursor.ok()) {
                Node aux = auxCursor.node();
                Node from = (Node) firstNeighbors.get(aux);
                Node to = (Node) secondNeighbors.get(aux);
                // A representative's rank is read from the first original node of its group.
                int fromRank = ranks.getInt(((NodeList) nodeGroups.get(from)).firstNode());
                mapSource = ranks;
                if (abort) {
                    break;
                }
                int toRank = mapSource.getInt(((NodeList) nodeGroups.get(to)).firstNode());
                link: {
                    if (from != to) {
                        // Pairs with equal ranks are deferred; their direction is chosen after the
                        // topological sort below.
                        if (fromRank == toRank) {
                            sameLayer.add(aux);
                            if (!abort) {
                                break link;
                            }
                        }
                        if (fromRank < toRank) {
                            Edge edge = from.getEdgeTo(to);
                            if (edge == null || rigid.contains(edge)) {
                                edge = graph.createEdge(from, to);
                                // The rank gap is doubled because a layer counts two units in the
                                // auxiliary graph. Example: ranks 1 and 4 give minimum span 6 and
                                // cost 1. An existing edge keeps the larger of its old and new
                                // values.
                                edgeMinLengths.setInt(edge, 2 * (toRank - fromRank));
                                edgeLengths.setInt(edge, 1);
                                if (!abort) {
                                    break link;
                                }
                            }
                            edgeMinLengths.setInt(edge, Math.max(edgeMinLengths.getInt(edge), 2 * (toRank - fromRank)));
                            edgeLengths.setInt(edge, Math.max(edgeLengths.getInt(edge), 1));
                            if (!abort) {
                                break link;
                            }
                        }
                        // Here fromRank exceeds toRank, so the edge runs from to to from.
                        Edge edge = from.getEdgeFrom(to);
                        if (edge == null || rigid.contains(edge)) {
                            edge = graph.createEdge(to, from);
                            edgeMinLengths.setInt(edge, 2 * (fromRank - toRank));
                            edgeLengths.setInt(edge, 1);
                            if (abort) {
                                edgeMinLengths.setInt(edge, Math.max(edgeMinLengths.getInt(edge), 2 * (toRank - fromRank)));
                                edgeLengths.setInt(edge, Math.max(edgeLengths.getInt(edge), 1));
                            }
                        } else {
                            edgeMinLengths.setInt(edge, Math.max(edgeMinLengths.getInt(edge), 2 * (fromRank - toRank)));
                            edgeLengths.setInt(edge, Math.max(edgeLengths.getInt(edge), 1));
                        }
                    }
                }
                auxCursor.next();
                if (!abort) {
                    continue;
                }
            }
            mapSource = graph.createNodeMap();
            break;
        }
        NodeMap order = mapSource;
        // The order is computed once, after all gadgets are gone and all hard edges exist. Each
        // deferred pair is joined from the lower to the higher index, so every added edge agrees
        // with this one order and the later pairs still see a valid order.
        TopologicalSort.storeListIndices(TopologicalSort.topologicalSort(graph), order);
        NodeCursor sameCursor = sameLayer.nodes();
        while (sameCursor.ok()) {
            Node aux = sameCursor.node();
            Node from = (Node) firstNeighbors.get(aux);
            int fromIndex = order.getInt(from);
            Node to = (Node) secondNeighbors.get(aux);
            int toIndex = order.getInt(to);
            if (abort) {
                return;
            }
            // orient the edge along the topological order so that no cycle arises
            link: {
                if (fromIndex <= toIndex) {
                    Edge edge = from.getEdgeTo(to);
                    if (edge == null || rigid.contains(edge)) {
                        edge = graph.createEdge(from, to);
                        // Minimum span 2 puts the pair one layer apart, the node earlier in the
                        // order above.
                        edgeMinLengths.setInt(edge, 2);
                        edgeLengths.setInt(edge, 1);
                        if (!abort) {
                            break link;
                        }
                    }
                    edgeMinLengths.setInt(edge, Math.max(edgeMinLengths.getInt(edge), 2));
                    if (!abort) {
                        break link;
                    }
                }
                Edge edge = from.getEdgeFrom(to);
                if (edge == null || rigid.contains(edge)) {
                    edge = graph.createEdge(to, from);
                    edgeMinLengths.setInt(edge, 2);
                    edgeLengths.setInt(edge, 1);
                    if (abort) {
                        edgeMinLengths.setInt(edge, Math.max(edgeMinLengths.getInt(edge), 2));
                    }
                } else {
                    edgeMinLengths.setInt(edge, Math.max(edgeMinLengths.getInt(edge), 2));
                }
            }
            sameCursor.next();
            if (abort) {
                break;
            }
        }
        graph.disposeNodeMap(order);
    }

    /**
     * Removes edges of cycles, cheapest first, until the graph is acyclic and then
     * reinserts every removed edge that does not close a cycle again.
     */
    static void breakCycles(Graph g, DataMap costs) {
        boolean abort = Flags.abort;
        // An acyclic graph is left untouched.
        if (TopologicalSort.isAcyclic(g, new int[g.nodeCount()])) {
            return;
        }
        if (costs == null) {
            // Without costs every edge costs 1, so each cycle cuts all its edges at once.
            costs = DataProviders.constant(new Integer(1));
        }
        // remaining is a budget per edge: each cycle found subtracts its smallest budget from all
        // its edges, and edges that reach 0 are cut. Example: a cycle with costs 3, 1, 2 subtracts
        // 1, leaving 2, 0, 1, so the cost-1 edge is removed and the others carry their reduced
        // budgets into later cycles.
        EdgeSet remaining = Maps.createHashedEdgeMap();
        EdgeCursor edges = g.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            remaining.setInt(edge, costs.getInt(edge));
            edges.next();
            if (abort) {
                break;
            }
        }
        EdgeList removed = new EdgeList();
        search: while (true) {
            EdgeList cycle;
            // findCycleEdges is called anew after every round of cuts; an empty list means the
            // graph has become acyclic.
            int empty = (cycle = GraphAlgorithms2.findCycleEdges(g, true)).isEmpty() ? 1 : 0;
            reduce: while (true) {
                if (empty == 0) {
                    int size = cycle.size();
                    int limit = 1;
                    pick: while (true) {
                        // A one-edge cycle is a self-loop and is removed directly.
                        if (size == limit) {
                            Edge edge = cycle.firstEdge();
                            removed.add(edge);
                            g.removeEdge(edge);
                            if (!abort) {
                                continue search;
                            }
                        }
                        int minCost = Integer.MAX_VALUE;
                        EdgeCursor cycleEdges = cycle.edges();
                        while (true) {
                            if (cycleEdges.ok()) {
                                int cost = remaining.getInt(cycleEdges.edge());
                                size = cost;
                                limit = minCost;
                                if (abort) {
                                    break;
                                }
                                if (size < limit) {
                                    minCost = cost;
                                }
                                cycleEdges.next();
                                if (!abort) {
                                    continue;
                                }
                            }
                            EdgeCursor reduced = cycle.edges();
                            do {
                                if (!reduced.ok()) {
                                    continue search;
                                }
                                Edge edge = reduced.edge();
                                int left = remaining.getInt(edge) - minCost;
                                remaining.setInt(edge, left);
                                if (abort) {
                                    break reduce;
                                }
                                empty = left;
                                if (abort) {
                                    continue reduce;
                                }
                                if (empty == 0) {
                                    removed.add(edge);
                                    g.removeEdge(edge);
                                }
                                reduced.next();
                            } while (!abort);
                            break pick;
                        }
                    }
                }
                // Removed edges are reinserted in descending order of their original cost, and
                // each stays only if the graph remains acyclic. Edges that would close a cycle
                // stay removed from the caller's graph.
                removed.sort(new ValueComparator(costs));
                break;
            }
            EdgeCursor restore = removed.edges();
            while (restore.ok()) {
                Edge edge = restore.edge();
                g.reinsertEdge(edge);
                if (!TopologicalSort.isAcyclic(g, new int[g.nodeCount()])) {
                    g.removeEdge(edge);
                }
                restore.next();
                if (abort) {
                    break;
                }
            }
            return;
        }
    }

    /**
     * Sums costOffset completely before any gadget is made, because addAuxEdgePair reads it:
     * summing and creating in one loop would give earlier gadgets a lighter heavy edge. Then every
     * intra-layer edge, and after them every inter-layer edge, becomes a constraint.
     */
    private void prepareAuxGraph(LayoutGraph layoutGraph) {
        boolean abort = Flags.abort;
        auxNodes = new NodeList();
        // Example: edges of weight 1 and 3, and no order-constraint flags, give costOffset 0 + 10
        // + 1 + 3 = 14.
        costOffset += 10;
        EdgeCursor edges = intraLayerEdges.edges();
        while (true) {
            if (edges.ok()) {
                Edge edge = edges.edge();
                costOffset += edgeWeightOf(edge);
                edges.next();
                if (abort) {
                    break;
                }
                if (!abort) {
                    continue;
                }
            }
            edges = interLayerEdges.edges();
            break;
        }
        while (true) {
            if (edges.ok()) {
                Edge edge = edges.edge();
                costOffset += edgeWeightOf(edge);
                edges.next();
                if (abort) {
                    break;
                }
                if (!abort) {
                    continue;
                }
            }
            edges = intraLayerEdges.edges();
            break;
        }
        while (true) {
            if (edges.ok()) {
                addEdgeConstraint(edges.edge(), layoutGraph);
                edges.next();
                if (abort) {
                    break;
                }
                if (!abort) {
                    continue;
                }
            }
            edges = interLayerEdges.edges();
            break;
        }
        while (edges.ok()) {
            addEdgeConstraint(edges.edge(), layoutGraph);
            edges.next();
            if (abort) {
                break;
            }
        }
    }

    /**
     * Edges inside one group are dropped. When the row ranges of the two nodes overlap, the
     * direction is a preference: a gadget is oriented by the provisional layers of the two
     * representatives, or is a same-layer gadget when they tie. When the ranges are disjoint, the
     * rows already fix the order, and a plain edge with minimum span 2 and the edge weight as cost
     * runs from the node in the upper range.
     */
    private void addEdgeConstraint(Edge edge, LayoutGraph layoutGraph) {
        boolean abort = Flags.abort;
        Node sourceRep = (Node) nodeRepresentative.get(edge.source());
        Node targetRep = (Node) nodeRepresentative.get(edge.target());
        if (sourceRep == targetRep) {
            return;
        }
        IndexRange sourceRange = IndexRange.computeRange(edge.source(), layoutGraph);
        IndexRange targetRange = IndexRange.computeRange(edge.target(), layoutGraph);
        if (sourceRange.getMin() <= targetRange.getMax() && targetRange.getMin() <= sourceRange.getMax()) {
            int sourceLayer = nodeLayer.getInt(sourceRep);
            int targetLayer = nodeLayer.getInt(targetRep);
            if (sourceLayer < targetLayer) {
                addAuxEdgePair(sourceRep, targetRep, edge, false);
                if (!abort) {
                    return;
                }
            }
            if (sourceLayer == targetLayer) {
                addAuxEdgePair(sourceRep, targetRep, edge, true);
                if (!abort) {
                    return;
                }
            }
            addAuxEdgePair(targetRep, sourceRep, edge, false);
            return;
        }
        Edge auxEdge;
        // The source's range lies wholly after the target's, so the edge runs from target to
        // source.
        if (sourceRange.getMin() > targetRange.getMax()) {
            auxEdge = graph.createEdge(targetRep, sourceRep);
            if (abort) {
                auxEdge = graph.createEdge(sourceRep, targetRep);
            }
        } else {
            auxEdge = graph.createEdge(sourceRep, targetRep);
        }
        int weight = edgeWeightOf(edge);
        edgeLengths.setInt(auxEdge, weight);
        edgeMinLengths.setInt(auxEdge, 2);
    }

    /**
     * Weight of an original edge: 1 without a weight provider, otherwise the provided value,
     * raised to 0 when negative.
     */
    private int edgeWeightOf(Edge edge) {
        return edgeWeights == null ? 1 : Math.max(0, edgeWeights.getInt(edge));
    }

    /**
     * Builds the soft ordering gadget under the network simplex objective of cost times span. The
     * heavy edge has span 0. In the normal case the second edge has the edge weight and span 2, so
     * placing second below first costs only the weight, while the reverse forces the helper above
     * first at costOffset per unit. In the same-layer case both edges cost costOffset with span 0,
     * so each rank between first and second costs costOffset.
     */
    private void addAuxEdgePair(Node first, Node second, Edge origin, boolean sameLayer) {
        Node aux = graph.createNode();
        auxNodes.add(aux);
        auxEdgeOrigin.set(aux, origin);
        Edge toFirst = graph.createEdge(aux, first);
        edgeLengths.setInt(toFirst, costOffset);
        edgeMinLengths.setInt(toFirst, 0);
        Edge toSecond = graph.createEdge(aux, second);
        int weight = edgeWeightOf(origin);
        edgeLengths.setInt(toSecond, sameLayer ? costOffset : weight);
        edgeMinLengths.setInt(toSecond, sameLayer ? 0 : 2);
    }

    /**
     * Looks through one LayererWrapper and then one RouterStage for the inner layerer.
     * createCellFromEdges uses the delegate only when that layerer is a ColumnPacker,
     * DefaultLayerer or CompactLayouter, and otherwise a RouterStage around a new DefaultLayerer.
     */
    private boolean isHierarchicLayerer() {
        Object layerer = this.delegate;
        if (layerer instanceof LayererWrapper) {
            layerer = ((LayererWrapper) layerer).getInner();
        }
        if (layerer instanceof RouterStage) {
            layerer = ((RouterStage) layerer).getLayerer();
        }
        return layerer instanceof ColumnPacker || layerer instanceof DefaultLayerer || layerer instanceof CompactLayouter;
    }

    /**
     * Copies each original edge with an incremental end into the auxiliary graph between
     * representatives, breaks cycles, links every component to topNode and lets a layerer fill
     * nodeLayer. Afterwards, reversed edges are turned back and the copied and linking edges still
     * present are removed.
     */
    private void createCellFromEdges(Graph original, DataMap incrementalNodes) {
        boolean abort = Flags.abort;
        nodeLayer = this.graph.createNodeMap();
        interLayerEdges = new EdgeList();
        intraLayerEdges = new EdgeList();
        EdgeList reversed = new EdgeList();
        EdgeList added = new EdgeList();
        GraphEditor hider = new GraphEditor(this.graph);
        // Hiding the edges of topNode and bottomNode keeps pinned groups and the chain ends from
        // shaping the provisional layering; unhideAll below restores them.
        if (topNode != null) {
            hider.hideEdges(topNode.edges());
        }
        if (bottomNode != null) {
            hider.hideEdges(bottomNode.edges());
        }
        NodeMap componentIds = this.graph.createNodeMap();
        // Components are labelled before any copy exists. A copied edge whose representatives lie
        // in different components is listed as inter-layer, otherwise as intra-layer.
        Connectivity.labelComponents(this.graph, componentIds);
        EdgeSet weights = Maps.createHashedEdgeMap();
        // Existing auxiliary edges weigh one more than the number of original edges, while copies
        // weigh 1, so breakCycles cuts copies before structure. Example: with 7 original edges,
        // structure edges weigh 8.
        int defaultWeight = original.edgeCount() + 1;
        EdgeCursor auxEdges = this.graph.edges();
        EdgeSet target;
        while (true) {
            if (auxEdges.ok()) {
                Edge edge = auxEdges.edge();
                target = weights;
                if (abort) {
                    break;
                }
                target.setInt(edge, defaultWeight);
                auxEdges.next();
                if (!abort) {
                    continue;
                }
            }
            target = Maps.createHashedEdgeMap();
            break;
        }
        EdgeSet origEdges = target;
        this.graph.addDataProvider(ORIG_EDGES_KEY, origEdges);
        EdgeCursor originalEdges = original.edges();
        while (true) {
            if (originalEdges.ok()) {
                Edge edge = originalEdges.edge();
                if (abort) {
                    break;
                }
                // incrementalNodes is either the INCREMENTAL_NODES_KEY provider or the map built
                // in apply.
                if (incrementalNodes.getBool(edge.source()) || incrementalNodes.getBool(edge.target())) {
                    Node sourceRep = (Node) nodeRepresentative.get(edge.source());
                    Node targetRep = (Node) nodeRepresentative.get(edge.target());
                    if (sourceRep != targetRep) {
                        int sourceComponent = componentIds.getInt(sourceRep);
                        int targetComponent = componentIds.getInt(targetRep);
                        Edge auxEdge = this.graph.createEdge(sourceRep, targetRep);
                        origEdges.set(auxEdge, edge);
                        weights.setInt(auxEdge, 1);
                        added.add(auxEdge);
                        if (sourceComponent != targetComponent) {
                            interLayerEdges.add(edge);
                            if (abort) {
                                intraLayerEdges.add(edge);
                            }
                        } else {
                            intraLayerEdges.add(edge);
                        }
                    }
                }
                originalEdges.next();
                if (!abort) {
                    continue;
                }
            }
            breakCycles(this.graph, weights);
            break;
        }
        // Each component whose first node is not topNode gets an edge from topNode, so the layerer
        // sees one connected graph starting at topNode.
        NodeList[] components = Connectivity.connectedComponents(this.graph);
        int index = 0;
        while (index < components.length) {
            Node first = components[index].firstNode();
            if (first != topNode) {
                added.add(this.graph.createEdge(topNode, first));
            }
            index++;
            if (abort) {
                break;
            }
        }
        // assignLayers writes each auxiliary node's layer to nodeLayer, lists in reversed the
        // edges it turned around, and returns the value used here as the last layer.
        int maxLayer = new RoutePipeline(isHierarchicLayerer() ? delegate : new RouterStage(new DefaultLayerer())).assignLayers(this.graph, nodeLayer, reversed);
        this.graph.removeDataProvider(ORIG_EDGES_KEY);
        EdgeCursor cursor = reversed.edges();
        while (true) {
            if (cursor.ok()) {
                Edge edge = cursor.edge();
                this.graph.reverseEdge(edge);
                cursor.next();
                if (abort) {
                    break;
                }
                if (!abort) {
                    continue;
                }
            }
            cursor = added.edges();
            break;
        }
        LayoutGraph owner;
        while (true) {
            if (cursor.ok()) {
                Edge edge = cursor.edge();
                owner = this.graph;
                if (abort) {
                    break;
                }
                if (owner.contains(edge)) {
                    this.graph.removeEdge(edge);
                }
                cursor.next();
                if (!abort) {
                    continue;
                }
            }
            hider.unhideAll();
            // topNode lies above layer 0 and bottomNode below the last layer, so addEdgeConstraint
            // orients gadgets toward them by plain comparison.
            if (topNode != null) {
                nodeLayer.setInt(topNode, -1);
            }
            if (bottomNode != null) {
                nodeLayer.setInt(bottomNode, maxLayer + 1);
            }
            owner = this.graph;
            break;
        }
        owner.disposeNodeMap(componentIds);
    }

    /**
     * Ranks each connected component of the auxiliary graph separately with network simplex and
     * copies every representative's rank to the unflagged original nodes of its group.
     * LayerNormalizer then turns those raw ranks into the ranks map, and its return value is
     * returned.
     */
    private int computeRanks(LayoutGraph layoutGraph, NodeMap ranks, NodeMap fixedNodes) {
        boolean abort = Flags.abort;
        NodeMap auxRanks = this.graph.createNodeMap();
        NodeMap result = layoutGraph.createNodeMap();
        NodeMap componentIds = this.graph.createNodeMap();
        int componentCount = Connectivity.labelComponents(this.graph, componentIds);
        PartitionManager hider = new PartitionManager(this.graph, componentIds);
        int current = 0;
        LayoutGraph target;
        while (true) {
            if (current < componentCount) {
                // Only the current component is shown to the simplex; restoreAll at the end brings
                // all partitions back. edgeLengths supplies the cost and edgeMinLengths the
                // minimum span of each edge.
                hider.showPartition(new Integer(current));
                new NetworkSimplex().rankWithConstraints(this.graph, auxRanks, edgeLengths, edgeMinLengths, null, null, false);
                target = this.graph;
                if (abort) {
                    break;
                }
                NodeCursor nodes = target.nodes();
                scan: while (true) {
                    if (nodes.ok()) {
                        Node node = nodes.node();
                        int rank = auxRanks.getInt(node);
                        Object groupValue = nodeGroups.get(node);
                        group: while (true) {
                            NodeList members = (NodeList) groupValue;
                            if (abort) {
                                break scan;
                            }
                            if (members == null) {
                                break;
                            }
                            NodeCursor memberCursor = members.nodes();
                            do {
                                if (!memberCursor.ok()) {
                                    break;
                                }
                                Node member = memberCursor.node();
                                groupValue = fixedNodes;
                                if (abort) {
                                    continue group;
                                }
                                // Flagged nodes get no entry in result.
                                if (groupValue == null || !fixedNodes.getBool(member)) {
                                    result.setInt(member, rank);
                                }
                                memberCursor.next();
                            } while (!abort);
                            break;
                        }
                        nodes.next();
                        if (!abort) {
                            continue;
                        }
                    }
                    current++;
                    break;
                }
                if (!abort) {
                    continue;
                }
            }
            // LayerNormalizer turns the raw simplex ranks in result into the layer numbers stored
            // in ranks.
            current = new LayerNormalizer().normalize(layoutGraph, result, ranks);
            layoutGraph.disposeNodeMap(result);
            this.graph.disposeNodeMap(auxRanks);
            target = this.graph;
            break;
        }
        target.disposeNodeMap(componentIds);
        hider.restoreAll();
        return current;
    }

    /**
     * Makes sure the delegate runs inside a LayererWrapper, wrapping it when needed, and returns
     * the resulting layer count.
     */
    private int layerWithDelegate(LayoutGraph layoutGraph, NodeLayer layers, ElementResolver resolver) {
        if (delegate instanceof LayererWrapper) {
            delegate.apply(layoutGraph, layers, resolver);
            return layers.size();
        }
        new LayererWrapper(delegate).apply(layoutGraph, layers, resolver);
        return layers.size();
    }

    /**
     * Fails with IllegalArgumentException when the auxiliary graph holds a directed cycle.
     */
    protected void checkAcyclic() {
        if (!TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()])) {
            throw new IllegalArgumentException("Circular constraints detected");
        }
    }

    /**
     * A partition grid alone counts as a constraint, whatever its row count.
     */
    private boolean hasConstraints(LayoutGraph layoutGraph) {
        boolean abort = Flags.abort;
        if (PartitionGrid.getPartitionGrid(layoutGraph) != null) {
            return true;
        }
        if (constraintData == null) {
            return false;
        }
        DataMap ids = layoutGraph.getDataProvider(LayouterKeys.NODE_ID_KEY);
        NodeCursor nodes = layoutGraph.nodes();
        while (nodes.ok()) {
            Node node = nodes.node();
            Object id = ids != null && ids.get(node) != null ? ids.get(node) : node;
            if ((Config) constraintData.get(id) != null) {
                return true;
            }
            nodes.next();
            if (abort) {
                break;
            }
        }
        return false;
    }

    /**
     * Reports a directed path in either direction between two auxiliary nodes. Merging two nodes
     * joined by such a path would turn it into a cycle or self-loop, so the same-layer merge skips
     * them.
     */
    private boolean hasPathBetween(Node first, Node second) {
        EdgeList path = GraphAlgorithms.findPath(graph, first, second, true);
        if (path != null && !path.isEmpty()) {
            return true;
        }
        EdgeList backPath = GraphAlgorithms.findPath(graph, second, first, true);
        if (backPath != null && !backPath.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the constraint skeleton: topNode and bottomNode, the chain of row boundaries, edges
     * that hold each node's representative between the boundaries of its rows, and groups pinned
     * to top or bottom. It then adds order-constraint edges made acyclic by priority and last
     * merges representatives for same-layer constraints, so that hasPathBetween checks the
     * finished edge set.
     */
    private void initChainNodes(LayoutGraph layoutGraph) {
        boolean abort = Flags.abort;
        DataMap ids = layoutGraph.getDataProvider(LayouterKeys.NODE_ID_KEY);
        topNode = graph.createNode();
        nodeGroups.set(topNode, new NodeList());
        bottomNode = graph.createNode();
        nodeGroups.set(bottomNode, new NodeList());
        rigidEdges = new ArrayList();
        PartitionGrid grid = PartitionGrid.getPartitionGrid(layoutGraph);
        chainNodes = null;
        int size;
        chain: {
            if (grid != null && grid.getRows().size() > 1) {
                // a chain of nodes separates the partition rows
                size = grid.getRows().size();
                // Example with three rows: the chain top -1-> c1 -2-> c2 -1-> bottom, numbers
                // being minimum spans and all costs 0. Row 0 nodes hang between top and c1, row 1
                // nodes between c1 and c2, row 2 nodes between c2 and bottom.
                chainNodes = new Node[size + 1];
                chainNodes[0] = topNode;
                chainNodes[size] = bottomNode;
                int index = 1;
                while (true) {
                    Edge chainEdge;
                    if (index < size) {
                        chainNodes[index] = graph.createNode();
                        chainEdge = graph.createEdge(chainNodes[index - 1], chainNodes[index]);
                        if (!abort) {
                            Edge innerEdge = chainEdge;
                            if (index == 1) {
                                // The first and last chain edges need span 1 only, since nodes of
                                // the first and last row tie to top and bottom with span 0. Inner
                                // boundaries lie two units apart, so a node of an inner row, one
                                // unit from each, has room between them.
                                edgeMinLengths.setInt(innerEdge, 1);
                                if (abort) {
                                    edgeMinLengths.setInt(innerEdge, 2);
                                }
                            } else {
                                edgeMinLengths.setInt(innerEdge, 2);
                            }
                            edgeLengths.setInt(innerEdge, 0);
                            index++;
                            if (!abort) {
                                continue;
                            }
                            chainEdge = graph.createEdge(chainNodes[size - 1], chainNodes[size]);
                        }
                    } else {
                        chainEdge = graph.createEdge(chainNodes[size - 1], chainNodes[size]);
                    }
                    Edge lastEdge = chainEdge;
                    edgeMinLengths.setInt(lastEdge, 1);
                    edgeLengths.setInt(lastEdge, 0);
                    if (abort) {
                        break;
                    }
                    break chain;
                }
            }
            // Without a grid of several rows, one rigid edge of span 0 and cost 0 joins topNode to
            // bottomNode, and size is 1.
            chainNodes = new Node[2];
            chainNodes[0] = topNode;
            chainNodes[1] = bottomNode;
            Edge chainEdge = graph.createEdge(chainNodes[0], chainNodes[1]);
            rigidEdges.add(chainEdge);
            edgeMinLengths.setInt(chainEdge, 0);
            edgeLengths.setInt(chainEdge, 0);
            size = 1;
        }
        Config sameLayerConstraints = new Config();
        Config orderConstraints = new Config();
        NodeCursor nodes = layoutGraph.nodes();
        while (true) {
            boolean ok = nodes.ok();
            process: while (true) {
                int pending;
                if (ok) {
                    Node node = nodes.node();
                    Node rep = getRepresentative(node);
                    // Used here as row indices: chainNodes[min] is the boundary above the node and
                    // chainNodes[max + 1] the one below.
                    IndexRange range = IndexRange.computeRange(node, layoutGraph);
                    pending = size;
                    if (!abort) {
                        link: {
                            if (pending > 0) {
                                Edge upper = graph.createEdge(chainNodes[range.getMin()], rep);
                                int upperLength;
                                // A range starting in row 0 ties to topNode with span 0, and that
                                // edge is rigid; a range ending in the last row ties to bottomNode
                                // the same way. Other ties need span 1 to keep clear of the
                                // boundary node.
                                if (range.getMin() == 0) {
                                    upperLength = 0;
                                    rigidEdges.add(upper);
                                    if (abort) {
                                        upperLength = 1;
                                    }
                                } else {
                                    upperLength = 1;
                                }
                                edgeMinLengths.setInt(upper, upperLength);
                                edgeLengths.setInt(upper, 0);
                                Edge lower = graph.createEdge(rep, chainNodes[range.getMax() + 1]);
                                int lowerLength;
                                if (range.getMax() == chainNodes.length - 2) {
                                    lowerLength = 0;
                                    rigidEdges.add(lower);
                                    if (abort) {
                                        lowerLength = 1;
                                    }
                                } else {
                                    lowerLength = 1;
                                }
                                edgeMinLengths.setInt(lower, lowerLength);
                                edgeLengths.setInt(lower, 0);
                                if (!abort) {
                                    break link;
                                }
                            }
                            Edge upper = graph.createEdge(topNode, rep);
                            edgeMinLengths.setInt(upper, 0);
                            edgeLengths.setInt(upper, 0);
                            rigidEdges.add(upper);
                            Edge lower = graph.createEdge(rep, bottomNode);
                            edgeMinLengths.setInt(lower, 0);
                            edgeLengths.setInt(lower, 0);
                            rigidEdges.add(lower);
                        }
                        Token first = null;
                        Token last = null;
                        // Constraint tables are keyed as in nodeMapping: by the node's id, or by
                        // the node when it has none.
                        Object id = ids != null && ids.get(node) != null ? ids.get(node) : node;
                        constraints: {
                            if (constraintData != null) {
                                Config list = (Config) constraintData.get(id);
                                if (list != null) {
                                    NodeIterator cursor = list.cursor();
                                    while (cursor.ok()) {
                                        Object value = cursor.current();
                                        ok = value instanceof Token;
                                        if (abort) {
                                            continue process;
                                        }
                                        handled: {
                                            if (ok) {
                                                Token token = (Token) value;
                                                // The Token payload is an id resolved through
                                                // nodeMapping; the row range of that node decides
                                                // whether the rows already imply the constraint.
                                                IndexRange otherRange = IndexRange.computeRange((Node) nodeMapping.get(token.getPayload()), layoutGraph);
                                                bottomCase: {
                                                    topCase: {
                                                        afterCase: {
                                                            // Token kinds: 0 same layer, -1 and 1 order in
                                                            // either direction, 2 pin to top, -2 pin to bottom;
                                                            // any other kind is ignored.
                                                            switch (token.getKind()) {
                                                                case -2:
                                                                    break bottomCase;
                                                                case -1:
                                                                    break;
                                                                case 0:
                                                                    // A same-layer constraint is kept only when the two
                                                                    // row ranges overlap; otherwise no common layer
                                                                    // exists and it is dropped.
                                                                    if (Math.max(range.getMin(), otherRange.getMin())
                                                                            <= Math.min(range.getMax(), otherRange.getMax())) {
                                                                        sameLayerConstraints.add(new PendingConstraint(node, token));
                                                                        if (abort) {
                                                                            break;
                                                                        }
                                                                    }
                                                                    break handled;
                                                                case 1:
                                                                    break afterCase;
                                                                case 2:
                                                                    break topCase;
                                                                default:
                                                                    break handled;
                                                            }
                                                            // Kind -1 is dropped when the other node's rows lie
                                                            // wholly below this node's, as the row chain already
                                                            // puts this node first. A kept order constraint adds
                                                            // its flags to costOffset.
                                                            if (otherRange.getMin() > range.getMax()) {
                                                                break handled;
                                                            }
                                                            orderConstraints.add(new PendingConstraint(node, token));
                                                            costOffset += token.getFlags();
                                                            if (!abort) {
                                                                break handled;
                                                            }
                                                        }
                                                        // Type 1 is skipped when this node's range starts
                                                        // after the other's ends.
                                                        if (range.getMin() > otherRange.getMax()) {
                                                            break handled;
                                                        }
                                                        orderConstraints.add(new PendingConstraint(node, token));
                                                        costOffset += token.getFlags();
                                                        if (!abort) {
                                                            break handled;
                                                        }
                                                    }
                                                    // Pinning to the top applies only to ranges starting
                                                    // in row 0; among several top tokens, the one with
                                                    // the highest index is kept.
                                                    if (range.getMin() != 0) {
                                                        break handled;
                                                    }
                                                    if (first == null) {
                                                        first = token;
                                                        if (!abort) {
                                                            break handled;
                                                        }
                                                    }
                                                    if (first.getIndex() >= token.getIndex()) {
                                                        break handled;
                                                    }
                                                    first = token;
                                                    if (!abort) {
                                                        break handled;
                                                    }
                                                }
                                                // Pinning to the bottom applies only to ranges
                                                // ending in the last row; among several bottom
                                                // tokens, the highest index is kept.
                                                if (range.getMax() == size - 1) {
                                                    if (last == null) {
                                                        last = token;
                                                        if (!abort) {
                                                            break handled;
                                                        }
                                                    }
                                                    if (last.getIndex() < token.getIndex()) {
                                                        last = token;
                                                    }
                                                }
                                            }
                                        }
                                        cursor.next();
                                        if (abort) {
                                            break;
                                        }
                                    }
                                    NodeList members = (NodeList) nodeGroups.get(rep);
                                    placed: {
                                        // With both pins, the higher index wins and a tie goes to
                                        // the bottom. All nodes in the representative's group join
                                        // the chosen end's group, and the representative is
                                        // deleted with its edges. Example: top index 4 and bottom
                                        // index 2 move the group to topNode.
                                        if (first != null && last != null) {
                                            removal: {
                                                assign: {
                                                    if (first.getIndex() > last.getIndex()) {
                                                        NodeList topMembers = (NodeList) nodeGroups.get(topNode);
                                                        if (members == null) {
                                                            break assign;
                                                        }
                                                        NodeCursor memberCursor = members.nodes();
                                                        do {
                                                            if (!memberCursor.ok()) {
                                                                break assign;
                                                            }
                                                            Node member = memberCursor.node();
                                                            topMembers.add(member);
                                                            nodeRepresentative.set(member, topNode);
                                                            memberCursor.next();
                                                            if (abort) {
                                                                break removal;
                                                            }
                                                        } while (!abort);
                                                    }
                                                    NodeList bottomMembers = (NodeList) nodeGroups.get(bottomNode);
                                                    if (members != null) {
                                                        NodeCursor memberCursor = members.nodes();
                                                        do {
                                                            if (!memberCursor.ok()) {
                                                                break;
                                                            }
                                                            Node member = memberCursor.node();
                                                            bottomMembers.add(member);
                                                            nodeRepresentative.set(member, bottomNode);
                                                            memberCursor.next();
                                                            if (abort) {
                                                                break removal;
                                                            }
                                                        } while (!abort);
                                                    }
                                                }
                                                graph.removeNode(rep);
                                            }
                                            if (!abort) {
                                                break placed;
                                            }
                                        }
                                        if (first != null) {
                                            NodeList topMembers = (NodeList) nodeGroups.get(topNode);
                                            topOnly: {
                                                if (members != null) {
                                                    NodeCursor memberCursor = members.nodes();
                                                    do {
                                                        if (!memberCursor.ok()) {
                                                            break;
                                                        }
                                                        Node member = memberCursor.node();
                                                        topMembers.add(member);
                                                        nodeRepresentative.set(member, topNode);
                                                        memberCursor.next();
                                                        if (abort) {
                                                            break topOnly;
                                                        }
                                                    } while (!abort);
                                                }
                                                graph.removeNode(rep);
                                            }
                                            if (!abort) {
                                                break placed;
                                            }
                                        }
                                        if (last != null) {
                                            NodeList bottomMembers = (NodeList) nodeGroups.get(bottomNode);
                                            if (members != null) {
                                                NodeCursor memberCursor = members.nodes();
                                                do {
                                                    if (!memberCursor.ok()) {
                                                        break;
                                                    }
                                                    Node member = memberCursor.node();
                                                    bottomMembers.add(member);
                                                    nodeRepresentative.set(member, bottomNode);
                                                    memberCursor.next();
                                                    if (abort) {
                                                        break constraints;
                                                    }
                                                } while (!abort);
                                            }
                                            graph.removeNode(rep);
                                        }
                                    }
                                }
                            }
                            nodes.next();
                        }
                        if (!abort) {
                            break;
                        }
                        pending = orderConstraints.isEmpty() ? 1 : 0;
                    }
                } else {
                    pending = orderConstraints.isEmpty() ? 1 : 0;
                }
                int sameLayerState;
                order: {
                    if (pending == 0) {
                        // Order constraints become edges between representatives: kind -1 runs
                        // from this node to the other, kind 1 from the other to this one. The
                        // minimum span is twice the token count, the cost equals the flags, and
                        // the priority is the token index.
                        EdgeSet priorities = Maps.createHashedEdgeMap();
                        int maxPriority = 1;
                        NodeIterator cursor = orderConstraints.cursor();
                        while (true) {
                            if (cursor.ok()) {
                                PendingConstraint constraint = (PendingConstraint) cursor.current();
                                Node from = getRepresentative(constraint.node);
                                Node to = getRepresentative((Node) nodeMapping.get(constraint.token.getPayload()));
                                Edge edge = null;
                                if (abort) {
                                    break;
                                }
                                if (from != to && to != null) {
                                    if (constraint.getDirection() == -1) {
                                        edge = graph.createEdge(from, to);
                                    } else if (constraint.getDirection() == 1) {
                                        edge = graph.createEdge(to, from);
                                    }
                                    if (edge != null) {
                                        priorities.setInt(edge, constraint.getPriority());
                                        maxPriority = Math.max(maxPriority, constraint.getPriority());
                                        edgeMinLengths.setInt(edge, constraint.token.getCount() * 2);
                                        edgeLengths.setInt(edge, constraint.token.getFlags());
                                    }
                                }
                                cursor.next();
                                if (!abort) {
                                    continue;
                                }
                            }
                            // maxPriority starts at 1 and is scaled by the edge count plus one.
                            // Example: highest index 5 in a graph of 10 edges gives 55; with no
                            // index above 1 it equals the edge count plus one.
                            maxPriority *= graph.edgeCount() + 1;
                            break;
                        }
                        // edges without a constraint get a priority above all constraints
                        EdgeCursor edges = graph.edges();
                        while (edges.ok()) {
                            Edge edge = edges.edge();
                            sameLayerState = priorities.getInt(edge);
                            if (abort) {
                                break order;
                            }
                            if (sameLayerState == 0) {
                                priorities.setInt(edge, maxPriority);
                            }
                            edges.next();
                            if (abort) {
                                break;
                            }
                        }
                        // Cycles formed by conflicting order constraints are broken with these
                        // priorities as costs; cut edges stay out unless reinsertion keeps the
                        // graph acyclic.
                        breakCycles(graph, priorities);
                    }
                    sameLayerState = sameLayerConstraints.isEmpty() ? 1 : 0;
                }
                if (sameLayerState == 0) {
                    // Same-layer constraints run in descending index, so a higher-index merge
                    // happens first and can block a lower one through hasPathBetween.
                    sameLayerConstraints.sort(new PriorityComparator());
                    NodeIterator cursor = sameLayerConstraints.cursor();
                    merging: do {
                        if (!cursor.ok()) {
                            return;
                        }
                        PendingConstraint constraint = (PendingConstraint) cursor.current();
                        Node kept = getRepresentative(constraint.node);
                        Node merged = getRepresentative((Node) nodeMapping.get(constraint.token.getPayload()));
                        // The merged representative's out- and in-edges are moved onto kept and
                        // its group joins kept's group. Because no path joins the two, this adds
                        // no self-loop or cycle.
                        if (kept != merged && merged != null && !hasPathBetween(kept, merged)) {
                            // merge both representatives so that their nodes share one layer
                            EdgeList moved = new EdgeList(merged.outEdges());
                            EdgeCursor outgoing = moved.edges();
                            while (true) {
                                if (outgoing.ok()) {
                                    Edge edge = outgoing.edge();
                                    graph.changeEdge(edge, kept, edge.target());
                                    outgoing.next();
                                    if (abort) {
                                        break;
                                    }
                                    if (!abort) {
                                        continue;
                                    }
                                }
                                moved = new EdgeList(merged.inEdges());
                                break;
                            }
                            EdgeCursor incoming = moved.edges();
                            while (incoming.ok()) {
                                Edge edge = incoming.edge();
                                graph.changeEdge(edge, edge.source(), kept);
                                incoming.next();
                                if (abort) {
                                    continue merging;
                                }
                                if (abort) {
                                    break;
                                }
                            }
                            NodeList mergedMembers = (NodeList) nodeGroups.get(merged);
                            NodeList keptMembers = (NodeList) nodeGroups.get(kept);
                            moveMembers: {
                                if (mergedMembers != null) {
                                    NodeCursor memberCursor = mergedMembers.nodes();
                                    do {
                                        if (!memberCursor.ok()) {
                                            break;
                                        }
                                        Node member = memberCursor.node();
                                        keptMembers.add(member);
                                        nodeRepresentative.set(member, kept);
                                        memberCursor.next();
                                        if (abort) {
                                            break moveMembers;
                                        }
                                    } while (!abort);
                                }
                                // If a pinned end was merged away, the field follows kept so that
                                // later steps still find that end.
                                if (merged == bottomNode) {
                                    bottomNode = kept;
                                }
                            }
                            if (merged == topNode) {
                                topNode = kept;
                            }
                            graph.removeNode(merged);
                        }
                        cursor.next();
                    } while (!abort);
                }
                return;
            }
        }
    }

    /**
     * Returns the node's auxiliary node, making one with a single-member group on first request; a
     * null node gives null.
     */
    private Node getRepresentative(Node node) {
        if (node == null) {
            return null;
        }
        Node rep = (Node) nodeRepresentative.get(node);
        if (rep == null) {
            rep = graph.createNode();
            nodeRepresentative.set(node, rep);
            NodeList members = new NodeList();
            members.add(node);
            nodeGroups.set(rep, members);
        }
        return rep;
    }

    /**
     * Orders PendingConstraint objects by priority, highest first.
     */
    static final class PriorityComparator implements Comparator {
        public int compare(Object first, Object second) {
            PendingConstraint firstConstraint = (PendingConstraint) first;
            PendingConstraint secondConstraint = (PendingConstraint) second;
            if (firstConstraint.getPriority() > secondConstraint.getPriority()) {
                return -1;
            }
            if (firstConstraint.getPriority() < secondConstraint.getPriority()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Orders keys by their int value in values, largest first; breakCycles uses it to reinsert
     * expensive edges first.
     */
    static final class ValueComparator implements Comparator {
        private DataMap values;

        ValueComparator(DataMap values) {
            this.values = values;
        }

        public int compare(Object first, Object second) {
            int firstValue = values.getInt(first);
            int secondValue = values.getInt(second);
            if (firstValue > secondValue) {
                return -1;
            }
            if (firstValue < secondValue) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * A constraint held until the skeleton exists: the node it belongs to and its Token. Its
     * direction is the token kind, and its priority is the token index.
     */
    static class PendingConstraint {
        Node node;
        Token token;

        PendingConstraint(Node node, Token token) {
            this.node = node;
            this.token = token;
        }

        byte getDirection() {
            return token.getKind();
        }

        int getPriority() {
            return token.getIndex();
        }
    }
}
