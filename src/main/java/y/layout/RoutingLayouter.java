package y.layout;

import app.layout.ChainedLayouter;

/**
 * An edge router stage whose routing can be tuned by flags.
 */
public interface RoutingLayouter extends ChainedLayouter {
  void setRoutingFlags(byte flags);
}
