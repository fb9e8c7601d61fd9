package com.miretra.foundation.model.compare;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.logging.HeadwayLogger;

import java.util.List;

/**
 * Compares the models of two sandboxes (restructured versions of one model) and logs the items
 * and dependencies that differ.
 */
public class SandboxComparison {

  private final ModelComponent first, second;

  public SandboxComparison(ModelComponent first, ModelComponent second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Compares the two models, as built in the given view mode, and logs the differences.
   */
  public ComparisonWriter compare(String mode) {
    ComparisonWriter c = new ComparisonWriter(first, second);
    HeadwayLogger.info("Sandbox comparison (" + mode + "): " + c.getAddedItems().size() + " items added, "
        + c.getRemovedItems().size() + " removed, " + c.getAddedDependencies().size() + " dependencies added, "
        + c.getRemovedDependencies().size() + " removed");
    log("added", c.getAddedItems());
    log("removed", c.getRemovedItems());
    return c;
  }

  private static void log(String change, List items) {
    for (int i = 0; i < items.size(); i++)
      HeadwayLogger.info("  " + change + ": " + ((Element2) items.get(i)).getFullName(false));
  }
}
