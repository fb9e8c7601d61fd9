package y.layout;

import app.layout.LayoutGraph;
import app.layout.PortConstraintKeys;

/**
 * Tests on a graph that tell a layouter which of its algorithms must run.
 */
public class LayoutConditions {

  private LayoutConditions() {
  }

  /**
   * Whether the edges of the graph carry port constraints, which only the routing placers honor.
   */
  public static boolean requiresRouting(LayoutGraph graph) {
    return graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null
        || graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null;
  }
}
