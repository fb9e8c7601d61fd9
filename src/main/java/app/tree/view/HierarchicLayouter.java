package app.tree.view;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import app.cursor.ArraySorter2;
import y.util.DataProviders;
import y.util.Maps;
import app.geometry.NodeSize;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.AbstractLayouter;
import app.layout.BendSimplifier;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import layout.grouping.GroupingStage;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;
import app.layout.label.LabelLayouter;
import app.layout.label.LayoutSpacing;
import app.layout.tree.flow.FlowKeys;
import app.layout.tree.orthogonal.OrthogonalLayouter;
import app.tree.model.TreeNodeWrapper;
import app.tree.model.NodeMapper;
import app.tree.model.NodeUtils;
import app.tree.model.TreeBuilder;
import app.tree.model.TreeNodeBase;
import app.layout.tree.view.routing.BendTransfer;
import app.layout.tree.view.routing.EdgeOrdering;
import org.routing.LayoutEngine;
import org.routing.RoutingStage;
import app.layout.tree.view.routing.SpacingPropagator;

/**
 * Hierarchic graph layout algorithm. These methods make up the primary
 * public interface to the Hierarchic graph layout algorithm.
 * All methods that affect how the graph is drawn should be called before
 * the layout is run.
 *
 * @see LayoutGraph
 * @see LayoutSpacing
 * @see LayoutStage
 */
public class HierarchicLayouter extends AbstractLayouter {

    /** Maintains relationships between nodes in the tree structure */
    private NodeMapper nodeInfo = null;

    /** Layering engine */
    private LayoutEngine layering;

    /** Graph currently being laid out */
    private LayoutGraph graph;

    /** Layering procedure options */
    private int layerSpacing;
    private int edgeSpacing = 1;

    /** Algorithmic options */
    private boolean preferStraight = true;
    private boolean useBendSmoothing = true;
    private EdgeList allEdges;
    private NodeList nodeSequence;
    private LayoutSpacing defaultEdgeInfo;
    private boolean balanceLayers = true;
    private boolean orthogonalRouting;
    private boolean enableFlip;
    private boolean preferCompact;

    /**
     * Creates a new HierarchicLayouter instance with a default spacing
     * object and a layer spacing of 25.
     */
    public HierarchicLayouter() {
        setOrientationLayouterEnabled(false);
        setSelfLoopLayouterEnabled(false);
        setLayoutStage(new GroupingStage());
        setStageEnabled(true);
        defaultEdgeInfo = new LayoutSpacing();
        setLayerSpacing(25);
    }

    /**
     * Sets whether the nodes of each layer are packed in a centered row.
     *
     * @param preferCompact false by default.
     */
    public void setPreferCompact(boolean preferCompact) {
        this.preferCompact = preferCompact;
    }

    public boolean getEnableFlip() {
        return enableFlip;
    }

    public void setEnableFlip(boolean enableFlip) {
        this.enableFlip = enableFlip;
    }

    public boolean getBalanceLayers() {
        return this.balanceLayers;
    }

    public void setBalanceLayers(boolean flag) {
        this.balanceLayers = flag;
    }

    public boolean getOrthogonalRouting() {
        return this.orthogonalRouting;
    }

    public void setOrthogonalRouting(boolean flag) {
        this.orthogonalRouting = flag;
    }

    /**
     * Sets the node information and hierarchy structure required by the layout
     * procedure. Passing <code>null</code> will cause the layout procedure to
     * build a tree structure from the graph given to the Layouter.
     *
     * @param nodeInfo node hierarchy to use.
     */
    public void setNodeInfo(NodeMapper nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    /**
     * Specifies the default edge information object to use for determining
     * edge routing and minimum box separation parameters.
     *
     * @param defaultEdgeInfo default spacing associated with this Layouter.
     */
    public void setDefaultEdgeInfo(LayoutSpacing defaultEdgeInfo) {
        this.defaultEdgeInfo = defaultEdgeInfo;
    }

    /**
     * Returns the default edge information object used for determining
     * edge routing and minimum box separation parameters.
     *
     * @return default spacing associated with this Layouter.
     */
    public LayoutSpacing getDefaultEdgeInfo() {
        return defaultEdgeInfo;
    }

    /**
     * Sets the inter-layer spacing to be used in the graph layout.
     *
     * @param layerSpacing spacing between layers.
     */
    public void setLayerSpacing(int layerSpacing) {
        this.layerSpacing = layerSpacing;
    }

    /**
     * Gets the inter-layer spacing used in the graph layout.
     *
     * @return the spacing between layers.
     */
    public int getLayerSpacing() {
        return layerSpacing;
    }

    /**
     * Sets the edge spacing passed to the routing stage.
     *
     * @param edgeSpacing distance between edges.
     */
    public void setEdgeSpacing(int edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }

    /**
     * Gets the edge spacing passed to the routing stage.
     *
     * @return distance between edges.
     */
    public int getEdgeSpacing() {
        return edgeSpacing;
    }

    /**
     * Sets a flag determining whether edges should preferably be drawn
     * straight.
     *
     * @param preferStraight prefer straightened edges, true by default.
     */
    public void setPreferStraight(boolean preferStraight) {
        this.preferStraight = preferStraight;
    }

    /**
     * Returns whether there is a preference to have straight edges in the
     * graph layout.
     *
     * @return prefer straight edges to be drawn in the layout.
     */
    public boolean getPreferStraight() {
        return preferStraight;
    }

    /**
     * Sets a flag determining whether to smooth the bends of merged edges in
     * subgraphs.
     *
     * @param useBendSmoothing true by default.
     */
    public void setUseBendSmoothing(boolean useBendSmoothing) {
        this.useBendSmoothing = useBendSmoothing;
    }

    /**
     * Returns whether to smooth the bends of merged edges in subgraphs.
     *
     * @return use bend smoothing.
     */
    public boolean getUseBendSmoothing() {
        return useBendSmoothing;
    }

    public boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    /**
     * Performs a hierarchic graph layout, placing results in the same
     * <code>LayoutGraph</code> object that is passed in.
     * <br>
     * If a custom node hierarchy is to be used, a <code>NodeMapper</code>
     * instance must first be set using <code>setNodeInfo</code>. A custom
     * default spacing can be provided using <code>setDefaultEdgeInfo</code>.
     *
     * @param gr layout graph to apply Hierarchic layout algorithm to.
     */
    public void doLayoutCore(LayoutGraph gr) {
        int flag = EdgeBender.debugFlag;
        this.graph = gr;
        nodeSequence = new NodeList();
        allEdges = new EdgeList();
        nodeSequence.addAll(new NodeList(graph.nodes()));
        allEdges.addAll(new EdgeList(graph.edges()));
        // The caller's spacing map is kept here because Step 1 replaces it under the same key.
        // Step 16 puts it back, or removes the key when there was none.
        DataMap oldEdgeInfo = graph.getDataMap(LabelLayouter.KEY);

        // Step 1. Copy the spacing of every edge into a local edge map.
        EdgeSet edgeSpacings = Maps.createEdgeSet();
        // This loop must run before the setData call below. getNodeData reads LabelLayouter.KEY,
        // so it still sees the caller's spacings here rather than the new local set.
        for(EdgeCursor ec=graph.edges(); ec.valid(); ec.next()) {
            Edge edge = ec.edge();
            // getNodeData falls back to defaultEdgeInfo, so an edge is skipped only when it has no
            // stored spacing and no default is set. propagateSpacing later changes the stored
            // entries in place through their setters.
            LayoutSpacing info = getNodeData(edge);
            if(info!=null)
                edgeSpacings.set(edge, info.copy());
        }
        graph.setData(LabelLayouter.KEY, edgeSpacings);

        // Step 2. Gather edge labels and sort them by their flags, keyed by
        // the layout edge.
        EdgeSet edgeLists = graph.getEdgeSet();
        DataMap labelMap = graph.getDataMap(LayoutKeys.edgeLabelLayoutKey);
        if(labelMap != null) {
            for(EdgeCursor ec=graph.edges(); ec.valid(); ec.next()) {
                Edge edge = ec.edge();
                LabelBox[] associatedLabels =
                        (LabelBox[]) labelMap.get(edge);
                if (associatedLabels != null) {
                    ArrayList labels = toList(associatedLabels);
                    // Labels are ordered by category. Beside-only labels (0) come first, then any
                    // label flagged above (1), then all others (2). Labels in the same category
                    // compare as equal.
                    ArraySorter2.sort(labels, new EdgeOrderComparator());
                    edgeLists.set(edge, labels);
                }
            }
        }

        // Step 3. Build the tree structure for nodes, if not specified already
        if(nodeInfo==null)
            nodeInfo = TreeBuilder.buildTree(graph);

        // Step 4. Enlarge contained leaf nodes to the minimum size given in
        // the minimum bounds dataset, if it exists.
        DataMap boxPadding = graph.getDataMap(GroupingKeys.minimumBoundsKey);
        if(boxPadding!=null) {
            ContainmentMap containment = new ContainmentMap(graph);
            for(NodeCursor nc=graph.nodes(); nc.valid(); nc.next()) {
                Node node = nc.node();
                // This local shadows the field. The lookup goes through this.nodeInfo.
                TreeNodeBase nodeInfo = this.nodeInfo.lookup(node);
                if(nodeInfo != null && nodeInfo.isLeaf() &&
                        containment.isContained(node)) {
                    NodeSize box = (NodeSize)boxPadding.get(node);
                    NodeSize size = graph.getSize(node);
                    // Nodes are only enlarged, never shrunk. For example, a size of 10x40 with a
                    // minimum of 30x20 becomes 30x40. A node with no minimum entry keeps its size.
                    if (box != null)
                        graph.setSize(node, Math.max(size.width, box.width),
                                Math.max(size.height, box.height));
                }
            }
            containment.release();
        }

        // Step 5. Create the layering engine.
        layering = new LayoutEngine(graph, nodeInfo);

        // Step 6. Add all edges to the layering structure.
        for(EdgeCursor ec = layering.getGraph().edges(); ec.valid(); ec.next())
            layering.addRoutedEdge(ec.edge());

        // Step 7. Insert dummy nodes
        insertDummyNodes(edgeLists, edgeSpacings);

        // Step 8. Remove the ordered edges from their layers.
        EdgeCursor ec = EdgeOrdering.sortedEdges(
                layering.getGraph(), layering.getNodeInfo()).edgeCursor();
        while (ec.valid()) {
            layering.removeEdgeFromLayer(ec.edge());
            ec.next();
        }

        // Runs after dummy insertion so that the split edges already have their label and spacing
        // entries.
        SpacingPropagator.propagate(layering, edgeLists, edgeSpacings);

        // Step 9. Configure the layering procedure with the options specified
        // in this structure.
        OrthogonalLayouter orthogonal = new OrthogonalLayouter();
        orthogonal.setGridSize(layerSpacing);
        orthogonal.setEdgeInfo(defaultEdgeInfo);
        orthogonal.setCompact(preferCompact);
        orthogonal.setFlipped(getEnableFlip());
        orthogonal.setLayering(layering);
        RoutingStage routing = new RoutingStage(layering, allEdges);
        routing.setAlgorithm(edgeSpacing);
        routing.setMergeSubgraphs(useBendSmoothing);
        routing.setPreserveEdges(preferStraight);
        orthogonal.addStage(routing);
        orthogonal.setDebug(false);
        orthogonal.addStage(new EdgeBender(layering, allEdges));
        LayoutStage layout = new LayoutStage();
        layout.setOrthogonalRouting(orthogonalRouting);
        layout.setNodeMap(nodeInfo);
        layout.setEngine(layering);
        orthogonal.addStage(layout);

        LayeringMode mode = new LayeringMode();
        // 1 is used when layers are balanced, 3 otherwise.
        mode.setMode(balanceLayers ? 1 : 3);
        graph.setData(FlowKeys.iterationKey,
                DataProviders.constant(new Integer(5)));
        orthogonal.addStage(mode);

        // Step 10. Tell the layouter whether node and edge labels exist.
        orthogonal.setNodeLabels(graph.getDataMap(
                LayoutKeys.nodeLabelLayoutKey) != null);
        orthogonal.setEdgeLabels(graph.getDataMap(
                LayoutKeys.edgeLabelLayoutKey) != null);

        // Step 11. Run bend transfer in order to set bends to routed edges.
        orthogonal.addStage(new BendTransfer(edgeLists));

        // Step 12. Set the remaining options and execute the layout
        orthogonal.setCrossingReduction(false);
        orthogonal.setEdgeStraightening(true);
        orthogonal.setRandomization(false);
        orthogonal.run(graph);

        // Step 13. Remove the dummy nodes of routed edges.
        clearEdgeBends();

        // Step 14. Perform any post-processing required by layering engines.
        layering.finish();

        // Step 15. Perform bend simplification
        BendSimplifier smoother = new BendSimplifier();
        smoother.doLayout(graph);

        // Step 16. Restore the graph's data and reset the state
        if(oldEdgeInfo!=null) {
            graph.setData(LabelLayouter.KEY, oldEdgeInfo);
            if(flag !=0) {
                graph.removeData(LabelLayouter.KEY);
            }
        } else {
            graph.removeData(LabelLayouter.KEY);
        }

        // All per-run state is dropped so the instance can be reused for another graph.
        nodeInfo = null;
        layering = null;
        this.graph = null;
        allEdges = null;
        nodeSequence = null;
    }


    /**
     * Takes an array of label objects and converts said array into an
     * ArrayList for utility.
     *
     * @param labels label data from edges in the graph.
     * @return the set of labels as an ArrayList.
     * @see LabelBox
     */
    private static ArrayList toList(Object[] labels) {
        int flag = EdgeBender.debugFlag;
        // The list is sized to the array up front. An empty array yields an empty list.
        ArrayList result = new ArrayList(labels.length);
        for(int i=0; i<labels.length; i++) {
            result.add(labels[i]);
            if(flag !=0) {
                break;
            }
        }
        return result;
    }

    /**
     * Removes the dummy node at the end of the first edge of every routed
     * edge.
     */
    void clearEdgeBends() {
        int flag = EdgeBender.debugFlag;
        // Only edges that have a route from the engine are affected. The node removed is the
        // target of the route's first edge, which for a split edge is the dummy node made in
        // insertDummyNodes.
        for(EdgeCursor ec=graph.edges(); ec.valid(); ec.next()) {
            Edge edge = ec.edge();
            EdgeList route = layering.getRoute(edge);
            if (route != null) {
                Edge first = route.firstEdge();
                graph.removeNode(first.target());
            }
        }
    }

    /**
     * Splits edges whose source or target is the common ancestor of both
     * end nodes by inserting a dummy node into the parent of that node.
     */
    private void insertDummyNodes(EdgeSet edgeLists, EdgeSet edgeSpacings) {
        int flag = EdgeBender.debugFlag;
        // Walk backwards, so that replaced edges do not disturb the cursor
        EdgeCursor edges=graph.edges();
        edges.toLast();
        while(edges.valid()) {
            Edge edge = edges.edge();
            // Self-loops are never split.
            if(edge.source()!=edge.target()) {
                TreeNodeWrapper sourceInfo = nodeInfo.lookup(edge.source());
                TreeNodeWrapper targetInfo = nodeInfo.lookup(edge.target());

                TreeNodeWrapper ancestor = (TreeNodeWrapper)NodeUtils.findCommonAncestor(
                        sourceInfo, targetInfo
                );

                // The source contains the target in the hierarchy. The dummy is placed in the
                // source's parent, so it sits beside the source rather than inside it.
                if(ancestor == sourceInfo) {
                    TreeNodeWrapper parent = (TreeNodeWrapper)sourceInfo.getParent();
                    Node node = graph.createNode();
                    // A zero-size node adds no extent of its own to the layout.
                    graph.setSize(node, 0.0, 0.0);
                    parent.addChild(nodeInfo.createChild(parent, node));
                    Edge toDummy = graph.createEdge(edge.source(), node);
                    Edge fromDummy = graph.createEdge(node, edge.target());
                    EdgeList routing = new EdgeList();
                    routing.addLast(toDummy);
                    routing.addLast(fromDummy);
                    // Labels and spacing are copied while the original edge still exists, since
                    // both are read under its key. The original edge is then handed to the engine
                    // as a two-edge route and removed last.
                    partitionEdges(edge, routing, edgeLists, false);
                    propagateSpacing(edge, routing, edgeSpacings);
                    layering.replaceEdge(edge, routing);
                    graph.removeEdge(edge);
                } else if(ancestor == targetInfo) {
                    TreeNodeWrapper parent = (TreeNodeWrapper)targetInfo.getParent();
                    Node node = graph.createNode();
                    graph.setSize(node, 0.0, 0.0);
                    parent.addChild(nodeInfo.createChild(parent, node));
                    Edge toDummy = graph.createEdge(edge.source(), node);
                    Edge fromDummy = graph.createEdge(node, edge.target());
                    EdgeList routing = new EdgeList();
                    routing.addLast(toDummy);
                    routing.addLast(fromDummy);
                    partitionEdges(edge, routing, edgeLists, false);
                    propagateSpacing(edge, routing, edgeSpacings);
                    layering.replaceEdge(edge, routing);
                    graph.removeEdge(edge);
                }
            }
            edges.prev();
            if(flag != 0) {
                break;
            }
        }
    }

    /**
     * Partitions the set of labels in a source edge onto the first and last
     * edges in a given route.
     *
     * @param source edge being copied.
     * @param routing edge list which the labels from source should be copied
     *        onto.
     * @param edgeLabels edge label mapping to be used.
     */
    private void partitionEdges(Edge source, EdgeList routing,
                                EdgeSet edgeLabels, boolean averageEdges) {
        int flag = EdgeBender.debugFlag;
        ArrayList labels = (ArrayList)edgeLabels.get(source);
        // A null or empty label list leaves no label entries for the route's edges.
        if(labels!=null && !labels.isEmpty()) {
            ArrayList sourceEnd = new ArrayList();
            ArrayList targetEnd = new ArrayList();
            for(Iterator it = labels.iterator(); it.hasNext(); ) {
                LabelBox box = (LabelBox)it.next();
                LabelFlags flags = box.flags();
                // Every call shown passes false, so only the else branch is taken.
                if(averageEdges) {
                    if(flags.isCenter() || flags.isAtTarget())
                        targetEnd.add(box);
                    else
                        sourceEnd.add(box);
                } else {
                    // Labels flagged beside or above go to the first edge, near the source. All
                    // others go to the last edge, near the target. Each call replaces the entries
                    // of both end edges.
                    if(flags.isAtSource() || flags.isCenter()) {
                        sourceEnd.add(box);
                        if(flag!=0) {
                            break;
                        }
                    } else {
                        targetEnd.add(box);
                    }
                }
            }
            edgeLabels.set(routing.firstEdge(), sourceEnd);
            edgeLabels.set(routing.lastEdge(), targetEnd);
        }
    }

    /**
     * Returns the spacing stored for the specified edge, or the default
     * spacing if none is stored.
     *
     * @param edge for which to retrieve the spacing.
     * @return spacing corresponding to the specified edge.
     */
    private LayoutSpacing getNodeData(Edge edge) {
        DataMap edgeLabelData = graph.getDataMap(LabelLayouter.KEY);
        // The default object is returned itself, not a copy, so every edge without its own entry
        // gets the same instance.
        if(edgeLabelData!=null && edgeLabelData.get(edge)!=null)
            return (LayoutSpacing)edgeLabelData.get(edge);
        else
            return defaultEdgeInfo;
    }

    /**
     * Copies spacing information from a source edge into a route.
     *
     * @param source edge to be copied.
     * @param routing list of edges routing, to be copied on to.
     * @param edgeSpacings edge spacing information.
     */
    private void propagateSpacing(Edge source, EdgeList routing,
                                  EdgeSet edgeSpacings) {
        int flag = EdgeBender.debugFlag;
        LayoutSpacing spacing = (LayoutSpacing)edgeSpacings.get(source);
        if(spacing!=null) {
            EdgeCursor edges = routing.edgeCursor();
            for(int i=0; edges.valid(); i++, edges.next()) {
                Edge edge = edges.edge();
                LayoutSpacing edgeSpacing = (LayoutSpacing)edgeSpacings.get(
                        edge
                );
                if(edgeSpacing!=null) {
                    // The inter-layer spacing is raised to the larger value on every edge of the
                    // route.
                    edgeSpacing.setInterLayer(Math.max(
                            edgeSpacing.getInterLayer(), spacing.getInterLayer()
                    ));
                    // Horizontal spacing belongs to the source end, so only the first edge takes
                    // it.
                    if(i==0)
                        edgeSpacing.setHorizontal(Math.max(
                                edgeSpacing.getHorizontal(),
                                spacing.getHorizontal()));
                    // Vertical spacing belongs to the target end, so only the last edge takes it.
                    if(i==routing.size()-1) {
                        edgeSpacing.setVertical(Math.max(
                                edgeSpacing.getVertical(),
                                spacing.getVertical()));
                    }
                } else {
                    // New entries keep the inter-layer value but keep horizontal only on the first
                    // edge and vertical only on the last. For example, a source with h=5, v=8 over
                    // two edges gives the first edge h=5, v=0 and the second h=0, v=8.
                    edgeSpacing = spacing.copy();
                    if (i > 0) edgeSpacing.setHorizontal(0.0);
                    if (i < routing.size()-1) edgeSpacing.setVertical(0.0);
                    edgeSpacings.set(edge, edgeSpacing);
                }
                if(flag!=0) {
                    break;
                }
            }
        }
    }

    /**
     * Helper function, prints the out edges of every node to console.
     */
    protected void dumpEdges(EmbeddedGraph ctrl) {
        int flag = EdgeBender.debugFlag;
        for(NodeCursor nc=ctrl.graph().nodes(); nc.valid(); nc.next()) {
            Node node = nc.node();
            System.out.println("\nNode [" + node + "]: ");
            System.out.println("Outedges: ");
            for(EdgeCursor edgeIt=node.outEdges(); edgeIt.valid(); edgeIt.next())
                System.out.println("\t" + edgeIt.edge());
            if(flag !=0) {
                break;
            }
        }
    }

    protected void dumpFaces(EmbeddedGraph in) {
        int flag = EdgeBender.debugFlag;
        System.out.println("\nFaces: \n------");
        for(KeyCursor kc=in.faces(); kc.valid(); kc.next()) {
            System.out.println(kc.currentKey());
            if(flag !=0) {
                break;
            }
        }
    }


    /**
     * Compares two labels based on the category of their flags.
     */
    static class EdgeOrderComparator implements Comparator {

        /** Label categories, in sort order */
        private static final int NORMAL_EDGE = 0;
        private static final int SINGLE_EDGE = 1;
        private static final int MIXED_EDGE = 2;

        /**
         * Compares two <code>LabelBox</code> objects, returning -1 if the
         * first one is sorted before the other, 1 if it is sorted after it,
         * and 0 if both have the same category.
         *
         * @param o1 label one to compare.
         * @param o2 label two to compare.
         * @return integer corresponding to the ordering of label one in
         * relation to label two.
         */
        public int compare(Object o1, Object o2) {
            LabelBox info1 = (LabelBox)o1;
            LabelBox info2 = (LabelBox)o2;

            LabelFlags flags1 = info1.flags();
            LabelFlags flags2 = info2.flags();

            int edge1 = edgeCategory(flags1);
            int edge2 = edgeCategory(flags2);

            if(edge1 < edge2)
                return -1;
            else if(edge1 > edge2)
                return 1;
            else
                return 0;
        }

        /**
         * A label flagged above counts as SINGLE_EDGE even when it is also flagged beside.
         */
        private int edgeCategory(LabelFlags flags) {
            if(flags.isCenter())
                return SINGLE_EDGE;
            else if(flags.isAtSource() || flags.isCenter())
                return NORMAL_EDGE;
            else
                return MIXED_EDGE;
        }

    }

}
