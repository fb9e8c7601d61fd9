/*
 * Declares one callback taking a path step, node info and one of three mode bytes.
 */
package y.layout.router.polyline;

interface EdgeObstacle {

  byte MODE_FIRST = 0;
  byte MODE_SECOND = 1;
  byte MODE_THIRD = 2;

  public void routeAlong(PathStep bendAt, NodeInfo info, byte mode);

}
