package y.c.c;

import app.layout.EdgeRouteUtils;
import app.layout.LabelLayouter;
import app.layout.PartitionOrientation;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import flow.mincost.c;
import flow.mincost.d;
import app.layout.flow.IncrementalRouter;
import app.layout.flow.GridCompactor;
import y.c.c.e.EdgeGroupReader;
import orthogonal.general.RoutingStep;
import orthogonal.general.OrthogonalCore;
import layout.grouping.GroupingLayouter;
import app.layout.BendSimplifier;
import app.layout.SelfLoopLayouter;
import graph.cursor.CellPlacer;
import graph.cursor.IncrementalCellPlacer;
import graph.cursor.PlacementStep;
import layout.tree.TreeComponentLayouter;
import layout.tree.TreeLayouter;
import app.layout.ChainedLayouter;
import app.layout.LayoutKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.NodeMap;
import y.graph.EdgeSet;
import y.graph.EdgeCursor;

/**
 * Orthogonal layout algorithm with options for bend minimization, grid size,
 * incremental mode and label layout.
 */
public class OrthogonalLayoutEngine extends AbstractLayouter {

    /**
     * Data provider key for the incremental node values, read in incremental mode.
     *
     * @see #isIncrementalMode()
     */
    private static final Object
            INCREMENTAL_NODES_DPKEY = "y.layout.orthogonal.OrthogonalLayouter.INCREMENTAL_NODES_DPKEY";
    /**
     * Data provider key for the incremental edge values, read in incremental mode.
     *
     * @see #isIncrementalMode()
     */
    private static final Object
            INCREMENTAL_EDGES_DPKEY = "y.layout.orthogonal.OrthogonalLayouter.INCREMENTAL_EDGES_DPKEY";

    /**
     * Data provider key for edge layout descriptors.
     */
    public static final Object
            EDGE_LAYOUT_DESCRIPTOR_KEY = "y.layout.orthogonal.OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";

    /**
     * Layout style values accepted by {@link #setLayoutStyle(int)}.
     */
    public static final byte NORMAL_STYLE = 0;

    public static final byte jX = 1;

    public static final byte jU = 2;

    public static final byte j4 = 3;

    public static final byte NORMAL_TREE_STYLE = 4;

    public static final byte kc = 5;

    public static final byte j2 = 6;

    /** Layout style. */
    private int layoutStyle = NORMAL_STYLE;

    /** Grid size. */
    private int gridSize = 25;

    private boolean alignEdges = true;

    private boolean compactEdges = true;
    private boolean rotateEdges = true;

    private boolean incrementalMode = false;

    private boolean bendMinimizing = false;

    private boolean compactLayout;

    /**
     * Node model values accepted by {@link #setNodeModel(int)}.
     */
    public final static int j3 = 0;
    public final static int j5 = 1;
    /**
     * Property for the used node model.
     */
    private int nodeModel = j3;

    private boolean useEdgeGroups;

    private boolean placeNodesOnGrid;

    private boolean labelLayoutEnabled = false;

    private boolean labelLayoutRequired = false;


    private ChainedLayouter labelLayouter = new LabelLayouter();
    private d_2 spacing;

    /**
     * Returns the node model.
     */
    public int getNodeModel() {
        return nodeModel;
    }

    /**
     * Creates a layouter with default settings.
     */
    public OrthogonalLayoutEngine() {
        // The base-class stages are reset here, before any setter on this instance runs.
        setOrientationLayouterEnabled(false);
        setComponentLayouterEnabled(false);
        if (getLayoutStage() instanceof GroupingLayouter) {
            ((GroupingLayouter) getLayoutStage()).setGrouping(false);
        }
        PartitionOrientation por = new PartitionOrientation();
        por.setIncludeLabels(false);
        setOrientationLayouter(por);
    }

    /**
     * Sets the rotate edges property.
     *
     * @param rotateEdges flag
     */
    public void setRotateEdges(boolean rotateEdges) {
        this.rotateEdges = rotateEdges;
    }

    /**
     * Returns the rotate edges property.
     *
     * @return the rotate edges property
     */
    public boolean isRotateEdges() {
        return rotateEdges;
    }

    /**
     * Returns the compact layout flag.
     */
    public boolean isCompactLayout() {
        return compactLayout;
    }

    /**
     * Sets the compact layout flag.
     */
    public void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
    }

    /**
     * Sets whether label layout is required.
     *
     * @param labelLayoutRequired whether labeling is essential
     */
    public void setLabelLayoutRequired(boolean labelLayoutRequired) {
        this.labelLayoutRequired = labelLayoutRequired;
        // The current enabled flag is re-applied here, so marking labels as required installs
        // label layout even when it is disabled.
        setLabelLayoutEnabled(labelLayoutEnabled);
    }

    public boolean isLabelLayoutRequired() {
        // This throws only when labeling is required and the registered translator is not a LabelLayouter.
        ChainedLayouter cf = getLabelLayouter();
        if (cf instanceof LabelLayouter) {
            return ((LabelLayouter) cf).getPlaceEdgeLabels();
        } else if (labelLayoutRequired) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }

    /**
     * Sets whether label layout is enabled.
     * @param labelLayoutEnabled whether label layout is enabled
     * @see #setLabelLayoutRequired(boolean)
     */
    public void setLabelLayoutEnabled(boolean labelLayoutEnabled) {
        this.labelLayoutEnabled = labelLayoutEnabled;
        // The label stage is installed when either flag is set. The translator gets the enabled
        // flag for edge and node labels and the required flag for placing edge labels.
        if (this.labelLayoutEnabled || labelLayoutRequired) {
            label:
            {
                {
                    setLabelLayouter(labelLayouter);
                    ChainedLayouter cf = getLabelLayouter();
                    if (cf instanceof LabelLayouter) {
                        ((LabelLayouter) cf).setLabelEdges(this.labelLayoutEnabled);
                        ((LabelLayouter) cf).setLabelNodes(this.labelLayoutEnabled);
                        ((LabelLayouter) cf).setPlaceEdgeLabels(labelLayoutRequired);
                    }
                    setLabelingEnabled(true);
                    if (d_2.if_ != 0)
                        break label;

                }
                return;
            }
        }
        // This is reached when both label flags are false.
        setLabelingEnabled(false);
    }

    public boolean isLabelLayoutEnabled() {
        // The result is true only when edge and node labels are both handled, and it throws when
        // labels are enabled without a LabelLayouter.
        ChainedLayouter cf = getLabelLayouter();
        if (cf instanceof LabelLayouter) {
            return ((LabelLayouter) cf).getLabelEdges() && ((LabelLayouter) cf).getLabelNodes();
        } else if (labelLayoutEnabled) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }

    protected d_2 createSpacing() {
        return new d_2();
    }

    public d_2 getSpacing() {
        // The spacing is created lazily through createSpacing(), so subclasses can supply their own. After
        // that the same instance is returned, and setSpacing rejects null.
        if (spacing == null) {
            spacing = createSpacing();
        }
        return spacing;
    }

    public void setSpacing(d_2 spacing) {
        if (spacing == null) throw new NullPointerException();
        this.spacing = spacing;
    }

    public void setNodeModel(int nodeModel) {
        // Values 0 to 6 are accepted, but only j3 and j5 change the style. j3 forces NORMAL_STYLE and j5
        // forces jX. A later setLayoutStyle() call overrides this.
        if (nodeModel < 0 || nodeModel > 6) {
            throw new IllegalArgumentException("Illegal value for node model: " + nodeModel);
        }
        if (nodeModel == j3) {
            this.setLayoutStyle(NORMAL_STYLE);
            if (d_2.if_ == 0) {
                this.nodeModel = nodeModel;
                return;
            }
        }
        if (nodeModel == j5) {
            this.setLayoutStyle(jX);
        }

        this.nodeModel = nodeModel;
    }

    public void setGridSize(int gridSize) {
        // The grid size must be at least 1, and the default is 25.
        if (gridSize < 1) {
            throw new IllegalArgumentException("Illegal value for grid size: " + gridSize);
        }
        this.gridSize = gridSize;
    }

    public int getGridSize() {
        return gridSize;
    }

    public void setCompactEdges(boolean compactEdges) {
        this.compactEdges = compactEdges;
    }

    public boolean isCompactEdges() {
        return compactEdges;
    }

    public boolean isPlaceNodesOnGrid() {
        return placeNodesOnGrid;
    }

    public void setPlaceNodesOnGrid(boolean placeNodesOnGrid) {
        this.placeNodesOnGrid = placeNodesOnGrid;
    }


    public void setLayoutStyle(int layoutStyle) {
        // The seven style constants cover exactly 0 to 6.
        if (layoutStyle < 0 || layoutStyle > 6) {
            throw new IllegalArgumentException("Illegal value for layout style: " + layoutStyle);
        }
        this.layoutStyle = layoutStyle;
    }

    public int getLayoutStyle() {
        return layoutStyle;
    }

    /**
     * Sets the align edges flag.
     */
    public void setAlignEdges(boolean alignEdges) {
        this.alignEdges = alignEdges;
    }

    /**
     * Returns the align edges flag.
     */
    public boolean isAlignEdges() {
        return alignEdges;
    }

    public boolean isIncrementalMode() {
        return incrementalMode;
    }

    public void setIncrementalMode(boolean incrementalMode) {
        this.incrementalMode = incrementalMode;
    }

    /**
     * Sets the edge-groups property.
     */
    public void setUseEdgeGroups(boolean useEdgeGroups) {
        this.useEdgeGroups = useEdgeGroups;
    }

    /**
     * Sets the bend minimizing property.
     *
     * @param bendMinimizing property.
     */
    public void setBendMinimizing(boolean bendMinimizing) {
        this.bendMinimizing = bendMinimizing;
    }

    /**
     * Returns the bend minimizing property.
     * @return the bend minimizing property.
     */
    public boolean isBendMinimizing() {
        return bendMinimizing;
    }

    /**
     * Has no effect.
     */
    public void az(boolean value) {
    }

    /**
     * Always returns false.
     */
    public boolean eh() {
        return false;
    }

    public boolean canLayoutCore(LayoutGraph graph) {
        // Every graph is accepted.
        return true;
    }

    public void doLayoutCore(LayoutGraph graph) {
        PlacementStep placer;


        OrthogonalCore stager = new OrthogonalCore();
        stager.setGridSize(gridSize);
        stager.setCompactLayout(isCompactLayout());
        stager.setSpacing(getSpacing());

        EdgeSet incrementalEdges = null;
        NodeMap incrementalNodes = null;
        y.c.c.f.CompactionStep compaction = null;
        y.c.c.f.PostCompactionStep portStep = null;

        // The style is read from the field here and through getLayoutStyle() further down, so both give the
        // same value.
        boolean full = layoutStyle == NORMAL_STYLE || layoutStyle == NORMAL_TREE_STYLE || layoutStyle == jX;
        if (full) {
            stager.add(new y.c.c.d.ParallelEdgeSorter());
        }
        if (layoutStyle == NORMAL_TREE_STYLE) {

            OriginTreeLayouter oa = new OriginTreeLayouter();
            oa.setRoutingMode(TreeLayouter.MODE_COMPACT);
            // The spacings never drop below their floors. A grid size of 25 gives 25, 25 and 25,
            // and a grid size of 5 gives 10, 10 and 20.
            oa.setNodeDistance(Math.max(gridSize, 10));
            oa.setLevelDistance(Math.max(gridSize, 20));
            TreeComponentLayouter tree = new TreeComponentLayouter(oa);
            tree.setCompactMode(!isIncrementalMode());
            stager.setTreeLayouter(tree);
            stager.setTreeEnabled(true);
            if (d_2.if_ != 0) {
                Config.do_ = !Config.do_;
                stager.setTreeEnabled(false);
            }
        } else {
            stager.setTreeEnabled(false);
        }
        // The two maps are created by the graph and filled from the data providers before any
        // stage reads them. They are disposed only after stager.doLayout(graph) has run, because the
        // placer and the incremental router hold them for the whole layout.
        if (incrementalMode) {
            incrementalEdges = graph.createEdgeMap();
            incrementalNodes = graph.createNodeMap();

            copyIncrementalMarks(graph, incrementalNodes, incrementalEdges);
            IncrementalCellPlacer solver;
            placer = solver = new IncrementalCellPlacer();
            solver.setIncrementalEdges(incrementalEdges);
            solver.setIncrementalNodes(incrementalNodes);
            if (full) {
                solver.setByRank(true);
                if (d_2.if_ != 0) {
                    solver.setByRank(false);
                }
            } else {
                solver.setByRank(false);
            }
        } else {
            CellPlacer stg;
            placer = stg = new CellPlacer();
            stg.setPasses(-1);
            // The bend minimizing flag is passed directly to setBendMinimizing and inverted to setSpread.
            stg.setSpread(!bendMinimizing);
            stg.setRotate(rotateEdges);
            stg.setCompactEdges(compactEdges);
            stg.setBendMinimizing(this.bendMinimizing);
        }

        RoutingStep router;
        if (full) {
            if (incrementalMode) {
                IncrementalRouter solver;
                router = solver = new IncrementalRouter();
                solver.setIncrementalEdges(incrementalEdges);
            } else {
                y.c.c.d.CoreChannelRouter layouter;
                router = layouter = new y.c.c.d.CoreChannelRouter();
                layouter.setNodesOnGrid(isPlaceNodesOnGrid());
            }
        } else {
            d layouter;
            router = layouter = new d();
            layouter.setNodesOnGrid(isPlaceNodesOnGrid());
        }
        if (full) {
            GridCompactor layouter;
            compaction = layouter = new GridCompactor();
            layouter.setEdgeGroups(false);

            // This provider is registered only for the full styles and is removed under the same
            // key after the layout. Keep those two steps paired.
            graph.addDataProvider(GridCompactor.MIN_TRACK_DISTANCE_DPKEY, y.util.DataProviders.constant(new Integer(5)));
            switch (layoutStyle) {
                case jX:
                    layouter.setChannelMode((short) 1);
                    break;
                case NORMAL_TREE_STYLE:
                case NORMAL_STYLE:
                    layouter.setChannelMode((short) 0);
                    if (d_2.if_ != 0) {
                        layouter.setChannelMode((short) 1);
                    }
            }
            if (useEdgeGroups) {
                layouter.setChannelMode((short) 3);
                layouter.setGroupReader(new EdgeGroupReader());
                layouter.setEdgeGroups(true);
            }
            layouter.setMinChannelWidth((short) 0);

            if (alignEdges) {
                layouter.setAlignment(GridCompactor.ALIGNED);
                if (d_2.if_ != 0) {
                    layouter.setAlignment(3);
                }
            } else {
                layouter.setAlignment(3);
            }

        } else if (getLayoutStyle() == jU || getLayoutStyle() == j4) {
            y.c.c.c.b layouter;
            compaction = layouter = new y.c.c.c.b();
            layouter.setChannelMode((short) 0);
            if (alignEdges) {
                layouter.setAlignment(GridCompactor.ALIGNED);
                if (d_2.if_ != 0) {
                    layouter.setAlignment(3);
                }
            } else {
                layouter.setAlignment(3);
            }
            layouter.setMinChannelWidth((short) 0);
        } else if (getLayoutStyle() == j2 || getLayoutStyle() == kc) {
            c layouter;
            compaction = layouter = new c();
            layouter.setChannelMode((short) 0);
            if (alignEdges) {
                layouter.setAlignment(GridCompactor.ALIGNED);
                if (d_2.if_ != 0) {
                    layouter.setAlignment(3);
                }
            } else {
                layouter.setAlignment(3);
            }
        }

        // For the full styles no port step is built, so portStep stays null and null is
        // passed to the stager.
        if (getLayoutStyle() == jU || getLayoutStyle() == j4) {
            y.c.c.c.e layouter;
            portStep = layouter = new y.c.c.c.e();
            if (getLayoutStyle() == j4) {
                layouter.setMode((short) 1);
                if (d_2.if_ != 0) {
                    layouter.setMode((short) 0);
                }
            } else {
                layouter.setMode((short) 0);
            }
        } else if (layoutStyle == j2 || layoutStyle == kc) {
            y.c.c.c.a layouter;
            portStep = layouter = new y.c.c.c.a();
            if (getLayoutStyle() == kc) {
                layouter.setMode((short) 2);
                if (d_2.if_ != 0) {
                    layouter.setMode((short) 3);
                }
            } else {
                layouter.setMode((short) 3);
            }
        }

        stager.add(placer);
        stager.add(router);
        stager.add(compaction);
        stager.add(portStep);
        if (!full)
            stager.setTreeEnabled(false);

        if (!full)
            stager.setDropEmptyLines(false);
        if (full) {
            // The stager's edge label step is switched on only when the graph has an edge label layout
            // provider.
            final boolean edgeLabels = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey) != null;
            stager.setEdgeLabels(edgeLabels);
            if (d_2.if_ != 0) {
                stager.setEdgeLabels(false);
            }
        } else {
            stager.setEdgeLabels(false);
        }

        // This needs both a node label layout provider and style NORMAL_STYLE or NORMAL_TREE_STYLE.
        stager.setNodeLabels(graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey) != null && (layoutStyle == NORMAL_STYLE || layoutStyle == NORMAL_TREE_STYLE));

        if (getSelfLoopLayouter() instanceof SelfLoopLayouter) {
            SelfLoopLayouter stg = (SelfLoopLayouter) getSelfLoopLayouter();
            stg.setLoopSpacing(getGridSize());
            stg.setLoopMode(SelfLoopLayouter.MODE_DEFAULT);
        }

        // All stages have to be configured before freeze() and the run. Setters called on them
        // afterwards do not reach this run.
        stager.freeze();
        stager.doLayout(graph);

        if (incrementalMode) {
            graph.disposeEdgeMap(incrementalEdges);
            graph.disposeNodeMap(incrementalNodes);
        }

        if (full) {
            graph.removeDataProvider(GridCompactor.MIN_TRACK_DISTANCE_DPKEY);
        }

        // This runs last, after the temporary providers are gone.
        new BendSimplifier().doLayout(graph);
    }

    /**
     * Copies the values of the graph's incremental edge and node data providers,
     * if registered, into the given maps.
     */
    private void copyIncrementalMarks(LayoutGraph graph, NodeMap nodes, EdgeSet edges) {
        // A missing provider leaves the map untouched. Otherwise every edge or node gets an entry,
        // including null values.
        y.graph.DataMap dataMap = graph.getDataProvider(INCREMENTAL_EDGES_DPKEY);

        if (dataMap != null) {

            EdgeCursor ec = graph.edges();

            for (; ec.ok(); ec.next()) {
                Edge e = ec.edge();
                edges.setBool(e, dataMap.getBool(e));
            }
        }
        dataMap = graph.getDataProvider(INCREMENTAL_NODES_DPKEY);
        if (dataMap != null) {

            y.graph.NodeCursor nc = graph.nodes();
            for (; nc.ok(); nc.next()) {

                y.graph.Node n = nc.node();
                nodes.setBool(n, dataMap.getBool(n));
            }
        }
    }

    /**
     * Runs the inherited layout, then shifts the nodes by the negated coordinates
     * of a reference node taken before the layout.
     */
    static class OriginTreeLayouter extends TreeLayouter {
        public void doLayoutCore(LayoutGraph graph) {
            // The reference node is chosen before the inherited layout runs, but its coordinates
            // are read afterwards.
            y.graph.Node n = graph.firstNode();
            super.doLayoutCore(graph);

            double x = -graph.getCenterX(n);
            double y = -graph.getCenterY(n);

            EdgeRouteUtils.moveNodes(graph, graph.nodes(), x, y);
        }
    }
}
