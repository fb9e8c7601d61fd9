package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.LayerRule;

import edu.umd.cs.piccolo.PNode;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Base of the nodes on the layered diagram: cells, gaps, markers and edges. Holds the paint depth,
 * the selection, highlight and pin state, and whether the renderer style must be applied again.
 */
public class LayeredNode extends PNode {

  /** Paint depth of this node; children of a cell lie deeper. */
  protected int depth;

  /** Order of this node among the nodes of its cell. */
  protected int order;

  protected boolean selected = false;

  protected boolean highlighted = false;

  protected boolean pinned = false;

  protected boolean transientNode = false;

  private boolean styleDirty = true;

  /** Hints set on the graphics while a node paints a Swing component. */
  protected static final RenderingHints renderingHints = new RenderingHints(
      RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

  static {
    renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  /** Fill of a highlighted drop target. */
  protected static final Paint highlightPaint = new Color(255, 200, 0, 128);

  /**
   * Clears the references of a node that leaves the diagram.
   */
  void reset() {
  }

  /**
   * Drops the node's references to its canvas and item.
   */
  void release() {
    reset();
  }

  public int getDepth() {
    return depth;
  }

  public Object getKey() {
    return this;
  }

  public Object getUserObject() {
    return null;
  }

  public Object getModelObject() {
    return getUserObject();
  }

  /**
   * The object that a click on this node selects.
   */
  public Object getSelectable() {
    return getModelObject();
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      setStyleDirty(true);
      repaint();
    }
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public void setHighlighted(boolean highlighted) {
    if (this.highlighted != highlighted) {
      this.highlighted = highlighted;
      setStyleDirty(true);
      repaint();
    }
  }

  public boolean isPinned() {
    return pinned;
  }

  public boolean isTransient() {
    return transientNode;
  }

  public boolean isStyleDirty() {
    return styleDirty;
  }

  public void setStyleDirty(boolean dirty) {
    styleDirty = dirty;
  }

  /**
   * True when both nodes stand for the same model object.
   */
  public boolean isEquivalentTo(LayerRule rule) {
    return rule != null && rule == getUserObject();
  }

  public void updateBounds(Rectangle r) {
    setBounds(r.x, r.y, r.width, r.height);
  }

  /**
   * Tells the listeners of the full bounds that this node moved or changed size.
   */
  public void signalBoundsChanged() {
    invalidateFullBounds();
    repaint();
  }
}
