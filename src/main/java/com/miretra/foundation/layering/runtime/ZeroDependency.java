/*
 * An edge between two cells that records dependencies but never reports violations, so it marks an
 * allowed use. It is left out of XML output, and its text always shows the total weight of the
 * dependencies it holds.
 */
package com.miretra.foundation.layering.runtime;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class ZeroDependency extends CellDependency {

  protected ZeroDependency(RuntimeCell cell, RuntimeCell cell1) {
    super(cell, cell1);
  }

  @Override
  public int getWeightedViolations() {
    return 0;
  }

  @Override
  public int countViolations() {
    return 0;
  }

  @Override
  public List getViolations() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public String toString() {

    StringBuffer buff = new StringBuffer();
    buff.append(this.sourceCell.getName()).append(" uses ").append(this.targetCell.getName()).append(" [")
        .append(NumberFormat.getInstance().format(this.getTotalWeight())).append("]");
    return buff.toString();

  }

  @Override
  public Element toElement(int dummy) {
    return null;
  }
}
