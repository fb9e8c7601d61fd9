package com.miretra.foundation.graph.hierarchy;

/**
 * How a {@link HierarchicalGraph} places a node that could sit on several layers: as low as its
 * dependencies allow (each node just above the highest node it depends on), or as high as its
 * users allow.
 */
public class HierarchyStrategy {

  private final boolean fromBottom;

  public HierarchyStrategy(boolean fromBottom) {
    this.fromBottom = fromBottom;
  }

  /**
   * Places each node as low as its dependencies allow.
   */
  public static HierarchyStrategy defaultStrategy() {
    return new HierarchyStrategy(true);
  }

  public boolean isFromBottom() {
    return fromBottom;
  }
}
