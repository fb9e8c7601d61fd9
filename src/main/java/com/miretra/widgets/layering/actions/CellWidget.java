package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.LayeringModel;
import com.miretra.widgets.layering.LayerItem;
import com.miretra.widgets.layering.ViewSettings;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of one diagram's nodes: finds the node of a cell, holds the view settings, the
 * expand/collapse markers and the outline drawn from a dragged cell to the pointer.
 */
public class CellWidget {

  /**
   * The layering model whose layer kinds decide the expand/collapse markers.
   */
  public static class CellState {
    public LayeringModel value;
  }

  /**
   * Whether the expand/collapse markers are shown.
   */
  public static class VisibilitySettings {
    public boolean enabled = true;
  }

  final ViewSettings settings;

  final CellState cellState = new CellState();

  VisibilitySettings visibilitySettings = new VisibilitySettings();

  /** When set, every cell takes the height of its row. */
  boolean fixedRowHeight = false;

  /** Outline from outlineTarget to outlinePoint, shown while a cell is dragged. */
  boolean showOutline = false;

  LayerItem outlineTarget;

  Point2D outlinePoint;

  private final Map nodes = new HashMap();

  private final List markers = new ArrayList();

  public CellWidget(ViewSettings settings) {
    this.settings = settings;
  }

  /**
   * Records a node under its model object; a gap node is recorded under itself.
   */
  public void register(LayeredNode node) {
    Object key = node.getUserObject() != null ? node.getUserObject() : node;
    nodes.put(key, node);
  }

  /**
   * The node of a cell, or of an override or dependency drawn as an arrow.
   */
  public LayeredNode findNode(Object item) {
    return (LayeredNode) nodes.get(item);
  }

  public void addMarker(VisibilityMarkerNode marker) {
    markers.add(marker);
  }

  /**
   * Forgets every node, as before the diagram is built again.
   */
  public void clear() {
    for (java.util.Iterator it = nodes.values().iterator(); it.hasNext();)
      ((LayeredNode) it.next()).release();
    nodes.clear();
    markers.clear();
  }
}
