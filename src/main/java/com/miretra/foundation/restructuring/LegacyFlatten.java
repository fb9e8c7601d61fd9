package com.miretra.foundation.restructuring;

import org.jdom.Element;

/**
 * <p>Description: A flatten saved by the first form of the flatten action; it is only read back,
 * and replays the moves and removals saved with it</p>
 */
public class LegacyFlatten extends FlowStrategy {

  public static String TYPE_ID = "flatten";

  /**
   * Restore from persisted action
   */
  LegacyFlatten(Element element) {
    super(element);
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
