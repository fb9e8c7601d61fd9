package app.graph;

/**
 * Holder of a loop-guard flag read by the grouping stages; it stays false.
 */
public final class GraphFlags {

  public static boolean flipped;

  private GraphFlags() {
  }
}
