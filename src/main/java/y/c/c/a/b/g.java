/*
 * Runs the edge routing stages of a placement step over the graph of an r context. if_ gives
 * layoutData to the context, keeps the components with more than one element, builds routedEdges
 * with an m router chosen by algorithm, and reroutes them for ALGORITHM_PATH. It then runs l, i
 * and new__3, routes the result with e, may run h on the components, calls d.a with externalEdges,
 * and finally rewrites the a_2.jt data of each original edge along its path. deadline.for_() is
 * called between stages, but only its result before the h step is tested.
 */
package y.c.c.a.b;

import app.layout.label.a_2;
import app.layout.label.d_2;
import graph.cursor.PlacementStep;
import y.graph.ab;
import y.graph.z;

/**
 * This class is responsible for managing edges in a graph that should
 * be routed.
 */
public class g implements PlacementStep {
    // Layout context.
    private y.d.d graph;
    private y.c.c.a.a.a portCompass;
    /**
     * Set through a(LayouterView); if_ reads the graph's edges and the deadline from it.
     */
    private y.c.l.LayouterView layoutData;
    private r routingContext;
    /**
     * Passed unchanged to d.a near the end of if_.
     */
    private y.d.a externalEdges;
    // Current subgraph routing algorithm.
    private int algorithm = ALGORITHM_FLAT;
    // Preserve present edges?
    private boolean preserveEdges = true;
    // Merge subgraphs?
    private boolean mergeSubgraphs = false;
    // The flat subgraph routing algorithm.
    public static final int ALGORITHM_FLAT = 0;
    // The path subgraph routing algorithm.
    public static final int ALGORITHM_PATH = 1;
    // Subgraph routes.
    private y.d.a routedEdges;

    /**
     * layoutData must be supplied through a(y.c.l.LayouterView) before if_(), which dereferences it.
     */
    public g(r routingContext, y.d.a externalEdges) {
        a(routingContext);
        this.externalEdges = externalEdges;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(r routingContext) {
        // The constructor also calls this method, so graph and portCompass always come from the
        // current context.
        this.routingContext = routingContext;
        graph = this.routingContext.goto_();
        portCompass = this.routingContext.a();
    }

    @Override
    public void a(y.c.l.LayouterView layoutData) {
        this.layoutData = layoutData;
    }

    /**
     * Routing context.
     */
    public r getRoutingContext() {
        return routingContext;
    }

    /**
     * createSubgraphRouter accepts only ALGORITHM_FLAT and ALGORITHM_PATH; any other value makes
     * if_ throw.
     */
    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setPreserveEdges(boolean preserveEdges) {
        this.preserveEdges = preserveEdges;
    }

    public boolean isPreserveEdges() {
        return preserveEdges;
    }

    public void setMergeSubgraphs(boolean mergeSubgraphs) {
        this.mergeSubgraphs = mergeSubgraphs;
    }

    public boolean isMergeSubgraphs() {
        return mergeSubgraphs;
    }

    /**
     * This method collects the components that have more than one element.
     */
    private y.d.a collectComponents() {
        boolean flag = r.do_;
        y.d.a result = new y.d.a();
        // One-element components fail the size test below and are left out, so a graph of isolated
        // nodes gives an empty result.
        y.d.a[] components = y.e.c.for_(graph);
        int i = 0;
        while (i < components.length) {
            y.d.a component = components[i];
            if (flag) {
                return component;
            }
            if (component.size() > 1) {
                result.a(component);
            }
            i++;
            
            if (flag) {
                break;
            }
        }
        return result;
    }

    @Override
    public void if_() {
        boolean flag = r.do_;
        // The edge array is taken before routing, so the styles at the end go to the edges present
        // now, not to edges added by the stages.
        y.d.h[] edges = layoutData.d().d();
        routingContext.a(layoutData);
        y.e.a deadline = y.e.a.int__2(layoutData.d());
        deadline.for_();
        y.d.a subgraphEdges = collectComponents();
        deadline.for_();
        // Create subgraph router based on the defined algorithm.
        m subgraphRouter = createSubgraphRouter();
        subgraphRouter.a(routingContext);
        // For ALGORITHM_PATH, these edges are computed first and then replaced by
        // routeSubgraphEdges.
        routedEdges = subgraphRouter.a();
        // Reroute subgraph edges?
        if (algorithm == ALGORITHM_PATH) {
            routeSubgraphEdges(routedEdges);
        }
        deadline.for_();
        l.a(routingContext);
        deadline.for_();
        i.a(routingContext);
        deadline.for_();
        routingContext.new__3();
        deadline.for_();
        // Building simple routes.
        e router = new e(routingContext);
        // preserveEdges becomes e's reuseRoutes, so one router and its fed-back bends are kept
        // across all edges.
        router.setReuseRoutes(preserveEdges);
        router.routeEdges(routedEdges);
        router.releaseRouter();
        // Merge subgraphs scenario.
        if (!deadline.for_() && mergeSubgraphs) {
            new h(routingContext).a(subgraphEdges);
        }
        routingContext.for__6();
        d.a(routingContext, externalEdges);
        // Update edges styles.
        int i = 0;
        while (i < edges.length) {
            applyEdgeStyle(edges[i], routingContext.e(edges[i]));
            i++;
            if (flag) {
                ab.do_ = !ab.do_;
                break;
            }
        }
    }

    /**
     * Keeps, in order, the edges for which routingContext.new_ is false. A null list stays null,
     * which makes applyEdgeStyle return early.
     */
    private y.d.a filterEdges(y.d.a edges) {
        boolean flag = r.do_;
        if (edges == null) {
            return null;
        }
        y.d.a result = new y.d.a();
        z cursor = edges.c();
        while (cursor.do_()) {
            y.d.h edge = cursor.f();
            if (!routingContext.new_(edge)) {
                result.add(edge);
            }
            cursor.if_();
            
            if (flag) {
                break;
            }
        }
        return result;
    }

    /**
     * Gives each path edge its own if__2 copy of the original edge's d_2. For a 3-edge path, the
     * first gets do_(0.0), the middle gets both do_(0.0) and a(0.0), and the last gets a(0.0); a
     * one-edge path keeps both values.
     */
    private void applyEdgeStyle(y.d.h edge, y.d.a edges) {
        boolean flag = r.do_;
        y.d.j set = (y.d.j) graph.if__2(a_2.jt);
        d_2 spacing = (d_2) set.for_(edge);
        edges = filterEdges(edges);
        if (spacing == null || edges == null) {
            return;
        }
        int i = 0;
        z cursor = edges.c();
        // Set the properties to all path edges.
        while (cursor.do_()) {
            d_2 copy = spacing.if__2();
            if (i > 0) {
                copy.a(0.0);
            }
            if (i < edges.size() - 1) {
                copy.do_(0.0);
            }
            set.a(cursor.f(), copy);
            cursor.if_();
            i++;
            if (flag) {
                break;
            }
        }
    }

    private m createSubgraphRouter() {
        switch (algorithm) {
            case ALGORITHM_FLAT: return new f();
            case ALGORITHM_PATH: return new p();
            default: throw new RuntimeException("Bad subgraph algorithm!");
        }
    }
            
    /**
     * This method reroutes the subgraph edges with the flat algorithm.
     *
     * @param edges a subgraph edges
     */
    private void routeSubgraphEdges(y.d.a edges) {
        // Returns after for__6 when a.a holds for graph and portCompass, leaving routedEdges as
        // the path router made them.
        boolean flag = r.do_;
        routingContext.new__3();
        if (a.a(graph, portCompass)) {
            routingContext.for__6();
            return;
        }
        g routingStage = this;
        y.d.h[] graphEdges = graph.d();
        int i = 0;
        while (i < graphEdges.length) {
            y.d.h edge = graphEdges[i];
            if (flag) {
                break;
            }
            // Edges for which long_ holds go to byte__3 before the previously routed edges are
            // passed back to graph.a.
            if (routingStage.routingContext.long_(edge)) {
                graph.byte__3(edge);
            }
            i++;
        }
        // Next, restore all previously routed edges.
        z cursor = routingStage.routedEdges.c();
        while (true) {
            if (cursor.do_()) {
                graph.a(cursor.f());
                cursor.if_();
                if (flag) {
                    break;
                }
                continue;
            }
            routedEdges = null;
            // The algorithm is set to FLAT only so that createSubgraphRouter builds an f, and it
            // is restored to PATH before the router runs, so the caller sees its setting
            // unchanged.
            setAlgorithm(ALGORITHM_FLAT);
            break;
        }
        // Route using normal scheme.
        m router = createSubgraphRouter();
        setAlgorithm(ALGORITHM_PATH);
        router.a(routingContext);
        routedEdges = router.a();
    }
}
