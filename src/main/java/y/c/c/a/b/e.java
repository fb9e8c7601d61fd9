/*
 * Routes a list of edges through the graph held by an r context. For each edge, a c path router,
 * created on demand, turns its source and target into a list of segment edges, and each segment's
 * kind from for__2 picks one of five handlers, which create edges with graphBuilder and record
 * them with the context. The handlers share newEdge, tempEdge, currentEdge and pendingRoutes: a
 * kind-0 segment (routeDirectEdge) creates newEdge and a fresh pendingRoutes list, and the other
 * kinds read and extend them. With reuseRoutes set, the router is kept across edges and bends are
 * fed back to it, so releaseRouter has to be called at the end.
 */
package y.c.c.a.b;

import y.graph.y_2;
import y.graph.z;

/**
 * This class is responsible for managing multiple edges in a graph.
 */
public class e {
    // Routing context.
    private r routingContext;
    // Graph modifier.
    private y.d.d graphBuilder;
    /**
     * Taken from routingContext.a() in the constructor; routeCrossing looks up the n item of each
     * end node through it and calls it again for each node it creates.
     */
    private y.c.c.a.a.a portCompass;
    /**
     * Null until routeEdges or isRoutable creates one; when reuseRoutes is false, routeEdges
     * releases and clears it after each edge, otherwise it stays until releaseRouter.
     */
    private c pathRouter;
    // Selected edges.
    private y.d.h newEdge, tempEdge, currentEdge;
    // Reuse routes?
    private boolean reuseRoutes = true;
    // Current new edges path.
    private y.d.a pendingRoutes;

    /**
     * graphBuilder and portCompass are read from the context once here, so they belong to the
     * context given at construction.
     */
    public e(r routingContext) {
        this.routingContext = routingContext;
        graphBuilder = this.routingContext.goto_();
        portCompass = this.routingContext.a();
    }

    /**
     * Does nothing until a router exists. The field is cleared after the router is released.
     */
    public void releaseRouter() {
        if (pathRouter != null) {
            pathRouter.if_();
            pathRouter = null;
        }
    }

    /**
     * When false, routeEdges releases the router after each edge, and neither splitEdge nor
     * routeEdgeList calls applyBends.
     */
    public void setReuseRoutes(boolean reuseRoutes) {
        this.reuseRoutes = reuseRoutes;
    }

    public boolean isReuseRoutes() {
        return reuseRoutes;
    }

    /**
     * This method routes a single edge.
     *
     * @param routingContext the context
     * @param edge a edge to be routed
     */
    public static void routeSingleEdge(r routingContext, y.d.h edge) {
        e router = new e(routingContext);
        // With reuseRoutes false, the router is released inside routeEdges, so the releaseRouter
        // call below finds it null and does nothing.
        router.reuseRoutes = false;
        router.routeEdges(new y.d.a(edge));
        router.releaseRouter();
    }
    
    /**
     * This method checks if an edge could be routed.
     *
     * @param routingContext the context
     * @param edge a edge to be checked
     * @return true if the routing cost does not exceed the size of the current routes
     */
    public static boolean isRoutable(r routingContext, y.d.h edge) {
        y.d.a bends = new y.d.a();
        y.d.a current = routingContext.e(edge);
        e router = new e(routingContext);
        // The router is created directly because routeEdges is not run here; only its cost query
        // is used.
        router.pathRouter = new c(routingContext);
        router.reuseRoutes = false;
        double cost = router.pathRouter.a(edge, bends);
        router.releaseRouter();
        // The cost is compared with the number of edges in the current route: a cost of 3.0
        // against a 4-edge route returns true, 5.0 returns false, and an equal value counts as
        // routable.
        if (cost > current.size()) {
            return false;
        }
        return true;
    }

    /**
     * This method routes a set of edges.
     *
     * @param edges a set of edges
     */
    public void routeEdges(y.d.a edges) {
        // flag is r.do_; in this loop and the other loops of this class, when it is true the loop
        // stops after its first pass.
        boolean flag = r.do_;
        z cursor = edges.c();
        while (cursor.do_()) {
            // Created on demand, so with reuseRoutes true one router serves every edge of the
            // list, and the bends applied for earlier edges stay in it.
            if (pathRouter == null) {
                pathRouter = new c(routingContext);
            }
            // The handlers read the source and target from currentEdge, so it has to be set before
            // routeEdgeList runs.
            currentEdge = cursor.f();
            // Edges for which k() holds are first passed to splitEdge; their segments go to
            // routeEdgeList only when r.do_ is true.
            if (currentEdge.k()) {
                splitEdge(currentEdge);
                if (flag) {
                    routeEdgeList(pathRouter.a(currentEdge.j(), currentEdge.h()));
                }
            } else {
                routeEdgeList(pathRouter.a(currentEdge.j(), currentEdge.h()));
            }
            // Release the path router.
            if (!reuseRoutes) {
                pathRouter.if_();
                pathRouter = null;
            }
            cursor.if_();
            
            if (flag) {
                break;
            }
        }
    }

    /**
     * Passes the edge and then its char__2 copy to do_ on the list that try__2 returns for the
     * edge's source node. When reuseRoutes is set, the element that void_() returns from that list
     * is passed through routingContext.k, and the result supplies the bend data applied to the
     * edge.
     */
    private void splitEdge(y.d.h edge) {
        y_2 source = edge.j();
        y.d.h copy = routingContext.char__2(edge);
        y.d.a list = routingContext.try__2(source);
        list.do_(edge);
        list.do_(copy);
        if (reuseRoutes) {
            y.d.h last = list.void_();
            applyBends(routingContext.k(last), edge);
        }
    }

    /**
     * Handles the segments of one current edge in order. Kinds 1 to 4 read the newEdge and
     * pendingRoutes that a kind-0 segment sets, so they depend on one having run for the current
     * edge.
     */
    private void routeEdgeList(y.d.a edges) {
        boolean flag = r.do_;
        y.d.h edge = null, routed = null;
        z cursor = edges.c();
        while (cursor.do_()) {
            edge = cursor.f();
            // Get an edge type.
            int type = pathRouter.for__2(edge);
            // Handle based on an edge type.
            switch (type) {
                case 0:
                    routed = routeDirectEdge(edge);
                    if (!flag) {
                        break;
                    }
                case 1:
                    routed = routeFromNewEdge(edge);
                    if (!flag) {
                        break;
                    }
                case 2:
                    routed = routeCrossing(edge);
                    if (!flag) {
                        break;
                    }
                case 3:
                    routed = routeBetweenNodes(edge);
                    if (!flag) {
                        break;
                    }
                case 4:
                    routed = routeNewEdge(edge);
                    if (!flag) {
                        break;
                    }
                // Any kind outside 0 to 4 throws, which ends the whole routeEdges call.
                default:
                    throw new RuntimeException("Bad routing edge type!");
            }
            // Kind 0 is skipped because routeDirectEdge returns null, so there is no edge to apply
            // bends to. For the other kinds, the bends come from the router's data for the
            // segment's source.
            if (reuseRoutes && type != 0) {
                applyBends(pathRouter.a(edge.j()), routed);
            }
            cursor.if_();
            
            if (flag) {
                break;
            }
        }
    }

    /**
     * Starts the route of currentEdge. It creates newEdge from the current edge's source to its
     * target and hands if__7 the edge that leaves the current source among those the router lists
     * for the segment's target. It then opens a new pendingRoutes list holding newEdge, stores the
     * list cell with the context, and ties newEdge to currentEdge through do_.
     */
    private y.d.h routeDirectEdge(y.d.h edge) {
        // Create a new edge.
        newEdge = graphBuilder.a(currentEdge.j(), currentEdge.h());
        // findOutEdge returns null when no edge matches, and that null is passed on to if__7.
        y.d.h middle = findOutEdge(currentEdge.j(), edge.h());
        routingContext.if__7(currentEdge.j(), middle, newEdge);
        // Create a new path for a new edge.
        pendingRoutes = new y.d.a();
        y.d.l cell = pendingRoutes.int_(newEdge);
        routingContext.a(newEdge, cell);
        routingContext.do_(newEdge, currentEdge);
        return null;
    }

    /**
     * Handles the end at the current target. tempEdge is a char__2 copy of newEdge, attached
     * through if__7 at currentEdge's target, and then the accumulated pendingRoutes list is
     * assigned to currentEdge. newEdge is returned so that the bends go to the last segment.
     */
    private y.d.h routeFromNewEdge(y.d.h edge) {
        tempEdge = routingContext.char__2(newEdge);
        y.d.h middle = findOutEdge(currentEdge.h(), edge.j());
        routingContext.if__7(currentEdge.h(), middle, tempEdge);
        routingContext.a(currentEdge, pendingRoutes);
        return newEdge;
    }

    /**
     * Splits the route at the intermediate node from pathRouter.int_. First, if__4 is given
     * newEdge, its source and that node, and a copy is attached at the node with int__3. Then a
     * new newEdge from the node to currentEdge's target is added to pendingRoutes. The earlier
     * segment is returned so that it receives the bends.
     */
    private y.d.h routeBetweenNodes(y.d.h edge) {
        y_2 node = pathRouter.int_(edge);
        graphBuilder.if__4(newEdge, newEdge.j(), node);
        tempEdge = routingContext.char__2(newEdge);
        y.d.h middle = findEdgeAt(node, tempEdge);
        routingContext.int__3(node, middle, tempEdge);
        // Create a new edge that connects the intermediate node with the real target.
        y.d.h saved = newEdge;
        newEdge = graphBuilder.a(node, currentEdge.h());
        y.d.h found = routingContext.h(middle);
        // Change edge direction if needed.
        if (found.j() != node) {
            found = routingContext.goto__2(found);
        }
        routingContext.a(node, found, newEdge);
        // The earlier segment is the first argument here; routeNewEdge passes the same pair the
        // other way round.
        routingContext.for__2(saved, newEdge);
        y.d.l cell = pendingRoutes.int_(newEdge);
        routingContext.a(newEdge, cell);
        routingContext.do_(newEdge, currentEdge);
        return saved;
    }

    /**
     * Follows the same steps as routeBetweenNodes with the roles exchanged: the copy tempEdge is
     * attached with a(node, found, …) and the new newEdge with int__3. Here middle comes from
     * findOutEdge on the segment's target instead of findEdgeAt.
     */
    private y.d.h routeNewEdge(y.d.h edge) {
        y_2 node = pathRouter.int_(edge);
        graphBuilder.if__4(newEdge, newEdge.j(), node);
        tempEdge = routingContext.char__2(newEdge);
        y.d.h middle = findOutEdge(node, edge.h());
        y.d.h found = routingContext.h(middle);
        // Change edge direction if needed.
        if (found.j() != node) {
            found = routingContext.goto__2(found);
        }
        routingContext.a(node, found, tempEdge);
        // Create a new edge that connects the intermediate node with the real target.
        y.d.h saved = newEdge;
        newEdge = graphBuilder.a(node, currentEdge.h());
        routingContext.int__3(node, middle, newEdge);
        y.d.l cell = pendingRoutes.int_(newEdge);
        routingContext.a(newEdge, cell);
        routingContext.do_(newEdge, currentEdge);
        routingContext.for__2(newEdge, saved);
        return saved;
    }

    /**
     * Splits a crossed edge pair at a new node. crossed comes from pathRouter.new_ and reversed is
     * its goto__2 partner; their end nodes are compared through the n items of portCompass. Each
     * of the two edges is replaced in its owner's path by two edges through newNode, with
     * neighbour links moved over. The current route then continues from newNode: newEdge ends
     * there, a copy is attached, and a new newEdge runs on to currentEdge's target.
     */
    private y.d.h routeCrossing(y.d.h edge) {
        boolean flag = r.do_;
        y.d.h crossed = pathRouter.new_(edge);
        y.d.h reversed = routingContext.goto__2(crossed);
        y_2 childNode = crossed.h();
        y_2 parentNode = crossed.j();
        y.c.c.a.a.n child = portCompass.a(childNode);
        y.c.c.a.a.n parent = portCompass.a(parentNode);
        int i = 0;
        // Example: crossed runs from A to B, so childNode is B. If A's item is the do_() of B's
        // item, the ends, items and edges are swapped and i becomes 1, which later decides which
        // new edge gets the copy and which gets newEdge.
        if (parent == child.do_()) {
            i = 1;
            // Swap the ends.
            y_2 swapNode = childNode;
            childNode = parentNode;
            parentNode = swapNode;
            y.c.c.a.a.n swapItem = child;
            child = parent;
            parent = swapItem;
            y.d.h swap = reversed;
            reversed = crossed;
            crossed = swap;
        }
        y_2 newNode;
        y.d.h newChildEnd;
        y.d.h newParentEnd;
        // After a swap, this compares the same pair of items as the test above, with the roles
        // exchanged. When it holds, the new node is registered with child; otherwise it is
        // registered with child's do_() item.
        if (child == parent.do_()) {
            newNode = graphBuilder.try__2();
            routingContext.char__3(newNode);
            child.if__2(portCompass.a(child, newNode));
            y.d.h childEnd;
            y.d.h parentEnd;
            // long_ on reversed picks which of the two edges is spliced out of its owner's path.
            // The new edges are placed using the old edge's cell from f, and only then is the old
            // edge removed, so the position in the path is kept.
            if (!routingContext.long_(reversed)) {
                y.d.h previous = routingContext.q(reversed);
                y.d.h next = routingContext.h(reversed);
                y.d.h owner = routingContext.a(reversed);
                y.d.a path = routingContext.e(owner);
                routingContext.else_(owner);
                childEnd = graphBuilder.a(childNode, newNode);
                newChildEnd = routingContext.char__2(childEnd);
                newParentEnd = graphBuilder.a(newNode, parentNode);
                parentEnd = routingContext.char__2(newParentEnd);
                routingContext.do_(childEnd, owner);
                routingContext.do_(newParentEnd, owner);
                y.d.l cell = path.if_(childEnd, routingContext.f(reversed));
                routingContext.a(childEnd, cell);
                y.d.l cell2 = path.if_(newParentEnd, routingContext.f(reversed));
                routingContext.a(newParentEnd, cell2);
                path.remove(reversed);
                routingContext.for__2(childEnd, next);
                if (previous != null && routingContext.h(previous) != null) {
                    routingContext.for__2(previous, newParentEnd);
                }
            } else {
                y.d.h previous = routingContext.g(crossed);
                y.d.h next = routingContext.h(crossed);
                y.d.h owner = routingContext.a(crossed);
                y.d.a path = routingContext.e(owner);
                routingContext.else_(owner);
                newChildEnd = graphBuilder.a(newNode, childNode);
                childEnd = routingContext.char__2(newChildEnd);
                parentEnd = graphBuilder.a(parentNode, newNode);
                newParentEnd = routingContext.char__2(parentEnd);
                routingContext.do_(newChildEnd, owner);
                routingContext.do_(parentEnd, owner);
                y.d.l cell = path.if_(parentEnd, routingContext.f(crossed));
                routingContext.a(parentEnd, cell);
                y.d.l cell2 = path.if_(newChildEnd, routingContext.f(crossed));
                routingContext.a(newChildEnd, cell2);
                path.remove(crossed);
                routingContext.for__2(newChildEnd, next);
                if (previous != null && routingContext.h(previous) != null) {
                    routingContext.for__2(previous, parentEnd);
                }
            }
            // Each end node receives the old edge together with its replacement, and newNode's
            // try__2 list gains both new edges; the old edges then go through updateEdgeState.
            routingContext.new__2(childNode, reversed, childEnd);
            routingContext.try__2(newNode).add(newChildEnd);
            routingContext.for__4(parentNode, crossed, parentEnd);
            routingContext.try__2(newNode).add(newParentEnd);
            updateEdgeState(reversed);
            updateEdgeState(crossed);
        } else {
            newNode = graphBuilder.try__2();
            routingContext.char__3(newNode);
            y.c.c.a.a.n container = (y.c.c.a.a.n) child.do_();
            container.if__2(portCompass.a(container, newNode));
            y.d.h childEnd;
            y.d.h parentEnd;
            done: {
                if (!routingContext.long_(reversed)) {
                    childEnd = graphBuilder.a(childNode, newNode);
                    newChildEnd = routingContext.char__2(childEnd);
                    newParentEnd = graphBuilder.a(newNode, parentNode);
                    parentEnd = routingContext.char__2(newParentEnd);
                    y.d.h owner = routingContext.a(reversed);
                    // With no owner, the old edge becomes the owner itself: a new path holding the
                    // two new edges is attached to it, and the break skips the splice that
                    // follows.
                    if (owner == null) {
                        y.d.a path = new y.d.a();
                        routingContext.a(reversed, path);
                        y.d.l cell = path.int_(childEnd);
                        routingContext.a(childEnd, cell);
                        y.d.l cell2 = path.int_(newParentEnd);
                        routingContext.a(newParentEnd, cell2);
                        routingContext.do_(childEnd, reversed);
                        routingContext.do_(newParentEnd, reversed);
                        routingContext.else_(reversed);
                        if (!flag) {
                            break done;
                        }
                    }
                    routingContext.else_(owner);
                    y.d.a path = routingContext.e(owner);
                    y.d.h previous = routingContext.q(reversed);
                    y.d.h reversePrevious = routingContext.g(reversed);
                    y.d.l cell = path.if_(childEnd, routingContext.f(reversed));
                    routingContext.a(childEnd, cell);
                    y.d.l cell2 = path.if_(newParentEnd, routingContext.f(reversed));
                    routingContext.a(newParentEnd, cell2);
                    path.remove(reversed);
                    routingContext.do_(childEnd, owner);
                    routingContext.do_(newParentEnd, owner);
                    // Links are moved only from neighbours whose h() still points at the removed
                    // edge.
                    if (previous != null && routingContext.h(previous) == reversed) {
                        routingContext.for__2(previous, newParentEnd);
                    }
                    if (reversePrevious != null && routingContext.h(reversePrevious) == reversed) {
                        routingContext.for__2(reversePrevious, childEnd);
                    }
                } else {
                    parentEnd = graphBuilder.a(parentNode, newNode);
                    newParentEnd = routingContext.char__2(parentEnd);
                    newChildEnd = graphBuilder.a(newNode, childNode);
                    childEnd = routingContext.char__2(newChildEnd);
                    y.d.h owner = routingContext.a(crossed);
                    if (owner == null) {
                        y.d.a path = new y.d.a();
                        routingContext.a(crossed, path);
                        y.d.l cell = path.int_(parentEnd);
                        routingContext.a(parentEnd, cell);
                        y.d.l cell2 = path.int_(newChildEnd);
                        routingContext.a(newChildEnd, cell2);
                        routingContext.do_(parentEnd, crossed);
                        routingContext.do_(newChildEnd, crossed);
                        routingContext.else_(crossed);
                        if (!flag) {
                            break done;
                        }
                    }
                    routingContext.else_(owner);
                    y.d.a path = routingContext.e(owner);
                    y.d.h previous = routingContext.q(crossed);
                    y.d.h reversePrevious = routingContext.g(crossed);
                    y.d.l cell = path.if_(parentEnd, routingContext.f(crossed));
                    routingContext.a(parentEnd, cell);
                    y.d.l cell2 = path.if_(newChildEnd, routingContext.f(crossed));
                    routingContext.a(newChildEnd, cell2);
                    path.remove(crossed);
                    routingContext.do_(parentEnd, owner);
                    routingContext.do_(newChildEnd, owner);
                    if (previous != null && routingContext.h(previous) == crossed) {
                        routingContext.for__2(previous, newChildEnd);
                    }
                    if (reversePrevious != null && routingContext.h(reversePrevious) == crossed) {
                        routingContext.for__2(reversePrevious, parentEnd);
                    }
                }
            }
            routingContext.for__4(childNode, reversed, childEnd);
            routingContext.try__2(newNode).add(newChildEnd);
            routingContext.for__4(parentNode, crossed, parentEnd);
            routingContext.try__2(newNode).add(newParentEnd);
            updateEdgeState(reversed);
            updateEdgeState(crossed);
        }
        routingContext.else_(currentEdge);
        graphBuilder.if__4(newEdge, newEdge.j(), newNode);
        y.d.h saved = newEdge;
        y.d.h copy = routingContext.char__2(saved);
        // i records the earlier swap. With i = 1, the copy is attached at newChildEnd and newEdge
        // at newParentEnd; with i = 0, it is the other way round.
        if (i != 0) {
            routingContext.a(newNode, newChildEnd, copy);
            if (flag) {
                routingContext.a(newNode, newParentEnd, copy);
            }
        } else {
            routingContext.a(newNode, newParentEnd, copy);
        }
        newEdge = graphBuilder.a(newNode, currentEdge.h());
        if (i != 0) {
            routingContext.a(newNode, newParentEnd, newEdge);
            if (flag) {
                routingContext.a(newNode, newChildEnd, newEdge);
            }
        } else {
            routingContext.a(newNode, newChildEnd, newEdge);
        }
        routingContext.do_(newEdge, currentEdge);
        y.d.l cell = pendingRoutes.int_(newEdge);
        routingContext.a(newEdge, cell);
        return saved;
    }

    /**
     * Follows routingContext.j, starting from the j() successor of edge, until it reaches an edge
     * whose source is node, and returns that edge.
     */
    private y.d.h findEdgeAt(y_2 node, y.d.h edge) {
        boolean flag = r.do_;
        y.d.h current = routingContext.j(edge);
        y.d.h next;
        while (current.j() != node) {
            next = routingContext.j(current);
            if (flag) {
                return next;
            }
            current = next;
            if (flag) {
                break;
            }
        }
        next = current;
        return next;
    }

    /**
     * Scans the edges that the path router lists for other and returns the first one whose source
     * is node, or null when none matches; later matches are ignored.
     */
    private y.d.h findOutEdge(y_2 node, y_2 other) {
        y.d.h edge = null;
        z cursor = pathRouter.a(other).a();
        while (cursor.do_()) {
            if (cursor.f().j() == node) {
                edge = cursor.f();
                break;
            }
            cursor.if_();
        }
        return edge;
    }

    /**
     * Chooses the bend computation by the edge's target: the three-argument form when if__9 holds
     * for the target, the two-argument form otherwise. The result is handed to the path router
     * together with the bend.
     */
    private void applyBends(y.c.l.n bend, y.d.h edge) {
        y.c.l.n[] bends = null;
        y_2 target = edge.h();
        if (routingContext.if__9(target)) {
            bends = routingContext.a(bend, edge, target);
            if (r.do_) {
                bends = routingContext.a(bend, edge);
            }
        } else {
            bends = routingContext.a(bend, edge);
        }
        pathRouter.a(bend, bends);
    }

    /**
     * Calls byte__3 when case__2 holds for the edge, and graphBuilder.case__2 otherwise; when
     * r.do_ is true, both run.
     */
    private void updateEdgeState(y.d.h edge) {
        if (routingContext.case__2(edge)) {
            graphBuilder.byte__3(edge);
            if (!r.do_) {
                return;
            }
        }
        graphBuilder.case__2(edge);
    }
}
