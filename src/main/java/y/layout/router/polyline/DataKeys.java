/*
 * Defines package-private string constants that name entries of per-node data. Each value is this
 * class's qualified name plus a suffix, which keeps the keys distinct from one another. Only
 * classes of this package can reach them.
 */
package y.layout.router.polyline;

/**
 * The keys under which the routing stages store their data at a {@link RoutingNode}.
 */
final class DataKeys {

  /**
   * Private, so this constant holder is never instantiated; every member is static.
   */
  private DataKeys() {
  }

  static final String NODES = "y.layout.router.polyline.DataKeys.NODES";
  static final String OTHER_NODES = "y.layout.router.polyline.DataKeys.OTHER_NODES";
  static final String EDGES = "y.layout.router.polyline.DataKeys.EDGES";
  static final String EDGE_COSTS = "y.layout.router.polyline.DataKeys.EDGE_COSTS";
  static final String EDGE_NODES = "y.layout.router.polyline.DataKeys.EDGE_NODES";
  static final String SOURCE_EDGES = "y.layout.router.polyline.DataKeys.SOURCE_EDGES";
  static final String TARGET_EDGES = "y.layout.router.polyline.DataKeys.TARGET_EDGES";
  static final String SOURCE_INDEX = "y.layout.router.polyline.DataKeys.SOURCE_INDEX";
  static final String TARGET_INDEX = "y.layout.router.polyline.DataKeys.TARGET_INDEX";
  static final String ROUTE = "y.layout.router.polyline.DataKeys.ROUTE";
  static final String ROW = "y.layout.router.polyline.DataKeys.ROW";
  static final String COLUMN = "y.layout.router.polyline.DataKeys.COLUMN";
  static final String LABEL_BOUNDS = "y.layout.router.polyline.DataKeys.LABEL_BOUNDS";
  static final String LABEL_CROSSINGS = "y.layout.router.polyline.DataKeys.LABEL_CROSSINGS";
  /**
   * This key and the next two have lower-case field names, but their values end in upper-case
   * suffixes like the keys above.
   */
  static final String crossingCosts = "y.layout.router.polyline.DataKeys.CROSSING_COSTS";
  static final String labelFactors = "y.layout.router.polyline.DataKeys.LABEL_FACTORS";
  static final String labelPorts = "y.layout.router.polyline.DataKeys.LABEL_PORTS";
}
