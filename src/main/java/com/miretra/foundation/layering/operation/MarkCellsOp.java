package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Title: MarkCellsOp </p>
 * <p>Description: Marks each of the given cells whose action label is the expand label.
 * This is a child of Expand/Collapse op.
 * 
 */

public class MarkCellsOp extends ExpandCollapseAction {

  public MarkCellsOp(Collection target) {
    super(target);
  }

  public MarkCellsOp(Object[] target) {
    super(target);
  }

  public MarkCellsOp(Cell target) {
    // A single cell is wrapped in an array so it goes through the same constructor path as a
    // batch.
    super(new Cell[] { target });
  }

  /* (non-Javadoc)
   * @see com.miretra.foundation.layering.operation.ExpandCollapseAction#apply()
   */
  @Override
  public void apply() {
    // With no cells indexed there is nothing to mark.
    if (cellIndex == null) {
      return;
    }

    for (Iterator ci = cellIndex.values().iterator(); ci.hasNext();) {
      Cell cg = (Cell) ci.next();
      // Only cells whose label equals EXPAND_LABEL are expanded; others are left untouched. A null
      // label would throw here.
      if (getActionLabel(cg, null).equals(EXPAND_LABEL)) {
        cg.setExpanded(true);
      }
    }
  }

}
