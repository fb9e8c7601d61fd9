package y.layout.router.polyline;

import java.util.List;

/**
 * Edge bundles for the router: the edges of a {@link Bundle}, registered for each of them under
 * {@link PolylineRouter#BUNDLE_KEY}, get the segments that lie on one line aligned.
 */
public class EdgeBundler {

  /** The edges of one bundle. */
  public static class Bundle {
    private final List edges;

    public Bundle(final List edges) {
      this.edges = edges;
    }

    /** The edges of the bundle. */
    public List getEdges() {
      return edges;
    }
  }
}
