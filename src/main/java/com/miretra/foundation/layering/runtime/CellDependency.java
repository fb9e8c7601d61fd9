/*
 * Holds the LSRDependency records behind one edge from a source cell to a target cell and turns
 * them into violation figures. An edge whose isCounted is true (allowed and not synthetic) reports
 * no violations. Any other edge reports every dependency it holds and their summed weights.
 * Callers filter the list by source, and isRemovable lets them unlink synthetic edges once their
 * violations reach zero. toString and toElement render those figures as text and as XML.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.CellOverride;
import com.miretra.util.xml.XmlUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class CellDependency extends CellOverride implements RuntimeAggregate {

  /**
   * Kept in insertion order and may hold duplicates; getDependencies hands out a read-only view of
   * it.
   */
  final List dependencies = new ArrayList(0);

  /**
   * Set on edges the runtime creates itself. A synthetic edge is never counted, so all its
   * dependencies show as violations, and it becomes removable once none remain.
   */
  boolean synthetic = false;

  int flags = 0;

  protected CellDependency(RuntimeCell cell, RuntimeCell cell1) {
    super(cell, cell1);
  }

  public boolean equals(Object obj) {
    if (!super.equals(obj))
      return false;
    if (obj instanceof CellDependency) {
      CellDependency otherEdge = (CellDependency) obj;
      // Compares how many dependencies each edge holds, not which ones, alongside the flags and
      // the synthetic mark.
      if (this.dependencies.size() != otherEdge.dependencies.size())
        return false;
      if (this.flags != otherEdge.flags)
        return false;
      if (this.synthetic != otherEdge.synthetic)
        return false;
      return true;
    } else {
      return false;
    }
  }

  final void addDependency(LSRDependency dep) {
    this.dependencies.add(dep);
  }

  final void removeSource(Object source) {
    this.removeBySource(this.dependencies, source);
  }

  private void removeBySource(List deps, Object source) {
    if (deps != null) {
      Iterator iterator = deps.iterator();
      while (iterator.hasNext()) {
        LSRDependency dep = (LSRDependency) iterator.next();
        if (dep.getSource().equals(source)) {
          iterator.remove();
        }
      }
    }
  }

  final void removeDependency(Object source, Object subject) {
    this.removeMatching(this.dependencies, source, subject);
  }

  private void removeMatching(List deps, Object source, Object subject) {
    if (deps != null) {
      Iterator iterator = deps.iterator();
      while (iterator.hasNext()) {
        LSRDependency dep = (LSRDependency) iterator.next();
        // The subject is matched against the dependency object itself through equals, and only
        // after the source has matched.
        if (dep.getSource().equals(source))
          if (dep.equals(subject)) {
            iterator.remove();
          }
      }
    }
  }

  void clearDependencies() {
    if (this.dependencies != null) {
      this.dependencies.clear();
    }
  }

  @Override
  public boolean isCounted() {
    return this.allowed && !this.isSynthetic();
  }

  public boolean isSynthetic() {
    return this.synthetic;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  public final int getFlags() {
    return this.flags;
  }

  public List getDependencies() {
    return this.dependencies != null ? Collections.unmodifiableList(this.dependencies) : Collections.EMPTY_LIST;
  }

  /**
   * Plain sum of the weights of all held dependencies, whether the edge is counted or not.
   */
  public int getTotalWeight() {
    int i = 0;
    if (this.dependencies != null) {
      for (int j = 0; j < this.dependencies.size(); j++)
        i += ((LSRDependency) this.dependencies.get(j)).getWeight();
    }
    return i;
  }

  public int getDependencyCount() {
    return this.dependencies == null ? 0 : this.dependencies.size();
  }

  /**
   * Example: an uncounted edge holding dependencies of weight 2 and 5 yields 7, while a counted
   * edge yields 0 whatever it holds.
   */
  public int getWeightedViolations() {
    if (this.isCounted()) {
      return 0;
    }
    return this.getTotalWeight();
  }

  public int countViolations() {
    if (this.isCounted()) {
      return 0;
    }
    return this.getDependencyCount();
  }

  public List getViolations() {
    if (this.isCounted()) {
      return Collections.EMPTY_LIST;
    }
    return this.getDependencies();
  }

  public boolean isRemovable() {
    // For a plain synthetic edge this means its list is empty. A subclass that always reports zero
    // violations is removable as soon as it is synthetic.
    return this.countViolations() == 0 && this.synthetic;
  }

  public String toString() {
    int weight = this.getWeightedViolations();

    // Plain edges without weighted violations use the base text. Otherwise the text reads "A uses
    // B [n]", with n formatted for the default locale, so 1234 prints as 1,234 under a US locale.
    if (!this.isSynthetic() && weight == 0) {
      return super.toString();
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(this.sourceCell.getName()).append(" uses ").append(this.targetCell.getName()).append(" [")
        .append(NumberFormat.getInstance().format(weight)).append("]");
      return buff.toString();
    }
  }

  @Override
  public Element toElement(int depth) {
    // At depth 0 synthetic edges are left out entirely and the caller gets null.
    if (depth == 0 && this.isSynthetic()) {
      return null;
    }
    Element el = super.toElement(depth);
    XmlUtil.setAttribute(el, "synthetic", this.synthetic);
    XmlUtil.setAttribute(el, "num-violations", this.countViolations());
    // When violations exist but all weigh 0, the count is written as the weighted figure: three
    // zero-weight dependencies give num-violations-weighted of 3.
    if (this.countViolations() > 0 && this.getWeightedViolations() == 0) {
      XmlUtil.setAttribute(el, "num-violations-weighted", this.countViolations());
    } else {
      XmlUtil.setAttribute(el, "num-violations-weighted", this.getWeightedViolations());
    }
    // Only depth 2 adds one child element per violating dependency.
    if (depth == 2 && this.countViolations() > 0) {
      Iterator iterator = this.getViolations().iterator();
      while (iterator.hasNext()) {
        LSRDependency item = (LSRDependency) iterator.next();
        el.getChildren().add(item.toElement());
      }
    }
    return el;
  }
}
