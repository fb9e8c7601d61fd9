package com.miretra.seaview.browser.windowlets.diagrams.patterns;

import com.miretra.foundation.layering.Layer;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Tells, in the tool tip of a component, the item it shows and the kind of layer (such as
 * "bundle") that the item's name stands for as a pattern, where the pattern provider knows one.
 */
public class PatternHighlighter extends MouseAdapter {

  private final LayeringModel patternProvider;

  private final ComponentSupplier supplier;

  /**
   * @param model the model the items belong to (may be null before one is loaded)
   */
  public PatternHighlighter(LayeringModel patternProvider, ModelComponent model, ComponentSupplier supplier) {
    this.patternProvider = patternProvider;
    this.supplier = supplier;
    if (supplier.getComponent() instanceof JComponent)
      ToolTipManager.sharedInstance().registerComponent((JComponent) supplier.getComponent());
    supplier.getComponent().addMouseListener(this);
  }

  public void mouseEntered(MouseEvent e) {
    if (supplier.getComponent() instanceof JComponent)
      ((JComponent) supplier.getComponent()).setToolTipText(getText());
  }

  /** @return the item's full name and its layer kind, or null with no item */
  String getText() {
    Element2 item = supplier.getModel();
    if (item == null)
      return null;
    String name = item.getFullName(false);
    String kind = patternProvider != null ? patternProvider.getLayerType(new Layer(name)) : null;
    return kind != null ? name + " (" + kind + ")" : name;
  }
}
