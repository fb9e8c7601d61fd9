/*
 * Shows a small expand/collapse marker for a cell. The constructor registers the node with its
 * CellWidget, asks ExpandCollapseAction for the label that matches the cell model's state, and
 * maps that label to a symbol drawn by a JLabel. Callers size and place the marker through
 * getLabelWidth and positionLabel, and paint draws the label through the canvas's renderer pane.
 * release drops the canvas and cell references, after which paint does nothing.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.operation.ExpandCollapseAction;

import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * A specialised LayeredNode that shows an expand/collapse marker for a cell.
 */
public class VisibilityMarkerNode extends LayeredNode {
  
  private DiagramCanvas owner;
  
  LayerCell item;
  
  String symbol = null;
  
  String text = null;
  
  JLabel label = null;
  
  int yOffset;
  
  @Override
  void release() {
    owner = null;
    item = null;
  }
  
  public VisibilityMarkerNode(
      DiagramCanvas canvas, CellWidget cellWidget, LayerCell cell, int order, boolean primary) {
    
    this.owner = canvas;
    this.item = cell;
    this.order = order;
    cellWidget.addMarker(this);
    
    // The label depends on the cell model, the widget's current cell state and the primary flag.
    text = ExpandCollapseAction.getActionLabel(item.getModel(), cellWidget.cellState.value, primary);
    
    // set the label
    if (text.equals(ExpandCollapseAction.COLLAPSE_LABEL)) {
      // Only these three labels map to a symbol. Any other text leaves symbol and label null, so
      // the marker has zero width and is never drawn.
      symbol = "-";
    } else if (text.equals(ExpandCollapseAction.EXPAND_LABEL)) {
      symbol = "+";
    } else if (text.equals(ExpandCollapseAction.PHYSICAL_EXPAND_LABEL)) {
      symbol = "*";
    }

    // Make a subcomponent to render the marker.
    if (symbol != null) {
      if("-".equals(symbol)) {
        // The minus is rendered inside an HTML pre block, and its yOffset of 12 lifts it further
        // than "+" (4) or "*" (2).
        this.label = new JLabel("<html><pre>-");
        this.yOffset = 12;
      }
      else {
        this.label = new JLabel(symbol);
        this.yOffset = "+".equals(symbol) ? 4 : 2;
      }
      // The values 1 and 4 are SwingConstants.TOP and SwingConstants.RIGHT.
      this.label.setVerticalAlignment(1);
      this.label.setHorizontalAlignment(4);
      
      Dimension prefSize = this.label.getPreferredSize();
      // Sizing the label to its preferred size gives it its natural dimensions before any
      // painting.
      this.label.setSize(prefSize);

    }
    
  }
  
  @Override
  public Object getSelectable() {
    // The marker node itself is the selectable object, and it has no model object.
    return this;
  }
  
  @Override
  public Object getModelObject() {
    return null;
  }
  
  public LayerCell getItem() {
    return item;
  }
  
  @Override
  public String toString() {
    return this.text + " " + item.getModel().getFullName();
  }
  
  /**
   * Return the expected width that this marker will occupy.
   */
  public int getLabelWidth() {
    if (label != null) {
      return label.getPreferredSize().width;
    }
    
    return 0;
  }
  
  /**
   * Places the marker label relative to the given rectangle.
   */
  public void positionLabel(Rectangle tweak) {
    
    if (label != null) {
      Dimension prefSize = label.getPreferredSize();
      // For example, a "+" marker placed against a rectangle at (100, 50) gets bounds at (105,
      // 51), because 5 is added to x and y and yOffset 4 is subtracted from y.
      Rectangle bounds = new Rectangle(tweak);
      bounds.width = prefSize.width;
      bounds.height = prefSize.height;
      
      bounds.x += 5;
      bounds.y += 5;
      
      bounds.y -= yOffset;
      
      updateBounds(bounds);
    }
    
  }
  
  public void paint(PPaintContext paintContext) {
    
    if (owner == null) {
      return;
    }
    
    // Painting is skipped while any activity is scheduled on the root, such as a running
    // animation.
    if (getRoot().getActivityScheduler().getActivitiesReference().size() > 0) {
      return;
    }
    
    // The marker is drawn only when long names are shown, and its colour is taken from the cell's
    // view on every paint.
    if (label != null && owner.getViewSettings().isShowLongNames()) {
      label.setForeground(item.view.getForegroundFor(item));
      
      paintContext.getGraphics().setRenderingHints(renderingHints);
      // The label is stamped into this node's current bounds, and the final true asks the renderer
      // pane to validate it first.
      owner.rendererPane.paintComponent(paintContext.getGraphics(), label, owner,
          (int) getX(), (int) getY(), (int) getWidth(),
          (int) getHeight(), true);
      
    }

  }

}
