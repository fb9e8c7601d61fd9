package y.c.c;

import app.layout.EdgeRouteUtils;
import app.layout.LabelLayouter;
import app.layout.PartitionOrientation;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import flow.mincost.c;
import flow.mincost.d;
import app.layout.flow.o;
import app.layout.flow.s;
import y.c.c.e.g;
import orthogonal.general.k;
import orthogonal.general.l;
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
public class c_2 extends AbstractLayouter {

    /**
     * Data provider key for the incremental node values, read in incremental mode.
     *
     * @see #ej()
     */
    private static final Object
            jZ = "y.layout.orthogonal.OrthogonalLayouter.INCREMENTAL_NODES_DPKEY";
    /**
     * Data provider key for the incremental edge values, read in incremental mode.
     *
     * @see #ej()
     */
    private static final Object
            j1 = "y.layout.orthogonal.OrthogonalLayouter.INCREMENTAL_EDGES_DPKEY";

    /**
     * Data provider key for edge layout descriptors.
     */
    public static final Object
            jN = "y.layout.orthogonal.OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";

    /**
     * Layout style values accepted by {@link #s(int)}.
     */
    public static final byte jM = 0;

    public static final byte jX = 1;

    public static final byte jU = 2;

    public static final byte j4 = 3;

    public static final byte jO = 4;

    public static final byte kc = 5;

    public static final byte j2 = 6;

    /** Layout style. */
    private int jY = jM;

    /** Grid size. */
    private int j6 = 25;

    private boolean j8 = true;

    private boolean jS = true;
    private boolean jW = true;

    private boolean kb = false;

    private boolean jT = false;

    private boolean jR;

    /**
     * Node model values accepted by {@link #t(int)}.
     */
    public final static int j3 = 0;
    public final static int j5 = 1;
    /**
     * Property for the used node model.
     */
    private int j0 = j3;

    private boolean jV;

    private boolean jP;

    private boolean jQ = false;

    private boolean j9 = false;


    private ChainedLayouter ka = new LabelLayouter();
    private d_2 j7;

    /**
     * Returns the node model.
     */
    public int eg() {
        return j0;
    }

    /**
     * Creates a layouter with default settings.
     */
    public c_2() {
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
    public void aB(boolean rotateEdges) {
        this.jW = rotateEdges;
    }

    /**
     * Returns the rotate edges property.
     *
     * @return the rotate edges property
     */
    public boolean et() {
        return jW;
    }

    /**
     * Returns the compact layout flag.
     */
    public boolean em() {
        return jR;
    }

    /**
     * Sets the compact layout flag.
     */
    public void aw(boolean compactLayout) {
        this.jR = compactLayout;
    }

    /**
     * Sets whether label layout is required.
     *
     * @param labelLayoutRequired whether labeling is essential
     */
    public void aD(boolean labelLayoutRequired) {
        this.j9 = labelLayoutRequired;
        // The current enabled flag is re-applied here, so marking labels as required installs
        // label layout even when it is disabled.
        aA(jQ);
    }

    public boolean es() {
        // This throws only when labeling is required and the registered translator is not a LabelLayouter.
        ChainedLayouter cf = getLabelLayouter();
        if (cf instanceof LabelLayouter) {
            return ((LabelLayouter) cf).getPlaceEdgeLabels();
        } else if (j9) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }

    /**
     * Sets whether label layout is enabled.
     * @param labelLayoutEnabled whether label layout is enabled
     * @see #aD(boolean)
     */
    public void aA(boolean labelLayoutEnabled) {
        this.jQ = labelLayoutEnabled;
        // The label stage is installed when either flag is set. The translator gets the enabled
        // flag for edge and node labels and the required flag for placing edge labels.
        if (this.jQ || j9) {
            label:
            {
                {
                    setLabelLayouter(ka);
                    ChainedLayouter cf = getLabelLayouter();
                    if (cf instanceof LabelLayouter) {
                        ((LabelLayouter) cf).setLabelEdges(this.jQ);
                        ((LabelLayouter) cf).setLabelNodes(this.jQ);
                        ((LabelLayouter) cf).setPlaceEdgeLabels(j9);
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

    public boolean eu() {
        // The result is true only when edge and node labels are both handled, and it throws when
        // labels are enabled without a LabelLayouter.
        ChainedLayouter cf = getLabelLayouter();
        if (cf instanceof LabelLayouter) {
            return ((LabelLayouter) cf).getLabelEdges() && ((LabelLayouter) cf).getLabelNodes();
        } else if (jQ) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }

    protected d_2 en() {
        return new d_2();
    }

    public d_2 el() {
        // The spacing is created lazily through en(), so subclasses can supply their own. After
        // that the same instance is returned, and try__2 rejects null.
        if (j7 == null) {
            j7 = en();
        }
        return j7;
    }

    public void try__2(d_2 spacing) {
        if (spacing == null) throw new NullPointerException();
        this.j7 = spacing;
    }

    public void t(int nodeModel) {
        // Values 0 to 6 are accepted, but only j3 and j5 change the style. j3 forces jM and j5
        // forces jX. A later s() call overrides this.
        if (nodeModel < 0 || nodeModel > 6) {
            throw new IllegalArgumentException("Illegal value for node model: " + nodeModel);
        }
        if (nodeModel == j3) {
            this.s(jM);
            if (d_2.if_ == 0) {
                this.j0 = nodeModel;
                return;
            }
        }
        if (nodeModel == j5) {
            this.s(jX);
        }

        this.j0 = nodeModel;
    }

    public void r(int gridSize) {
        // The grid size must be at least 1, and the default is 25.
        if (gridSize < 1) {
            throw new IllegalArgumentException("Illegal value for grid size: " + gridSize);
        }
        this.j6 = gridSize;
    }

    public int ei() {
        return j6;
    }

    public void au(boolean compactEdges) {
        this.jS = compactEdges;
    }

    public boolean ep() {
        return jS;
    }

    public boolean er() {
        return jP;
    }

    public void at(boolean placeNodesOnGrid) {
        this.jP = placeNodesOnGrid;
    }


    public void s(int layoutStyle) {
        // The seven style constants cover exactly 0 to 6.
        if (layoutStyle < 0 || layoutStyle > 6) {
            throw new IllegalArgumentException("Illegal value for layout style: " + layoutStyle);
        }
        this.jY = layoutStyle;
    }

    public int eo() {
        return jY;
    }

    /**
     * Sets the align edges flag.
     */
    public void av(boolean alignEdges) {
        this.j8 = alignEdges;
    }

    /**
     * Returns the align edges flag.
     */
    public boolean ek() {
        return j8;
    }

    public boolean ej() {
        return kb;
    }

    public void ay(boolean incrementalMode) {
        this.kb = incrementalMode;
    }

    /**
     * Sets the edge-groups property.
     */
    public void ax(boolean useEdgeGroups) {
        this.jV = useEdgeGroups;
    }

    /**
     * Sets the bend minimizing property.
     *
     * @param bendMinimizing property.
     */
    public void aC(boolean bendMinimizing) {
        this.jT = bendMinimizing;
    }

    /**
     * Returns the bend minimizing property.
     * @return the bend minimizing property.
     */
    public boolean eq() {
        return jT;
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


        l stager = new l();
        stager.o(j6);
        stager.ah(em());
        stager.do__4(el());

        EdgeSet incrementalEdges = null;
        NodeMap incrementalNodes = null;
        y.c.c.f.a partitioner = null;
        y.c.c.f.i notifiers = null;

        // The style is read from the field here and through eo() further down, so both give the
        // same value.
        boolean full = jY == jM || jY == jO || jY == jX;
        if (full) {
            stager.a(new y.c.c.d.j());
        }
        if (jY == jO) {

            a oa = new a();
            oa.setRoutingMode(TreeLayouter.MODE_COMPACT);
            // The spacings never drop below their floors. A grid size of 25 gives 25, 25 and 25,
            // and a grid size of 5 gives 10, 10 and 20.
            oa.setNodeDistance(Math.max(j6, 10));
            oa.setLevelDistance(Math.max(j6, 20));
            TreeComponentLayouter tree = new TreeComponentLayouter(oa);
            tree.setCompactMode(!ej());
            stager.do__2(tree);
            stager.ag(true);
            if (d_2.if_ != 0) {
                Config.do_ = !Config.do_;
                stager.ag(false);
            }
        } else {
            stager.ag(false);
        }
        // The two maps are created by the graph and filled from the data providers before any
        // stage reads them. They are disposed only after stager.if_(graph) has run, because the
        // placer and the o router hold them for the whole layout.
        if (kb) {
            incrementalEdges = graph.createEdgeMap();
            incrementalNodes = graph.createNodeMap();

            a(graph, incrementalNodes, incrementalEdges);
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
            stg.setSpread(!jT);
            stg.setRotate(jW);
            stg.setCompactEdges(jS);
            stg.setBendMinimizing(this.jT);
        }

        k router;
        if (full) {
            if (kb) {
                o solver;
                router = solver = new o();
                solver.try_(incrementalEdges);
            } else {
                y.c.c.d.w layouter;
                router = layouter = new y.c.c.d.w();
                layouter.for_(er());
            }
        } else {
            d layouter;
            router = layouter = new d();
            layouter.do_(er());
        }
        if (full) {
            s layouter;
            partitioner = layouter = new s();
            layouter.aa(false);

            // This provider is registered only for the full styles and is removed under the same
            // key after the layout. Keep those two steps paired.
            graph.addDataProvider(s.i1, y.util.DataProviders.constant(new Integer(5)));
            switch (jY) {
                case jX:
                    layouter.char_((short) 1);
                    break;
                case jO:
                case jM:
                    layouter.char_((short) 0);
                    if (d_2.if_ != 0) {
                        layouter.char_((short) 1);
                    }
            }
            if (jV) {
                layouter.char_((short) 3);
                layouter.a(new g());
                layouter.aa(true);
            }
            layouter.else_((short) 0);

            if (j8) {
                layouter.l(2);
                if (d_2.if_ != 0) {
                    layouter.l(3);
                }
            } else {
                layouter.l(3);
            }

        } else if (eo() == jU || eo() == j4) {
            y.c.c.c.b layouter;
            partitioner = layouter = new y.c.c.c.b();
            layouter.byte_((short) 0);
            if (j8) {
                layouter.j(2);
                if (d_2.if_ != 0) {
                    layouter.j(3);
                }
            } else {
                layouter.j(3);
            }
            layouter.try_((short) 0);
        } else if (eo() == j2 || eo() == kc) {
            c layouter;
            partitioner = layouter = new c();
            layouter.case_((short) 0);
            if (j8) {
                layouter.k(2);
                if (d_2.if_ != 0) {
                    layouter.k(3);
                }
            } else {
                layouter.k(3);
            }
        }

        // For the full styles no notifier stage is built, so notifiers stays null and null is
        // passed to the stager.
        if (eo() == jU || eo() == j4) {
            y.c.c.c.e layouter;
            notifiers = layouter = new y.c.c.c.e();
            if (eo() == j4) {
                layouter.if__2((short) 1);
                if (d_2.if_ != 0) {
                    layouter.if__2((short) 0);
                }
            } else {
                layouter.if__2((short) 0);
            }
        } else if (jY == j2 || jY == kc) {
            y.c.c.c.a layouter;
            notifiers = layouter = new y.c.c.c.a();
            if (eo() == kc) {
                layouter.a((short) 2);
                if (d_2.if_ != 0) {
                    layouter.a((short) 3);
                }
            } else {
                layouter.a((short) 3);
            }
        }

        stager.a(placer);
        stager.a(router);
        stager.a(partitioner);
        stager.a(notifiers);
        if (!full)
            stager.ag(false);

        if (!full)
            stager.ad(false);
        if (full) {
            // The stager's edge label step is switched on only when the graph has an edge label layout
            // provider.
            final boolean edgeLabels = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey) != null;
            stager.af(edgeLabels);
            if (d_2.if_ != 0) {
                stager.af(false);
            }
        } else {
            stager.af(false);
        }

        // This needs both a node label layout provider and style jM or jO.
        stager.ae(graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey) != null && (jY == jM || jY == jO));

        if (getSelfLoopLayouter() instanceof SelfLoopLayouter) {
            SelfLoopLayouter stg = (SelfLoopLayouter) getSelfLoopLayouter();
            stg.setLoopSpacing(ei());
            stg.setLoopMode(SelfLoopLayouter.MODE_DEFAULT);
        }

        // All stages have to be configured before bk() and the run. Setters called on them
        // afterwards do not reach this run.
        stager.bk();
        stager.if_(graph);

        if (kb) {
            graph.disposeEdgeMap(incrementalEdges);
            graph.disposeNodeMap(incrementalNodes);
        }

        if (full) {
            graph.removeDataProvider(s.i1);
        }

        // This runs last, after the temporary providers are gone.
        new BendSimplifier().doLayout(graph);
    }

    /**
     * Copies the values of the graph's incremental edge and node data providers,
     * if registered, into the given maps.
     */
    private void a(LayoutGraph graph, NodeMap nodes, EdgeSet edges) {
        // A missing provider leaves the map untouched. Otherwise every edge or node gets an entry,
        // including null values.
        y.graph.DataMap dataMap = graph.getDataProvider(j1);

        if (dataMap != null) {

            EdgeCursor ec = graph.edges();

            for (; ec.ok(); ec.next()) {
                Edge e = ec.edge();
                edges.setBool(e, dataMap.getBool(e));
            }
        }
        dataMap = graph.getDataProvider(jZ);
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
    static class a extends TreeLayouter {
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
