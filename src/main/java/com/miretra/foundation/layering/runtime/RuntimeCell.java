/*
 * Runtime state for a cell in the layered grid: a cached depth and path to root, a set of active
 * source objects, a count of active sources pushed up to every ancestor, and integer flags.
 * Violation figures are summed from the cell's outgoing CellDependency edges and its nested grid.
 * Dependency removal walks up the parent chain and unlinks edges that become removable. reset
 * clears the caches, sources, flags and edge contents.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.FlagUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuntimeCell extends Cell implements RuntimeAggregate {

  /**
   * Objects resolved to this cell; adding or removing one updates activeCount here and in the
   * ancestors.
   */
  private final Set activeSources = new HashSet();

  /**
   * -1 means not yet computed; reset sets it back.
   */
  private int cachedDepth = -1;

  /**
   * Computed once and cleared only by reset, so a change of parent shows only after a reset.
   */
  private RuntimeCell[] pathCache;

  private int flags = 0;

  /**
   * Sum of the deltas passed through updateActive, from this cell's sources and from descendants'
   * sources.
   */
  private int activeCount = 0;

  public RuntimeCell(LSRuntime runtime, RuntimeGroup group) {
    super(runtime, group);
  }

  @Override
  public final int getDepth() {
    if (this.cachedDepth == -1) {
      this.cachedDepth = super.getDepth();
    }
    return this.cachedDepth;
  }

  public final RuntimeCell[] getPathToRoot() {
    // Index 0 is this cell and the last entry is the topmost ancestor: a cell under P under R
    // gives [cell, P, R].
    if (this.pathCache == null) {
      List list = new ArrayList(1);
      list.add(this);
      for (Cell cell = this; cell.getParent() != null; cell = cell.getParent()) {
        list.add(cell.getParent());
      }
      this.pathCache = new RuntimeCell[list.size()];
      list.toArray(this.pathCache);
    }
    return this.pathCache;
  }

  public final RuntimeCell findBoundaryCell() {
    RuntimeCell[] path = this.getPathToRoot();
    for (int i = 0; i < path.length; i++) {
      RuntimeCell cell = path[i];
      // Finds the first cell, from this one upward, that is a leaf or whose parent is transparent.
      if (cell.isLeaf() || cell.getParent() != null && cell.getParent().isTransparent()) {
        return cell;
      }
    }
    return null;
  }

  public final RuntimeCell findRootCell() {
    RuntimeCell[] path = this.getPathToRoot();
    for (int i = 0; i < path.length; i++) {
      RuntimeCell cell = path[i];
      if (cell.isLeaf()) {
        return cell;
      }
    }
    return null;
  }

  public final RuntimeCell findGroupCell() {
    RuntimeCell[] path = this.getPathToRoot();
    for (int i = 0; i < path.length; i++) {
      RuntimeCell cell = path[i];
      if (cell.isGroup()) {
        return cell;
      }
    }
    return null;
  }

  @Override
  public boolean isLocked() {
    // Locked when FlagUtils.bits with 2 gives 1 for the flags.
    if (FlagUtils.bits(this.getFlags(), 2) == 1) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isEnabled(boolean filterType) {
    int state = FlagUtils.bits(this.getFlags(), 2);
    // Enabled only when the same value is 1 or 3; filterType is ignored.
    if (state != 3 && state != 1) {
      return false;
    }
    return true;
  }

  public final int getTotalWeight() {
    int i = 0;
    Iterator iterator = this.overrideIterator();
    while (iterator.hasNext()) {
      i += ((CellDependency) iterator.next()).getWeightedViolations();
    }
    if (this.hasNestedGrid()) {
      i += ((LayerNode) this.getNestedGrid()).getNumWeightedViolations();
    }
    return i;
  }

  public final boolean hasViolations() {
    if (hasOwnViolations()) {
      return true;
    }
    // Also true when any incoming CellDependency has violations, so a cell shows as violating at
    // either end of an edge.
    for (int i = 0; i < this.incomingEdges.size(); i++) {
      CellOverride override = (CellOverride) this.incomingEdges.get(i);
      if (override instanceof CellDependency && isViolatingEdge((CellDependency) override)) {
        return true;
      }
    }
    return false;
  }

  protected boolean hasOwnViolations() {
    if (this.countViolations() > 0) {
      return true;
    }
    return false;
  }

  protected boolean isViolatingEdge(CellDependency edge) {
    if (edge.countViolations() > 0) {
      return true;
    }
    return false;
  }

  public final int countViolations() {
    int i = 0;
    Iterator iterator = this.overrideIterator();
    while (iterator.hasNext()) {
      i += ((CellDependency) iterator.next()).countViolations();
    }
    if (this.hasNestedGrid()) {
      i += ((LayerNode) this.getNestedGrid()).countViolations();
    }
    return i;
  }

  public final List getViolations() {
    ArrayList list = new ArrayList();
    Iterator iterator = this.overrideIterator();
    while (iterator.hasNext()) {
      list.addAll(((CellDependency) iterator.next()).getViolations());
    }
    if (this.hasNestedGrid()) {
      list.addAll(((LayerNode) this.getNestedGrid()).getViolations());
    }
    return list;
  }

  final void dropDependenciesFrom(Object source) {
    Iterator iterator = this.outgoingEdges.values().iterator();
    while (iterator.hasNext()) {
      CellDependency dependency = (CellDependency) iterator.next();
      dependency.removeSource(source);
      // Removable edges are unlinked from this cell's outgoing map and from the target's incoming
      // list. A synthetic ZeroDependency reports no violations, so it is unlinked here even while
      // it still holds dependencies.
      if (dependency.isRemovable()) {
        iterator.remove();
        dependency.getTarget().getIncomingEdges().remove(dependency);
      }
    }
    // Dependencies are attached to the first leaf up each path, so edges for a source may sit on
    // ancestor cells. The removal therefore repeats up the parent chain.
    RuntimeCell parent = (RuntimeCell) this.getParent();
    if (parent != null) {
      parent.dropDependenciesFrom(source);
    }
  }

  final void removeDependency(Object source, Object target) {
    Iterator iterator = this.outgoingEdges.values().iterator();
    while (iterator.hasNext()) {
      CellDependency dependency = (CellDependency) iterator.next();
      dependency.removeDependency(source, target);
      if (dependency.isRemovable()) {
        iterator.remove();
        dependency.getTarget().getIncomingEdges().remove(dependency);
      }
    }
    RuntimeCell parent = (RuntimeCell) this.getParent();
    if (parent != null) {
      parent.removeDependency(source, target);
    }
  }

  public final void clearSources() {
    int size = this.activeSources.size();
    // The whole set size is subtracted in one step, so the ancestors lose exactly these sources.
    this.activeSources.clear();
    this.updateActive(null, -size, true);
  }

  public final void addSource(Object source) {
    if (source == null) {
      return;
    }
    // A duplicate leaves the set unchanged; updateActive then logs a warning instead of counting
    // it twice.
    boolean statusChanged = this.activeSources.add(source);
    this.updateActive(source, 1, statusChanged);
  }

  final void removeSource(Object source) {
    // Removing an object that is not held logs a warning and changes no count.
    boolean readyForUpdate = this.activeSources.remove(source);
    this.updateActive(source, -1, readyForUpdate);
  }

  protected boolean canPropagate() {
    return true;
  }

  // Adds delta to this cell's active count and to every ancestor's.
  private void updateActive(Object source, int delta, boolean b) {
    // Example: adding a source to a cell with a parent and a grandparent raises all three counts
    // by 1. A cell whose canPropagate is false stops the update there, leaving itself and its
    // ancestors unchanged.
    if (b) {
      if (!this.canPropagate()) {
        return;
      }
      this.activeCount += delta;
      if (this.getParent() != null) {
        ((RuntimeCell) this.getParent()).updateActive(source, delta, true);
      }
    } else {
      HeadwayLogger.info("[LSRCell] Warning: Possible state problem in LSRCell '" + this.getName() + "'");
    }
  }

  public final boolean hasSource(Object source) {
    return this.activeSources.contains(source);
  }

  public final Set getSources() {
    return Collections.unmodifiableSet(this.activeSources);
  }

  /**
   * Opens every ancestor of this cell, so the cell shows in its model.
   */
  public final void reveal() {
    for (Cell cell = this.getParent(); cell != null; cell = cell.getParent()) {
      cell.setExpanded(true);
    }
  }

  public final boolean isIdle() {
    // True when no sources remain on this cell or on any descendant whose counts reached it.
    return this.activeCount == 0;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  public final int getFlags() {
    return this.flags;
  }

  void reset() {
    this.cachedDepth = -1;
    this.pathCache = null;
    this.activeSources.clear();
    this.activeCount = 0;
    this.flags = 0;
    // Every outgoing edge is emptied. The synthetic ones then count as removable and are unlinked,
    // while the others stay as empty edges.
    Iterator iterator = this.outgoingEdges.values().iterator();
    while (iterator.hasNext()) {
      CellDependency dependency = (CellDependency) iterator.next();
      dependency.clearDependencies();
      if (dependency.isRemovable()) {
        iterator.remove();
        dependency.getTarget().getIncomingEdges().remove(dependency);
      }
    }
    // Incoming edges are dropped without touching their source cells.
    this.incomingEdges.clear();
    if (this.hasNestedGrid()) {
      ((LayerNode) this.getNestedGrid()).refresh();
    }
  }
}
