package app.bend;

import java.util.List;

/**
 * Interface of a bend router, which routes given waypoints around sites
 */
interface BendRouter {
  /**
   * Determine the routing of the waypoints for a given set of sites.
   * @param waypoints the waypoints to route
   * @param sites the sites
   * @return a route
   */
  List route(List waypoints, BendSite[] sites);
}
