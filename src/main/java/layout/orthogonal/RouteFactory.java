/*
 * Builds a sorted edge list from the route given at construction, ordering it with a
 * PathComparator over the same graph and router settings on each createRoute call.
 */
package layout.orthogonal;

import y.graph.EdgeList;
import app.layout.LayoutGraph;

class RouteFactory
{
  LayoutGraph graph;
  OrthogonalEdgeRouter config;
  private EdgeList route;

  public RouteFactory(LayoutGraph graph, EdgeList route,OrthogonalEdgeRouter config)
  {
    this.graph = graph;
    this.config = config;
    this.route = route;
  }

  public EdgeList createRoute()
  {
    PathComparator sc = new PathComparator(graph,config);
    EdgeList rv = new EdgeList(route);
    rv.sort(sc);
    return rv;
  }
}
