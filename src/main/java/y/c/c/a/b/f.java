/*
 * Collects edges with a j router built from the context's graph and its a() item, and keeps the
 * router's do_() edges in routes. Each of those edges is passed to graphBuilder.case__2, each edge
 * of the router's for_() list is passed to routingContext.char__2, and router.int_() is called at
 * the end.
 */
package y.c.c.a.b;

import y.graph.z;

public class f implements m {
    // Collected routes.
    private y.d.a routes = new y.d.a();
    // Graph modifier.
    private y.d.d graphBuilder;
            
    @Override
    public y.d.a a() {
        return routes;
    }
        
    @Override
    public void a(r routingContext) {
        boolean flag = r.do_;
        graphBuilder = routingContext.goto_();
        // Cleared at the start of each run and then refilled, so a() returns the same list object,
        // holding only the last run's edges.
        routes.clear();
        j router = new j(routingContext.goto_(), routingContext.a());
        router.if_();
        routes.addAll(router.do_());
        z cursor = routes.c();
        while (true) {
            if (cursor.do_()) {
                graphBuilder.case__2(cursor.f());
                cursor.if_();
                if (flag) {
                    break;
                }
                continue;
            }
            cursor = router.for_().c();
            break;
        }
        while (cursor.do_()) {
            routingContext.char__2(cursor.f());
            cursor.if_(); 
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
