/*
 * Folds each selected cell's pattern into its parent's pattern and then removes the cell through
 * the inherited deleteCell. Non-cell items, root cells and cells without a parent are skipped.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;

import java.util.Collection;
import java.util.Iterator;

public class MergeNamesOperation extends DeleteOp {

  public MergeNamesOperation(Cell unit) {
    super(unit);
  }

  public MergeNamesOperation(CellOverride dependency) {
    super(dependency);
  }

  public MergeNamesOperation(Collection items) {
    super(items);
  }

  @Override
  public void apply() {
    Iterator i = targets.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (!(o instanceof Cell))
        continue;
      Cell u = (Cell)o;
      Cell p = u.getParent();

      if (!u.isRoot() && p != null) {
        String n = null;
        if (p.getPattern() != null)
          n = p.getPattern().toString();

        // Example: a parent pattern "a" and a child pattern "b" give "a,b"; a blank parent pattern
        // simply takes the child's pattern.
        if (n != null && n.trim().length() > 0)
          p.setPattern(n+ "," + u.getPattern());
        else
          p.setPattern(u.getPattern());
        deleteCell(u);
      }
    }
  }

}
