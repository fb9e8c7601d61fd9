/*
 * Contract for a renderer that is also a Swing component. In LayerCellLabel, configure sets the
 * text, clears the border and aligns the text, while applyStyle takes the border, font, colours
 * and enabled state from the get…For methods, which read the item's selection and highlight state.
 */
package com.miretra.widgets.layering;

import com.miretra.foundation.model.ModelComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.border.Border;

/**
 * Renders layer items as components and supplies their style.
 * 
 */
public interface CellRenderer {

  public abstract Component asComponent();

  public abstract void configure(LayerItem source, ModelComponent target);

  public abstract void applyStyle(LayerItem source, ModelComponent target);

  /**
   * LayerCellLabel measures this again on every call: bold-capable labels are measured in the bold
   * font, and the others get a 15% margin.
   */
  public abstract int preferredWidth();

  public abstract Border getBorderFor(LayerItem source);

  public abstract Font getFontFor(LayerItem source);

  public abstract Color getForegroundFor(LayerItem source);

  public abstract Color getBackgroundFor(LayerItem source);

  public abstract boolean isEnabledFor(LayerItem source);

}
