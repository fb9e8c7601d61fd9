package app.bend;

import java.util.Iterator;
import java.util.List;

import y.graph.Config;

/**
 * Draws an edge as straight lines from waypoint to waypoint, with no bends of its own.
 */
class SimpleBendRouter extends AbstractBendRouter {

  public List route(List waypoints, BendSite[] sites) {
    Config polar = new Config();
    for (Iterator i = waypoints.iterator(); i.hasNext(); ) {
      Waypoint wp = (Waypoint) i.next();
      polar.add(new GeometryUtil.Vector2D(sites[wp.index].getPosition(), wp.getPosition()));
    }
    return toBends(polar);
  }
}
