/*
 * Resolves arbitrary objects to cells of a layered grid and records dependencies between them as
 * edges. getCell searches cell filters for the most specific match and caches the answer per
 * object, or caches ABSENT when nothing matched. A name map built lazily from cell keys serves as
 * a shortcut. addDependency maps both ends to cells, climbs to their first leaf ancestors and
 * compares rows through checkOrder. The result chooses between a ZeroDependency for an allowed
 * direction and a violating CellDependency. Violation totals sum those of each layer, and reset
 * drops the caches so lookups start over.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Filter;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayeringRuntime extends LayerCollection
    implements RuntimeAggregate {

  /**
   * Maps a selector object to its cell, or to ABSENT after a failed search. Filled by getCell and
   * findCell and emptied only by reset(true).
   */
  protected final HashMap cellsByObject = new HashMap();

  /**
   * Maps key text to a cell and is built on first use by getCellsByName; null means it must be
   * rebuilt.
   */
  protected Map cellsByName = null;

  /**
   * Maps a cell to its findRootCell result, so repeated dependencies from the same cell skip the
   * path walk.
   */
  protected Map parentCache = new HashMap();

  // Stored for objects that were looked up and matched no cell.
  protected static final Object ABSENT = new Object();

  protected LayeringRuntime(LSRuntime owner) {
    super(owner);
  }

  public final RuntimeGroup getLayer(int p) {
    return (RuntimeGroup) super.getRow(p);
  }

  public final int countViolations() {
    int count = 0;
    for (int p = 0; p < this.rows.size(); p++) {
      count += this.getLayer(p).countViolations();
    }
    return count;
  }

  public final List getViolations() {
    List violations = new ArrayList();
    for (int p = 0; p < this.rows.size(); p++) {
      violations.addAll(this.getLayer(p).getViolations());
    }
    return violations;
  }

  public final int getTotalEdgeCount() {
    int count = 0;
    for (int p = 0; p < this.rows.size(); p++) {
      count += this.getLayer(p).countWarnings();
    }
    return count;
  }

  public final void removeDependency(Object source, Object target) {
    // getCell may itself record the source object in the caches and on the found cell before the
    // removal runs.
    RuntimeCell sep = this.getCell(source);
    if (sep != null && !sep.isExcluded()) {
      sep.removeDependency(source, target);
    }
  }

  public final void removeSource(Object source, boolean clear) {
    // Dependencies from source are dropped on the cell and on all its ancestors. With clear set,
    // the object also leaves the cell's active sources, which lowers the active counts up the
    // tree.
    RuntimeCell sep = this.getCell(source);
    if (sep != null && !sep.isExcluded()) {
      sep.dropDependenciesFrom(source);
      if (clear) {
        sep.removeSource(source);
      }
    }
  }

  public final CellDependency addDependency(LSRDependency dep) {
    CellDependency edge = null;
    // A dependency is kept only when both ends resolve to distinct cells that are not excluded. By
    // default neither may be an ancestor of the other. Otherwise null comes back and nothing is
    // stored.
    RuntimeCell source = this.getCell(dep.getSource());
    if (source != null && !source.isExcluded()) {
      RuntimeCell target = this.getCell(dep.getTarget());
      if (target != null && target != source && !target.isExcluded()
          && (!this.allowsBidirectional()
              || !(source.isAncestorOf(target) || target.isAncestorOf(source)))) {
        edge = this.findOrCreateEdge(source.getPathToRoot(), target.getPathToRoot());
        if (edge != null) {
          edge.addDependency(dep);
        }
      }
    }
    return edge;
  }

  protected boolean allowsBidirectional() {
    return true;
  }

  private CellDependency findOrCreateEdge(RuntimeCell[] sourcePath, RuntimeCell[] targetPath) {
    // Edges are placed between the first leaf on each path, cached per starting cell; this is null
    // when the path holds no leaf.
    RuntimeCell sourceRoot = (RuntimeCell) this.parentCache.get(sourcePath[0]);
    if (sourceRoot == null) {
      sourceRoot = sourcePath[0].findRootCell();
      this.parentCache.put(sourcePath[0], sourceRoot);
    }
    RuntimeCell targetRoot = (RuntimeCell) this.parentCache.get(targetPath[0]);
    if (targetRoot == null) {
      targetRoot = targetPath[0].findRootCell();
      this.parentCache.put(targetPath[0], targetRoot);
    }

    // checkOrder fills this with the path positions of the first pair sharing a grid. If either
    // value stays -1, no comparable pair exists and the method returns null.
    int[] depthInfo = { -1, -1 };

    // Allowed direction: a ZeroDependency is normally used, but an existing uncounted leaf edge
    // joining exactly these two cells is reused.
    if (this.checkOrder(sourcePath, targetPath, depthInfo,
        sourcePath[0].findBoundaryCell(), targetPath[0].findBoundaryCell())
        && depthInfo[0] > -1
        && depthInfo[1] > -1) {
      CellDependency edge = null;
      if (this.allowsBidirectional()) {
        edge = this.findExistingEdge(sourcePath, targetPath);
      }
      if (edge == null || edge.isCounted()) {
        return this.getOrCreateEdge(true, sourcePath[0], targetPath[0], sourceRoot,
            targetRoot);
      } else {
        // An uncounted edge elsewhere on the paths turns this dependency into a violating edge as
        // well.
        if (edge.sourceCell == sourcePath[0] && edge.targetCell == targetPath[0]) {
          return edge;
        } else {
          return this.getOrCreateEdge(false, sourcePath[0], targetPath[0], sourceRoot,
              targetRoot);
        }
      }
    } else if (depthInfo[0] > -1 && depthInfo[1] > -1) {
      CellDependency edge = null;
      if (this.allowsBidirectional()) {
        edge = this.findExistingEdge(sourcePath, targetPath);
      }
      if (edge == null || !edge.isCounted()) {
        return this.getOrCreateEdge(false, sourcePath[0], targetPath[0], sourceRoot,
            targetRoot);
      } else {
        if (edge.sourceCell == sourcePath[0] && edge.targetCell == targetPath[0]) {
          return edge;
        } else {
          return this.getOrCreateEdge(true, sourcePath[0], targetPath[0], sourceRoot,
              targetRoot);
        }
      }
    }
    return null;
  }

  // Records the first pair of path cells that share a grid and tells whether
  // the source row comes before the target row.
  private boolean checkOrder(RuntimeCell[] sourcePath, RuntimeCell[] targetPath, int[] depthInfo,
      RuntimeCell sourceBoundary, RuntimeCell targetBoundary) {

    // Without a boundary cell on either path, depthInfo stays -1 and the caller stores nothing.
    if (sourceBoundary == null || targetBoundary == null) {
      return false;
    }

    // The target's enclosing cell is its parent when the target is a group, otherwise its
    // grandparent, and then only when the parent is a group. If that cell is neither the source
    // boundary's parent nor one of its ancestors, both positions become 0 and the pair counts as
    // out of order.
    if (targetBoundary.isGroup()) {
      if (targetBoundary.getParent() != null 
            && targetBoundary.getParent() != sourceBoundary.getParent()
            && !targetBoundary.getParent().isAncestorOf(sourceBoundary)) {
        depthInfo[0] = 0;
        depthInfo[1] = 0;
        return false;
      }
    } else {
      if (targetBoundary.getParent() != null
            && targetBoundary.getParent().isGroup()
            && targetBoundary.getParent().getParent() != null
            && targetBoundary.getParent().getParent() != sourceBoundary.getParent()
            && !targetBoundary.getParent().getParent().isAncestorOf(sourceBoundary)) {
        depthInfo[0] = 0;
        depthInfo[1] = 0;
        return false;
      }
    }

    // Source ancestors are scanned nearest first. The inner scan stops at a shared ancestor, since
    // the cells above it lie on both paths.
    for (int i = 0; i < sourcePath.length; i++) {
      for (int j = 0; j < targetPath.length; j++) {
        if (sourcePath[i] == targetPath[j])
          break;
        if (sourcePath[i].getGroup().getGrid() == targetPath[j].getGroup().getGrid()) {
          // Strict layering requires the source row index to be exactly one less than the
          // target's: row 1 to row 2 passes, row 0 to row 2 fails. Without strict layering any
          // lower index passes. Either way, the first pair in a shared grid decides.
          if (this.strictLayering && sourcePath[i].getGroup().getIndex() == targetPath[j].getGroup().getIndex() - 1 || (!this.strictLayering
              && sourcePath[i].getGroup().getIndex() < targetPath[j].getGroup().getIndex())) {
            depthInfo[0] = i;
            depthInfo[1] = j;
            return true;
          } else {
            depthInfo[0] = i;
            depthInfo[1] = j;
            return false;
          }
        }
      }
    }
    return false;
  }

  private CellDependency findExistingEdge(RuntimeCell[] sourcePath, RuntimeCell[] targetPath) {
    CellDependency edge = null;
    for (int i = 0; i < sourcePath.length; i++) {
      for (int j = 0; j < targetPath.length; j++) {
        if (sourcePath[i] == targetPath[j])
          break;
        edge = (CellDependency) sourcePath[i].getEdgeTo(targetPath[j]);
        // Only a non-synthetic edge whose two ends are both leaves counts as existing.
        if (edge != null && !edge.isSynthetic()) {
          if (edge.sourceCell.isLeaf() && edge.targetCell.isLeaf())
            return edge;
        }
      }
    }
    return null;
  }

  private CellDependency getOrCreateEdge(boolean makeSynthetic,
      RuntimeCell source,
      RuntimeCell target,
      RuntimeCell newSource,
      RuntimeCell newTarget) {

    // New zero-edges need a layering system that allows editing; without it the dependency is
    // dropped.
    if (makeSynthetic && !this.getLayeringSystem().allowsEditing()) {
      return null;
    }
    if (this.canConnect(newSource, newTarget)) {
      CellDependency result = (CellDependency) newSource.getEdgeTo(newTarget);

      // Zero-edge request: an existing ZeroDependency or counted edge is reused, and an uncounted
      // plain edge makes the call return null. Only a free slot gets a new synthetic
      // ZeroDependency.
      if (makeSynthetic) {
        if (result instanceof ZeroDependency) {
          return result;
        } else if (result instanceof CellDependency && result.isCounted()) {
          return result;
        } else if (result instanceof CellDependency) {
          return null;
        } else if (result == null) {
          ZeroDependency zd = new ZeroDependency(newSource, newTarget);
          zd.synthetic = true;
          newSource.addEdge(zd);
          return zd;
        }
      } else {
        // A violating edge replaces any ZeroDependency on this pair, which is unlinked and emptied
        // first.
        if (result instanceof ZeroDependency) {
          newSource.removeOverride(result);
          result.clearDependencies();
          result = null;
        }
        if (result instanceof CellDependency) {
          return result;
        } else if (result == null) {
          // New violating edges are marked synthetic, so they are never counted and become
          // removable once their dependencies are gone.
          CellDependency edge = new CellDependency(newSource, newTarget);
          edge.synthetic = true;
          newSource.addEdge(edge);
          return edge;
        }
      }
    }
    return null;
  }

  protected boolean canConnect(RuntimeCell a, RuntimeCell b) {

    if (a == null || b == null) {
      return false;
    }

    if (a == b) {
      return false;
    }

    if (this.allowsBidirectional() && (a.isAncestorOf(b) || b.isAncestorOf(a))) {
      return false;
    }

    return true;
  }

  public final RuntimeCell getCellByName(String name) {
    RuntimeCell result = null;
    // The name map is tried first. On a miss the grids, nested ones included, are walked and each
    // key object itself is compared with the name.
    if (this.getCellsByName() != null) {
      result = (RuntimeCell) this.getCellsByName().get(name);
    }
    if (result == null) {
      return this.findCellByName(this, name);
    } else {
      return result;
    }
  }

  private final RuntimeCell findCellByName(Grid grid, String name) {
    for (int i = 0; i < grid.getRowCount(); i++) {
      CellGroup layer = grid.getRow(i);
      for (int j = 0; j < layer.getCellCount(); j++) {
        Cell cell = layer.getCell(j);
        if (cell.getKey() != null) {
          if (cell.getKey().equals(name)) {
            return (RuntimeCell) cell;
          }
        }
        if (cell.hasNestedGrid()) {
          RuntimeCell result = this.findCellByName(cell.getNestedGrid(), name);
          if (result != null) {
            return result;
          }
        }
      }
    }
    return null;
  }

  public RuntimeCell getCell(Object selector) {

    RuntimeCell cell = null;

    Lookup lookup = new Lookup();

    // The root's own filters are checked first, and a match there wins over every cache.
    this.searchNode(this.getRoot(), selector, lookup);

    if (lookup.node != null) {
      return (RuntimeCell) lookup.node;
    } else {
      if (this.getCellsByName() != null) {
        // A name match counts only for a leaf cell. It is then cached for this object, and the
        // object becomes one of the cell's sources.
        cell = (RuntimeCell) this.getCellsByName().get(selector.toString());
        if (cell != null && !cell.isLeaf()) {
          cell = null;
        }
      }
      if (cell == null) {
        // ABSENT means an earlier search found nothing, so the search is not repeated. An object
        // not yet seen triggers a full search that stores its result.
        Object result = this.cellsByObject.get(selector);
        if (result == ABSENT) {
          cell = null;
        } else if (result != null) {
          cell = (RuntimeCell) result;
        } else {
          cell = this.findCell(selector, true);
        }
      } else if (this.cellsByObject.get(selector) == null) {
        this.cellsByObject.put(selector, cell);
        cell.addSource(selector);
      }
    }

    return cell;

  }

  public RuntimeCell findCell(Object selector, boolean store) {

    Lookup lookup = new Lookup();

    // The root is searched before the layers, so the layers' filters can only replace its match
    // with a more specific one. A non-specific root match ends the search there.
    this.searchNode(this.getRoot(), selector, lookup);
    this.searchLayers(this, selector, lookup);

    RuntimeCell result = (RuntimeCell) lookup.node;
    // With store set, a found cell is cached and records the selector as a source, and a miss is
    // cached as ABSENT.
    if (store) {
      if (result != null) {
        this.cellsByObject.put(selector, result);
        result.addSource(selector);
      } else {
        this.cellsByObject.put(selector, ABSENT);
      }
    }

    return result;
  }

  private void searchLayers(Grid grid, Object s, Lookup lookup) {
    // Stops once a filter that is not specific has matched. Child grids are searched only when the
    // cell is expanded or transparent.
    for (int i = 0; i < grid.getRowCount() && !lookup.isUnresolved(); i++) {
      CellGroup layer = grid.getRow(i);
      for (int j = 0; j < layer.getCellCount() && !lookup.isUnresolved(); j++) {
        Cell cell = layer.getCell(j);
        this.searchNode(cell, s, lookup);
        if (cell.hasNestedGrid()) {
          if (cell.isExpanded() || cell.isTransparent()) {
            this.searchLayers(cell.getNestedGrid(), s, lookup);
          }
        }
      }
    }
  }

  private void searchNode(Cell node, Object s, Lookup lookup) {
    for (int i = 0; i < node.getFilterCount() && !lookup.isUnresolved(); i++) {
      Filter selector = node.getFilter(i);
      if (selector.matches(s)) {
        // A later filter replaces the held match only if the held filter matches it, so the more
        // specific filter wins.
        if (lookup.selector == null || lookup.selector.matches(selector)) {
          lookup.node = node;
          lookup.selector = selector;
        }
      }
    }
  }

  public Map getCellsByObject() {
    return this.cellsByObject;
  }

  protected Map getCellsByName() {
    // Built once from getAllCells; when two keys have the same text, the later cell in that list
    // wins.
    if (this.cellsByName == null) {
      this.cellsByName = new HashMap();
      List cells = this.getAllCells();
      for (int i = 0; i < cells.size(); i++) {
        RuntimeCell cell = (RuntimeCell) cells.get(i);
        if (cell.getKey() != null) {
          this.cellsByName.put(cell.getKey().toString(), cell);
        }
      }
    }
    return this.cellsByName;
  }

  protected void resetAll() {
    this.reset(true);
  }

  protected void reset(boolean clearObjectMap) {
    // reset(false) keeps the object-to-cell map. It still clears the name map, the root cache, the
    // root cell's state and each layer's cache.
    if (clearObjectMap)
      this.cellsByObject.clear();
    this.cellsByName = null;
    this.parentCache.clear();
    ((RuntimeCell) this.getRoot()).reset();
    for (int p = 0; p < this.rows.size(); p++) {
      this.getLayer(p).invalidateCache();
    }
  }

  /**
   * Carries the best match found so far through searchNode and searchLayers.
   */
  private class Lookup {

    Cell node;

    Filter selector;

    /**
     * True once the held filter is not specific, which stops the searches; a specific one lets them
     * go on to a more specific filter. False before any match.
     */
    boolean isUnresolved() {
      return (this.selector != null) ? !this.selector.isSpecific() : false;
    }
  }
}
