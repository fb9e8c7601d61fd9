package com.miretra.widgets.layering;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.RuntimeCell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Label that renders the text and style of a layer cell.
 */
public class LayerCellLabel extends JLabel implements CellRenderer {

  protected final ViewSettings settings;

  public LayerCellLabel(ViewSettings settings) {
    this.settings = settings;
  }

  @Override
  public final Component asComponent() {
    return this;
  }

  /**
   * 
   * @see com.miretra.widgets.layering.CellRenderer#configure(com.miretra.widgets.layering.LayerItem,
   *      com.miretra.foundation.model.ModelComponent)
   */
  public void configure(LayerItem source, ModelComponent target) {

    // configure my label
    setText(getDisplayText(source));
    setBorder(LayerRule.BORDER_NONE);
    setOpaque(true);
    // An expanded cell, whose nested cells are drawn inside it below its text, is top-aligned and
    // uses the subclass text alignment; every other cell is centred both ways.
    if (source.getModel().hasNestedGrid() && source.getModel().isExpanded()) {
      setVerticalAlignment(SwingConstants.TOP);
      setHorizontalAlignment(getTextAlignment());
    } else {
      setVerticalAlignment(SwingConstants.CENTER);
      setHorizontalAlignment(SwingConstants.CENTER);
    }
  }

  /**
   * Subclasses override this to place the text of an expanded root cell; the default centres it.
   */
  protected int getTextAlignment() {
    return SwingConstants.CENTER;
  }

  /**
   * 
   * @see com.miretra.widgets.layering.CellRenderer#applyStyle(com.miretra.widgets.layering.LayerItem,
   *      com.miretra.foundation.model.ModelComponent)
   */
  public void applyStyle(LayerItem source, ModelComponent target) {
    setText(getDisplayText(source));
    setBorder(getBorderFor(source));
    setFont(getFontFor(source));
    setBackground(getBackgroundFor(source));
    setForeground(getForegroundFor(source));
    setEnabled(isEnabledFor(source));
  }

  /**
   * The name wins over the description when both are on. With labels off, or with no user object,
   * the text is empty. The result is never null.
   */
  protected String getDisplayText(LayerItem source) {
    String res = "";
    if (settings.isShowLabels()) {
      if (settings.isShowName())
        res = source.getModel().getName();
      else if (settings.isShowDescription())
        if (source.getModel().getPattern() != null)
          res = source.getModel().getPattern().toString();
    }

    // truncate long labels of collapsed cells
    if (settings.isTruncateLabels() && !source.getModel().isExpanded()) {
      // A label of 12 characters becomes its first 8 plus "...", 11 in all; labels of 10
      // characters or fewer stay whole.
      if (res != null && res.length() > 10)
        res = res.substring(0, 8) + "...";
    }

    return res == null ? "" : res;
  }

  protected boolean isTextAllowed(RuntimeCell cell) {
    boolean res = true;

    if (cell.isPointingAtLayer()) {

      // names are nameable but can't contain commas, question marks or
      // asterisks
      if (settings.isAllowAnyText())
        res = true;
      else {
        // This calls toString on the user object, so a nameable cell needs a non-null user object
        // when text is restricted.
        if (cell.getPattern().toString().indexOf(",") != -1 ||
            cell.getPattern().toString().indexOf("?") != -1 ||
            cell.getPattern().toString().indexOf("*") != -1)
          res = false;
      }
    } else {
      // cells that aren't nameable allow no text
      res = false;
    }

    return res;
  }

  /**
   * Caches the width of this label, taking into account all the fonts that
   * could be used by it.
   */
  private int cachedWidth = 0;

  /**
   * The bold font is set only for measuring and then restored, so the width covers the widest
   * font. Otherwise a 15% margin is added: 100 px becomes 115.
   */
  private void updateWidth() {

    if (isBoldFont()) {
      // measure with the bold font, then restore the current one
      Font oldFont = this.getFont();
      this.setFont(LayerRule.BOLD_FONT);
      cachedWidth = asComponent().getPreferredSize().width;
      this.setFont(oldFont);

    } else {
      // add a bit of margin
      cachedWidth = (int) (asComponent().getPreferredSize().width * 1.15);
    }
  }

  /**
   * Returning false keeps selected cells in the plain font and switches width measuring to the 15%
   * margin.
   */
  protected boolean isBoldFont() {
    return true;
  }

  /**
   * The width is recomputed on every call; cachedWidth only holds the last result.
   */
  public int preferredWidth() {
    updateWidth();
    return cachedWidth;
  }

  public Color getBackgroundFor(LayerItem source) {
    return source.getModel().getColor(source.isHighlighted());
  }

  public Border getBorderFor(LayerItem source) {
    Border res = LayerRule.BORDER_NONE;
    // The combined case must be tested first, or it would fall into the selected-only branch.
    if (source.isSelected() && source.isHighlighted())
      res = LayerRule.BORDER_SELECTED_HIGHLIGHTED;
    else if (source.isSelected())
      res = LayerRule.BORDER_SELECTED;
    else if (source.isHighlighted())
      res = LayerRule.BORDER_HIGHLIGHTED;
    return res;
  }

  public Font getFontFor(LayerItem source) {
    if (source.isSelected() && isBoldFont())
      return LayerRule.BOLD_FONT;
    else
      return LayerRule.PLAIN_FONT;
  }

  public Color getForegroundFor(LayerItem source) {
    return source.getModel().getAltColor(source.isSelected());
  }

  public boolean isEnabledFor(LayerItem source) {
    // Only runtime cells can be greyed out; idle ones render disabled while greying is on.
    if (settings.isGreyedOut() && source.getModel() instanceof RuntimeCell) {
      RuntimeCell cell = (RuntimeCell) source.getModel();
      return !cell.isIdle();
    }

    return true;
  }

}
