package y.c.c.a.b;

import y.graph.EdgeCursor;

public class f implements m {
    // Collected routes.
    private y.graph.EdgeList routes = new y.graph.EdgeList();
    // Graph modifier.
    private y.graph.Graph graphBuilder;
            
    /**
     * Returns the live list, which each a(r) call refills.
     */
    @Override
    public y.graph.EdgeList a() {
        return routes;
    }
        
    /**
     * Clears routes first so repeated runs don't accumulate. Each collected edge gets case__2,
     * then each edge from for_() gets char__2, and int_() runs last.
     */
    @Override
    public void a(r routingContext) {
        boolean flag = r.do_;
        graphBuilder = routingContext.goto_();
        routes.clear();
        j router = new j(routingContext.goto_(), routingContext.a());
        router.if_();
        routes.addAll(router.do_());
        EdgeCursor cursor = routes.edges();
        while (true) {
            if (cursor.ok()) {
                graphBuilder.reInsertEdge(cursor.edge());
                cursor.next();
                if (flag) {
                    break;
                }
                continue;
            }
            cursor = router.for_().c();
            break;
        }
        while (cursor.ok()) {
            routingContext.char__2(cursor.edge());
            cursor.next(); 
            if (flag) {
                return;
            }
            if (flag) {
                break;
            }
        }
        router.int_();
    }
}
