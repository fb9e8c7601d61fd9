/*
 * Walks the cells of one model, or of all models, in an LSRuntime and recomputes integer flags.
 * Each edge gets the bitwise OR of its dependencies' weights. Each cell gets flags from its key
 * value or from its sources, then ORs its flags into its parent. Subclasses supply the per-object
 * values by overriding getSourceFlags and getDependencyWeight.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.metrics.EdgeWeights;

import java.util.Iterator;
import java.util.List;

public class DependencyPropagator {

  /**
   * Returns the flags for an object attached to a cell; 0 by default.
   */
  public int getSourceFlags(Object tag) {
    return 0;
  }

  /**
   * Returns the weight of the dependency's underlying edge, or 0 if it has none.
   */
  public int getDependencyWeight(LSRDependency dep) {
    Edge e = dep.getEdge();
    if (e != null) {
      return EdgeWeights.getWeight(e, 0, true);
    } else {
      return 0;
    }
  }

  public final void propagate(LSRuntime system) {
    this.propagateFrom(system, null);
  }

  public final void propagateFrom(LSRuntime system, LayerCollection originLayers) {
    // A null originLayers processes every model; otherwise only the model that is the same object
    // as originLayers is processed.
    for (int i = 0; i < system.getModelCount(); i++) {
      LayerCollection graph = system.getModel(i);
      if (originLayers == null) {
        this.propagateLayers(graph);
      } else if (graph == originLayers) {
        this.propagateLayers(graph);
      }
    }
  }

  public final void propagateGraph(LayeringRuntime layers) {
    this.propagateLayers(layers);
  }

  private void propagateLayers(Grid layers) {
    for (int i = 0; i < layers.getRowCount(); i++) {
      CellGroup layer = layers.getRow(i);
      for (int j = 0; j < layer.getCellCount(); j++) {
        RuntimeCell cell = (RuntimeCell) layer.getCell(j);
        this.propagateCell(cell);
      }
    }
  }

  public final void propagateCell(RuntimeCell cell) {
    // Flags are zeroed first so that ORs from an earlier pass do not accumulate.
    cell.setFlags(0);
    if (cell.hasNestedGrid()) {
      this.propagateLayers(cell.getNestedGrid());
    }
    Iterator i = cell.overrideIterator();
    while (i.hasNext()) {
      this.computeEdgeFlags((CellDependency) i.next());
    }
    // A keyed cell's flags are set from the key value alone, replacing any bits ORed in so far. An
    // unkeyed cell ORs together the flags of all its active sources.
    if (cell.getKey() != null && cell.getKey().getValue() != null) {
      cell.setFlags(this.getSourceFlags(cell.getKey().getValue()));
    } else {
      for (Object source : cell.getSources()) {
        int flags = this.getSourceFlags(source);
        cell.setFlags(cell.getFlags() | flags);
      }
    }
    if (cell.getParent() != null) {
      this.inheritFlags(cell, (RuntimeCell) cell.getParent());
    }
  }

  protected final void inheritFlags(RuntimeCell child, RuntimeCell parent) {
    parent.setFlags(parent.getFlags() | child.getFlags());
  }

  public final void computeEdgeFlags(CellDependency edge) {
    int flags = 0;
    for (LSRDependency dep : (List<LSRDependency>) edge.getDependencies()) {
      // Weights are combined with bitwise OR, not added: weights 1 and 2 give 3, and so do 3 and
      // 1.
      flags |= this.getDependencyWeight(dep);
    }
    edge.setFlags(flags);
  }
}
