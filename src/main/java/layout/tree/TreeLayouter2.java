/*
 * Lays out a tree graph through one of two paths. The simple path runs a basic tree layouter and
 * simplifies bends. The other path, chosen by needsSpecialLayout, fills three node maps with a
 * placement strategy, a child comparator and an edge-offset placer for each node. It registers
 * these maps as data providers, clears the bends of the spanning edges, and runs a label-aware
 * pass that reads those providers; the maps and providers are disposed afterwards. The
 * node-labeling and edge-labeling setters also reconfigure the label layout stage whenever they
 * are called.
 */
package layout.tree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import graph.algorithms.TreeAlgorithms;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.BendSimplifier;
import app.layout.ChainedLayouter;
import app.layout.LabelBox;
import app.layout.LabelLayouter;
import y.layout.LayoutConditions;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.PartitionOrientation;
import app.layout.PortRotation;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingLayouter;

/**
 * Tree layouter that places child nodes according to a configurable placement policy
 * and optionally takes node and edge labels into account.
 */
public class TreeLayouter2 extends AbstractLayouter
{
    public static final int ROUTING_STRAIGHT = 0;
    
    public static final int ROUTING_ORTHOGONAL = 1;
    
    public static final int ROUTING_POLYLINE = 2;
    
    public static final int ORIENTATION_HORIZONTAL = 0;

    public static final int ORIENTATION_VERTICAL = 1;
    
    /**
     * Compared by exact equality in needsSpecialLayout; any other offset selects the special path
     * when minDistance is 1.
     */
    static final double DEFAULT_NODE_EDGE_OFFSET = 0.3;

    /**
     * Any compaction factor other than this exact value selects the special layout path.
     */
    static final double DEFAULT_COMPACTION_FACTOR = 0.5;

    public static final byte POLICY_LEFT      = 0;
    public static final byte POLICY_RIGHT     = 1;
    public static final byte POLICY_UP        = 2;
    public static final byte POLICY_DOWN      = 3;
    public static final byte POLICY_BALANCED  = 5;
    public static final byte POLICY_ALTERNATE = 4;

    
    /**
     * Only setPolicy writes this field, and it accepts just the six POLICY values, so the field
     * always holds one of them.
     */
    private byte policy = POLICY_BALANCED;
    
    private boolean balanced = true;
    /**
     * Used as the child comparator on the simple path and stored per node on the special path. The
     * first pass clears it for nodes that get a per-node left/right/up/down strategy.
     */
    private Comparator comparator = new NodeValueComparator();
    
    private int routingMode;
    private int minDistance;
    
    private boolean compactLayout = true;
    private double siblingDistance = 20.0d;
    private double levelDistance =  40.0d;
    
    private boolean nodeLabeling;
    private boolean edgeLabeling;
    
    private double nodeEdgeOffset = DEFAULT_NODE_EDGE_OFFSET;
    private double compactionFactor = DEFAULT_COMPACTION_FACTOR;
    
    /**
     * Compared by reference against Matrix.identity, so any other instance, even an equal one,
     * selects the special path.
     */
    private AbstractAligner.Matrix rootAlignment = AbstractAligner.Matrix.identity;

    /**
     * Kept equal to !compactLayout by the constructor and setCompactLayout. It is read only on the
     * simple path, where it resets every edge's bends after layout.
     */
    private boolean directRouting;

    /**
     * Specifies whether the edges of the default placement run straight from parent to child,
     * without bends.
     */
    public void setDirectRouting(final boolean directRouting)
    {
        this.directRouting = directRouting;
    }
    
    /**
     * Creates a new layouter that creates balanced layouts.
     */
    public TreeLayouter2()
    {
        // With the default compactLayout of true, this leaves directRouting false.
        setDirectRouting(!compactLayout);
        
        ChainedLayouter layouter = getLayoutStage();
        // Grouping is switched off only when the configured stage is a GroupingLayouter; any other
        // stage is left as it is.
        if (layouter instanceof GroupingLayouter) {
            ((GroupingLayouter)layouter).setGrouping(false);
        }
        
        // The orientation stage is told not to include labels.
        final PartitionOrientation orientation = new PartitionOrientation();
        orientation.setIncludeLabels(false);
        setOrientationLayouter(orientation);
    }
    
    /**
     * Determines whether the graph represents a tree that can be layouted with this layout algorithm.
     */
    public boolean canLayoutCore(final LayoutGraph graph)
    {
        return EdgeData.isTreeLayoutable(graph, isCompactLayout());
    }
    
    /**
     * Determines whether the balanced placement is used as default placement.
     */
    public boolean isBalanced()
    {
        return balanced;
    }
    
    /**
     * Specifies whether the balanced placement is used as default placement.
     */
    public void setBalanced(final boolean balanced)
    {
        this.balanced = balanced;
    }
    
    /**
     * Retrieves the current placement policy.
     * 
     * @return    one of the policy values.
     * @see #POLICY_LEFT
     * @see #POLICY_RIGHT
     * @see #POLICY_UP
     * @see #POLICY_DOWN
     * @see #POLICY_BALANCED
     */
    public byte getPolicy()
    {
        return policy;
    }
    
    /**
     * Specifies the basic placement policy for child nodes.
     * 
     * @param policy     one of the policy values.
     * @see #POLICY_LEFT
     * @see #POLICY_RIGHT
     * @see #POLICY_UP
     * @see #POLICY_DOWN
     * @see #POLICY_BALANCED
     */
    public void setPolicy(final byte policy)
    {
        // Values outside the six constants throw before the field is written, so a failed call
        // leaves the old policy in place.
        switch (policy) {
            case POLICY_LEFT:
            case POLICY_RIGHT:
            case POLICY_UP:
            case POLICY_DOWN:
            case POLICY_BALANCED:
            case POLICY_ALTERNATE:
                this.policy = policy;
                return;
        }
        
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }
    
    private byte computeDefaultPolicy()
    {
        // Gives POLICY_DOWN (3) when minDistance is 0 and POLICY_RIGHT (1) otherwise. The value is
        // passed to the left/right strategy as its alignment.
        return (getMinDistance() == 0) ? POLICY_DOWN : POLICY_RIGHT;
    }
    
    /**
     * Determines whether compact layouts should be drawn.
     */
    public boolean isCompactLayout()
    {
        return compactLayout;
    }
    
    /**
     * Specifies whether compact layouts should be drawn.
     */
    public void setCompactLayout(final boolean compactLayout)
    {
        this.compactLayout = compactLayout;
        setDirectRouting(!compactLayout);
    }
    
    /**
     * Rejects non-tree graphs before doing any work. The special path returns early, so bend
     * simplification and direct-routing resets happen only after the default placement.
     */
    public void doLayoutCore(final LayoutGraph pGraph)
    {
        if (!canLayoutCore(pGraph)) {
            throw new GraphException("Graph is not a tree");
        }
        
        if (needsSpecialLayout(pGraph)) {
            applyLabelPlacement(pGraph);
            return;
        }
        
        applyDefaultPlacement(pGraph);
        new BendSimplifier().doLayout(pGraph);
        if (directRouting) {
            // Each edge is reset with false as the flag passed to resetEdge.
            for (final EdgeCursor ec = pGraph.edges(); ec.ok(); ec.next()) {
                app.layout.EdgeRouteUtils.resetEdge(pGraph, ec.edge(), false);
            }
        }
    }
    
    private boolean needsSpecialLayout(final LayoutGraph graph)
    {
        // Precedence groups 'minDistance == 1 && offset != default' and 'POLICY_BALANCED &&
        // !balanced' as single terms. Because policy always holds one of the six values, every
        // policy except BALANCED triggers the special path. The simple path is reached only with
        // BALANCED policy, balanced true, identity root alignment, no labeling, the default
        // compaction factor, no compactable grouped tree, and no routing required by
        // LayoutConditions.
        return rootAlignment != AbstractAligner.Matrix.identity ||
    	    nodeLabeling ||
    	    edgeLabeling ||
    	    isCompactableTree(graph) ||
    	    compactionFactor != DEFAULT_COMPACTION_FACTOR ||
    	    minDistance == 1 &&
    	            nodeEdgeOffset != DEFAULT_NODE_EDGE_OFFSET ||
    	    policy == POLICY_DOWN ||
    	    policy == POLICY_RIGHT ||
    	    policy == POLICY_UP ||
    	    policy == POLICY_LEFT ||
    	    policy == POLICY_BALANCED && !balanced ||
    	    policy == POLICY_ALTERNATE ||
    	    LayoutConditions.requiresRouting(graph);
    }
    
    private boolean isCompactableTree(final LayoutGraph pGraph)
    {
        // True only when compact layout is on and the graph has groups but no group subgraph.
        return isCompactLayout()
                && ContainmentMap.hasGroups(pGraph)
                && !ContainmentMap.hasGroupSubgraph(pGraph);
    }
    
    /**
     * Applies the default placement to the graph.
     */
    private void applyDefaultPlacement(final LayoutGraph pGraph)
    {
        // A fresh TreeLayouter is configured from this object's settings on every call. The
        // getMinDistance value goes to setRoutingMode, and getRoutingMode goes to
        // setNodeAlignment.
        final TreeLayouter layouter = new TreeLayouter();
        layouter.setChildComparator(getComparator());
        layouter.setRoutingMode(getMinDistance());
        layouter.setLevelDistance(getLevelDistance());
        layouter.setNodeDistance(getSiblingDistance());
        layouter.setNodeAlignment(getRoutingMode());
        layouter.doLayout(pGraph);
    }

    /**
     * Applies a placement that assigns a strategy, a comparator and an edge offset
     * placer to each node and then runs the label aware layout pass.
     */
    private void applyLabelPlacement(final LayoutGraph graph)
    {
        // The three maps are registered under the EdgeData keys before the label pass runs,
        // because that pass and EdgeOffsetPlacer.applyTo read them through the graph's data
        // providers.
        final NodeMap strategies = graph.createNodeMap();
        graph.setDataProvider(
            EdgeData.STRATEGY_KEY, strategies);
            
        final NodeMap comparators = graph.createNodeMap();
        graph.setDataProvider(
                EdgeData.COMPARATOR_KEY, comparators);
                
        final NodeMap offsetsPlacers = graph.createNodeMap();
        graph.setDataProvider(
                EdgeData.OFFSET_PLACER_KEY, offsetsPlacers);
    
        // The balanced default strategy uses rootAlignment for both of its matrix arguments and
        // copies the distance, offset, compaction and labeling settings.
        final LayoutSettings compactStrategy = 
            new LayoutSettings(rootAlignment, rootAlignment);
        compactStrategy.setLevelDistance(levelDistance);
        compactStrategy.setSiblingDistance(siblingDistance);
        compactStrategy.setMinDistance(minDistance);
        compactStrategy.setNodeEdgeOffset(nodeEdgeOffset);
        compactStrategy.setCompactionFactor(compactionFactor);
        compactStrategy.setLabeling(edgeLabeling || nodeLabeling);
    
        // Used as the default placement when balanced is false. Its width is the level distance,
        // its height is the sibling distance, and its alignment comes from computeDefaultPolicy.
        final PlacementUtils leftRightStrategy = new PlacementUtils();
        leftRightStrategy.setSide((byte) 0);
        leftRightStrategy.setMode((byte) 3);
        leftRightStrategy.setWidth(levelDistance);
        leftRightStrategy.setHeight(siblingDistance);
        leftRightStrategy.setAlignment(computeDefaultPolicy());

        // The constructor values are partly overridden at once. Side, mode and alignment are set
        // again, and width and height both become levelDistance.
        final PlacementUtils rightStrategy = new PlacementUtils(
                (byte) 0, 
                (byte) 2,
                (byte) 1, 20.0d, 80.0d);
        rightStrategy.setSide((byte) 1);
        rightStrategy.setMode((byte) 7);
        rightStrategy.setAlignment((byte) 2);
        rightStrategy.setWidth(levelDistance);
        rightStrategy.setHeight(levelDistance);
    
        final PlacementUtils upStrategy = new PlacementUtils(
                (byte) 0, 
                (byte) 2,
                (byte) 1, 20.0d, 80.0d);
        upStrategy.setSide((byte) 3);
        upStrategy.setMode((byte) 7);
        upStrategy.setAlignment((byte) 2);
        upStrategy.setWidth(levelDistance);
        upStrategy.setHeight(levelDistance);

        // Children go to the left and right, non-alternating, with a horizontal gap of half the
        // level distance. For example, a level distance of 40 gives a gap of 20.
        final LeftRightPlacer leftRightPlacement = new LeftRightPlacer();
        leftRightPlacement.setAlternate(false);
        leftRightPlacement.setHorizontalSpacing(levelDistance * 0.5d);
        leftRightPlacement.setVerticalSpacing(levelDistance);

        // Same settings as the compact strategy, plus the final-pass flag. It is assigned to every
        // node under POLICY_ALTERNATE.
        final LayoutSettings placementStrategy = 
            new LayoutSettings(rootAlignment, rootAlignment);
        placementStrategy.setLevelDistance(levelDistance);
        placementStrategy.setSiblingDistance(siblingDistance);
        placementStrategy.setMinDistance(minDistance);
        placementStrategy.setNodeEdgeOffset(nodeEdgeOffset);
        placementStrategy.setCompactionFactor(compactionFactor);
        placementStrategy.setLabeling(edgeLabeling || nodeLabeling);
        placementStrategy.setFinalPass(true);
        
        // Only the orthogonal (stacked) and polyline (flow) modes get a placer. For
        // ROUTING_STRAIGHT or any other value it stays null, and each node receives null.
        EdgeOffsetPlacer offsetPlacer = null;
        // select edge offset placer based on routing mode
        switch (getRoutingMode()) {
            case ROUTING_ORTHOGONAL:
                offsetPlacer = new EdgeOffsetPlacer(EdgeOffsetPlacer.SIDE_ABOVE, EdgeOffsetPlacer.ARRANGE_STACKED);
                break;
                
            case ROUTING_POLYLINE:
                offsetPlacer = new EdgeOffsetPlacer(EdgeOffsetPlacer.SIDE_ABOVE, EdgeOffsetPlacer.ARRANGE_FLOW);
                break;
        }
        
        final Object defaultPlacement = isBalanced() ? compactStrategy : leftRightStrategy;
        
        // The spanning edges are collected before any map changes; their bends are cleared just
        // before the label pass.
        final EdgeList spanningTree = TreeAlgorithms.spanningEdges(graph);
        final Map parentSideCache = new HashMap();
        
        final byte placementPolicy = getPolicy();
        
        // first pass - assign placement strategies, comparators and offset placers per node
        for (final NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            
            // Under the four directional policies, countOutEdges gives -1 for a node with any
            // non-leaf child and 0 for a leaf. So '> 1' selects only nodes with at least two
            // children that are all leaves.
            if (placementPolicy == POLICY_BALANCED) {
                strategies.set(node, defaultPlacement);
                comparators.set(node, comparator);
                
            } else if (placementPolicy == POLICY_RIGHT
                    || placementPolicy == POLICY_UP
                    || placementPolicy == POLICY_DOWN
                    || placementPolicy == POLICY_LEFT) {
                // only nodes with more than one child, all of them leaves,
                // get a special placement strategy
                if (countOutEdges(node) > 1) {
                    if (placementPolicy == POLICY_RIGHT) {
                        strategies.set(node, rightStrategy);
                    } else if (placementPolicy == POLICY_UP) {
                        strategies.set(node, upStrategy);
                    } else if (placementPolicy == POLICY_DOWN) {
                        // For DOWN, exactly two leaf children still use the up strategy; three or
                        // more use the left/right placer.
                        if (countOutEdges(node) > 2) {
                            strategies.set(node, leftRightPlacement);
                        } else {
                            strategies.set(node, upStrategy);
                        }
                    } else if (placementPolicy == POLICY_LEFT) {
                        // For LEFT, the left/right placer also needs shouldRouteAroundParent to
                        // hold. For example, a node with 3 leaf children whose siblings have at
                        // most 4 leaf children gives 3 > 2.
                        if (countOutEdges(node) > 2
                            && shouldRouteAroundParent(node, parentSideCache)) {
                            strategies.set(node, leftRightPlacement);
                        } else {
                            strategies.set(node, upStrategy);
                        }
                    }
                    
                    // remove comparator for per-node strategy
                    comparators.set(node, null);
                                
                } else {
                    strategies.set(node, defaultPlacement);
                    comparators.set(node, comparator);
                }
                
            } else if (placementPolicy == POLICY_ALTERNATE) {
                strategies.set(node, placementStrategy);
                comparators.set(node, comparator);
                
            } else {
                strategies.set(node, defaultPlacement);
                comparators.set(node, comparator);
            }
            
            // Every node first gets the routing-mode placer. The second pass may overwrite this
            // for children and parents.
            offsetsPlacers.set(node, offsetPlacer);
        }
        
        // The port-offset passes run only for polyline and orthogonal routing. In orthogonal mode
        // autoLabel is false, so parents keep the placer from the first pass.
        if (ROUTING_POLYLINE == routingMode || ROUTING_ORTHOGONAL == routingMode) {
            final EdgeOffsetPlacer portOffsetLeft = new EdgeOffsetPlacer(
                    EdgeOffsetPlacer.SIDE_LEFT, EdgeOffsetPlacer.ARRANGE_STACKED);
            final EdgeOffsetPlacer portOffsetRight = new EdgeOffsetPlacer(
                    EdgeOffsetPlacer.SIDE_RIGHT, EdgeOffsetPlacer.ARRANGE_STACKED);
            final EdgeOffsetPlacer portOffsetAuto = new EdgeOffsetPlacer(
                    EdgeOffsetPlacer.SIDE_AUTO, EdgeOffsetPlacer.ARRANGE_STACKED);
            final EdgeOffsetPlacer portOffsetAbove = new EdgeOffsetPlacer(
                    EdgeOffsetPlacer.SIDE_ABOVE, EdgeOffsetPlacer.ARRANGE_REVERSED);
            final EdgeOffsetPlacer portOffsetSpread = new EdgeOffsetPlacer(
                    EdgeOffsetPlacer.SIDE_ABOVE, EdgeOffsetPlacer.ARRANGE_SPREAD);
                    
            final boolean autoLabel = ROUTING_POLYLINE == routingMode;

            for (final NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
                final Node node = nc.node();
                // only nodes with a parent edge
                if (node.inDegree() > 0) {
                    // Only the first incoming edge is looked at; in a tree it is the parent edge.
                    final Edge e = node.firstInEdge();
                    final Node parent = e.source();

                    // An edge that already carries edge-label boxes keeps its current placer; only
                    // unlabeled edges get the side-specific port offset.
                    final boolean bendedEdge = isEdgeRouted(e, graph);

                    // place the incoming edge depending on the strategy of the parent node
                    final Object nodePlacementStrategy = strategies.get(parent);
                    // Strategies are compared by identity with the local strategy objects, so only
                    // parents assigned in the first pass match. Nodes with the default or
                    // alternate strategy are left unchanged.
                    if (nodePlacementStrategy == upStrategy) {
                        if (!bendedEdge) {
                            offsetsPlacers.set(node, portOffsetLeft);
                        }
                    
                        if (autoLabel) {
                            // The parent's placer is overwritten once per child, always with the
                            // same object, so the result does not depend on visiting order.
                            offsetsPlacers.set(parent, portOffsetAbove);                                    
                        }
                    } else if (nodePlacementStrategy == rightStrategy) {
                        if (!bendedEdge) {
                            offsetsPlacers.set(node, portOffsetRight);
                        }
                    } else if (nodePlacementStrategy == leftRightPlacement) {
                        if (!bendedEdge) {
                            offsetsPlacers.set(node, portOffsetAuto);
                        }
                        if (autoLabel) {
                            offsetsPlacers.set(parent, portOffsetSpread);
                        }
                    }
                }
            }
        }
        
        // clear the bends of the collected edges
        for (final EdgeCursor ec = spanningTree.edges(); ec.ok(); ec.next()) {
            // Bends are cleared with false as the flag passed to resetEdge, so the label pass
            // starts from the spanning edges without their previous bends.
            app.layout.EdgeRouteUtils.resetEdge(graph, ec.edge(), false);
        }
        
        // final layout pass with label handling
        final LabelEdgeRouter labelRouter = new LabelEdgeRouter(this);
        labelRouter.setEdgeLabeling(edgeLabeling);
        labelRouter.setNodeLabeling(nodeLabeling);
        labelRouter.setCompactLayout(isCompactLayout());
        labelRouter.setLayoutStage(getLayoutStage());
        labelRouter.setRoutingEnabled(false);
        labelRouter.route(graph);

        // clean up node maps and data containers
        graph.disposeNodeMap(strategies);
        graph.disposeNodeMap(comparators);
        graph.disposeNodeMap(offsetsPlacers);
        graph.removeDataProvider(EdgeData.STRATEGY_KEY);
        graph.removeDataProvider(EdgeData.COMPARATOR_KEY);
        graph.removeDataProvider(EdgeData.OFFSET_PLACER_KEY);
    }
    
    private boolean isEdgeRouted(final Edge edge, final Graph graph)
    {
        // Returns true only when edge labeling is on, a label layout provider is registered, and
        // this edge has at least one LabelBox. A null or empty array gives false.
        final DataMap labelMap =
            graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
            
        if (isEdgeLabeling() && null != labelMap) {
            final LabelBox[] boxes = (LabelBox[]) labelMap.get(edge);
            return null != boxes && boxes.length > 0;
        } else {
            return false;
        }
    }
    
    /**
     * Determines whether the given node has more children than half of the largest
     * child count found among the children of its parent whose children are all leaves.
     * @param node                 the node.
     * @param parentSideCache    a cache for computed child counts.
     * @return    <code>true</code> for a root node or if the node has more children than that half.
     */
    private boolean shouldRouteAroundParent(final Node node, final Map parentSideCache)
    {
        // A node with several parents gets false, and a root gets true, before any sibling
        // counting.
        if (node.inDegree() > 1) {
            return false;
        }
        
        if (node.inDegree() == 0) {
            return true;
            
        } else {
            final Node parent = node.firstInEdge().source();
            int maxEdges = 0;
            
            // If the parent already has an entry, its stored maximum is reused instead of scanning
            // the siblings again.
            if (parentSideCache.containsKey(parent)) {
                maxEdges = ((Integer) parentSideCache.get(parent)).intValue();
                
            } else {
                for (final NodeCursor nc = parent.successors(); nc.ok(); nc.next()) {
                    final Node child = nc.node();
                    // countOutEdges returns -1 for a sibling with a non-leaf child, so such
                    // siblings never raise the maximum above its start of 0.
                    if (countOutEdges(child) > maxEdges) {
                        maxEdges = child.outDegree();
                    }
                }
                parentSideCache.put(node, new Integer(maxEdges));
            }
            
            final int threshold = node.outDegree();
            // Integer division rounds the half down. For example, with a maximum of 5 the
            // threshold is 2, so 3 children give true and 2 give false.
            return threshold > maxEdges / 2;
        } 
    }
    
    /**
     * Returns the number of children of the node, or -1 if one of them has children itself.
     */
    private int countOutEdges(final Node node)
    {
        // A leaf returns 0. Two leaf children return 2. As soon as one child has its own out-edges
        // the result is -1 and counting stops.
        int edges = 0;
        for (final NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
            edges += 1;
            if (nc.node().outDegree() > 0) {
                edges = -1;
                break;
            }
        }
        
        return edges;
    }

    public void setComparator(final Comparator comparator)
    {
        this.comparator = comparator;
    }

    public Comparator getComparator()
    {
        return comparator;
    }

    public void setRoutingMode(final int routingMode)
    {
        this.routingMode = routingMode;
    }

    public int getRoutingMode()
    {
        return routingMode;
    }

    public void setMinDistance(final int minDistance)
    {
        this.minDistance = minDistance;
    }

    public int getMinDistance()
    {
        return minDistance;
    }

    public void setSiblingDistance(final double siblingDistance)
    {
        this.siblingDistance = siblingDistance;
    }

    public double getSiblingDistance()
    {
        return siblingDistance;
    }

    public void setLevelDistance(final double levelDistance)
    {
        this.levelDistance = levelDistance;
    }

    public double getLevelDistance()
    {
        return levelDistance;
    }

    public boolean isNodeLabeling()
    {
        return nodeLabeling;
    }

    public void setNodeLabeling(final boolean nodeLabeling)
    {
        // Each change rebuilds the label layouter from both current flags, so the order in which
        // the two setters are called does not matter.
        this.nodeLabeling = nodeLabeling;
        updateLabelLayouter();
    }

    public boolean isEdgeLabeling()
    {
        return edgeLabeling;
    }

    public void setEdgeLabeling(final boolean edgeLabeling)
    {
        this.edgeLabeling = edgeLabeling;
        updateLabelLayouter();
    }

    /**
     * Registers and configures a label layout translator if node or edge labeling is enabled,
     * otherwise disables the label layouter.
     */
    private void updateLabelLayouter()
    {
        // A new LabelLayouter is installed and then read back through getLabelLayouter; the flags
        // are set only if the stage returned is a LabelLayouter.
        if (edgeLabeling || nodeLabeling) {
            setLabelLayouter(new LabelLayouter());
            final ChainedLayouter layouter = getLabelLayouter();
            if (layouter instanceof LabelLayouter) {
                ((LabelLayouter) layouter).setLabelEdges(edgeLabeling);
                ((LabelLayouter) layouter).setPlaceEdgeLabels(edgeLabeling);
                ((LabelLayouter) layouter).setLabelNodes(nodeLabeling);
                setLabelingEnabled(true);
                return;
            }
            // Reached when the stage read back is not a LabelLayouter; labeling is left as it was
            // before this call.
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        setLabelingEnabled(false);
    }

    public double getNodeEdgeOffset()
    {
        return nodeEdgeOffset;
    }

    public void setNodeEdgeOffset(final double nodeEdgeOffset)
    {
        this.nodeEdgeOffset = nodeEdgeOffset;
    }

    public double getCompactionFactor()
    {
        return compactionFactor;
    }

    public void setCompactionFactor(final double compactionFactor)
    {
        this.compactionFactor = compactionFactor;
    }

    public void setRootAlignment(final AbstractAligner.Matrix rootAlignment)
    {
        this.rootAlignment = rootAlignment;
    }

    public AbstractAligner.Matrix getRootAlignment()
    {
        return rootAlignment;
    }

    /**
     * Sets the port offsets of a node's edges. The side setting decides the target offset of the
     * incoming edge, and the arrangement decides how source offsets are spread over the outgoing
     * edges.
     */
    private static class EdgeOffsetPlacer
            implements LayoutStage
    {
        static final byte SIDE_ABOVE = 0;
        static final byte SIDE_RIGHT = 1;
        static final byte SIDE_LEFT = 2;
        static final byte SIDE_AUTO = 3;
        
        static final byte ARRANGE_STACKED = 0;
        static final byte ARRANGE_FLOW = 1;
        static final byte ARRANGE_REVERSED = 2;
        static final byte ARRANGE_SPREAD = 3;
        
        private final byte side;
        private final byte arrangement;
        
        EdgeOffsetPlacer(final byte side, final byte arrangement)
        {
            this.side = side;
            this.arrangement = arrangement;
        }
        
        public void applyTo(final LayoutGraph graph, final Node node)
        {
            // The node's strategy is read from the registered provider. Only an AbstractAligner
            // supplies a matrix; any other strategy, or none, uses the identity. The inverse
            // matrix is passed to PortOffsets with the node's layout.
            final DataMap strategies = graph.getDataProvider(
                    EdgeData.STRATEGY_KEY);
                    
            final LayoutStrategy strategy = (LayoutStrategy) strategies.get(node);
            AbstractAligner.Matrix transformation = AbstractAligner.Matrix.identity;
            if (strategy instanceof AbstractAligner) {
                transformation = ((AbstractAligner) strategy).getMatrix();
            }
                    
            final PortOffsets ports = new PortOffsets(
                transformation.getInverse(), 
                graph.getNodeLayout(node));

            if (node.inDegree() > 0) {
                placeIncomingEdges(node, graph, ports);
            }
            
            if (node.outDegree() > 0) {
                placeOutgoingEdges(node, graph, ports);
            }
        }
        
        protected void placeIncomingEdges(
                final Node node,
                final LayoutGraph graph,
                final PortOffsets ports)
        {
            final Edge e = node.firstInEdge();
            
            int side = this.side;
            // For SIDE_AUTO the side alternates by position among the parent's out-edges. The
            // first child goes right, the second left, the third right, and so on.
            if (SIDE_AUTO == side) {
                final Node parent = e.source();

                // alternate between right and left side by the position of the
                // edge among the outgoing edges of the parent
                boolean direction = true;
                for (final EdgeCursor ec = parent.outEdges(); ec.ok(); ec.next()) {
                    final Edge sibling = ec.edge();
                    if (sibling.target() == node) {
                        break;
                    } else {
                        direction = !direction;
                    }
                }
                
                side = direction ? SIDE_RIGHT : SIDE_LEFT;
            }
            
            // side is an int copy, so the switch works on the resolved side. An unknown value
            // falls into the SIDE_ABOVE branch through default.
            switch (side) {
                default:
                case SIDE_ABOVE:
                    // Above places the port at (0, -0.5 x right extent). Right and left place it
                    // at plus or minus 0.5 x left extent, with y 0.
                    graph.setTargetOffset(e, new Point2(0.0d, -0.5d * ports.getRightExtent()));
                    break;
                    
                case SIDE_RIGHT: {
                    graph.setTargetOffset(e, new Point2(0.5d * ports.getLeftExtent(), 0.0d));
                    break;
                }
                    
                case SIDE_LEFT: 
                    graph.setTargetOffset(e, new Point2(-0.5d * ports.getLeftExtent(), 0.0d));
                    break;
            }
        }
        
        protected void placeOutgoingEdges(final Node node, final LayoutGraph graph,
                final PortOffsets ports)
        {
            if (ARRANGE_STACKED == this.arrangement) {
                // simply place all edges at the center
                final Point2 p = new Point2(0.0d, 0.5d * ports.getRightExtent());
                for (final EdgeCursor oc = node.outEdges(); oc.ok(); oc.next()) {
                    graph.setSourceOffset(oc.edge(), p);
                }
                return;
            }
            
            // place edges alternately from the left and the right end towards the middle
            if (ARRANGE_SPREAD == this.arrangement) {
                // Edges are placed alternately from the left and right ends toward the middle. For
                // example, with a left extent of 40 and 3 children the step is 10, so x is -10,
                // then 10, then 0.
                final int childCount = node.outDegree();
                final double leftExtent = ports.getLeftExtent();
                final double left = -0.5d * leftExtent;
                final double right = 0.5d * leftExtent;
                final double align = leftExtent / (childCount + 1);
                final double yOffs = 0.5d * ports.getRightExtent();

                int index = 0;
                for (final EdgeCursor oc = node.outEdges(); oc.ok(); oc.next()) {
                    if (index % 2 == 0) {
                        final int temp = index / 2 + 1;
                        graph.setSourceOffset(oc.edge(), new Point2(left + temp * align, yOffs));
                    } else {
                        final int temp = (index + 1) / 2;
                        graph.setSourceOffset(oc.edge(), new Point2(right - temp * align, yOffs));
                    }
                    
                    index++;
                }
                    
            // spread edges evenly from left to right, reversed for ARRANGE_REVERSED
            } else {
                // Edges are spread evenly. With a left extent of 40 and 3 children, x is -10, 0
                // and 10. Reversed negates the start and the step, which gives 10, 0 and -10.
                final int childCount = node.outDegree();
                final double leftExtent = ports.getLeftExtent();
                double left = -0.5d * leftExtent;
                double align = leftExtent / (childCount + 1);

                if (ARRANGE_REVERSED == this.arrangement) {
                    left *= -1d;
                    align *= -1d;
                }

                final double yOffs = 0.5d * ports.getRightExtent();
                int index = 1;
                for (final EdgeCursor oc = node.outEdges(); oc.ok(); oc.next(), index++) {
                    graph.setSourceOffset(oc.edge(), new Point2(left + index * align, yOffs));
                }

            }
        }
    }

    /**
     * Edge data pass that places edge labels when edge labeling is enabled.
     */
    private static class LabelEdgeRouter extends EdgeData
    {
        /**
         * Gap passed to the edge label placer; the constructor sets it to 2.0, and nothing else in
         * this class changes it.
         */
        private double gap;
        private final TreeLayouter2 owner;
        private final PortRotation labelBounds = new PortRotation();
        
        private LabelEdgeRouter(final TreeLayouter2 owner)
        {
            this.owner = owner;
            this.gap = 2.0;
        }
        
        protected EdgeDataInfo createInfo(final Node node)
        {
            final EdgeDataInfo info = super.createInfo(node);

            // Edge labels are placed with side 0, the gap and the shared PortRotation, only while
            // the owner has edge labeling on.
            if (owner.edgeLabeling) {
                new EdgeLabelPlacer(node, labelMap).placeLabels(info, (byte) 0, gap, getLabelBounds());
            }
            
            return info;
        }
        
        protected EdgeDataInfo createUnlabeledInfo(final Node node)
        {
            // Edge labeling is switched off in the superclass for the duration of the call, so the
            // unlabeled info ignores labels, and then switched back on.
            if (owner.edgeLabeling) {
                // disable edge labeling temporarily
                super.setEdgeLabeling(false);
                final EdgeDataInfo info = super.createUnlabeledInfo(node);
                super.setEdgeLabeling(true);

                return info;
            }
            return super.createUnlabeledInfo(node); 
        }

        /** The rotation the edge label placer turns labels with. */
        private PortRotation getLabelBounds()
        {
            return labelBounds;
        }
    }
}
