/*
 * Holds the display settings of a layered diagram as mutable fields behind the ViewSettings
 * accessors, plus the palette used for icons. Its two factory methods create a new renderer and a
 * new hit area on each call, and both are given this settings object. Names and descriptions share
 * one flag, so turning one on turns the other off.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.widgets.layering.CellRenderer;
import com.miretra.widgets.layering.EditContext;
import com.miretra.widgets.layering.HitArea;
import com.miretra.widgets.layering.LayerCellLabel;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.icons.Palette;

import javax.swing.Icon;

public abstract class LayerItemBase implements ViewSettings {

  /**
   * Several field names differ from their accessors: showGreyedOut backs isGreyedOut,
   * showAutofitColumns backs isAutoFit, showGrid backs isSnapToGrid and showAnimation backs
   * isAnimated.
   */
  private boolean showGreyedOut = true;

  private boolean showAutofitColumns = false;

  private boolean showGrid = true;

  private boolean showAnimation = true;

  private boolean showName = true;

  private boolean allowAnyText = false;

  private boolean showLabels = true;

  /**
   * A plain int that starts at 0, and setLabelMode stores any value without a range check.
   */
  private int labelMode = 0;

  private boolean truncateLabels = false;

  private boolean showLongNames = true;

  private boolean showIcons = true;

  private boolean showValues = false;

  private boolean showHidden = false;

  /**
   * Stays null until setPalette is called, and subclasses can read it directly.
   */
  protected Palette palette = null;
  
  private boolean showCounts = false;

  public void setPalette(Palette palette) {
    this.palette = palette;
  }

  public Palette getPalette() {
    return palette;
  }

  public boolean isShowIcons() {
    return showIcons;
  }

  public void setShowIcons(boolean showIcons) {
    this.showIcons = showIcons;
  }

  public boolean isShowCounts() {
    return showCounts;
  }

  public void setShowCounts(boolean showCounts) {
    this.showCounts = showCounts;
  }

  /**
   * Returns an appropriate renderer based on the current settings.
   */
  public CellRenderer getRenderer() {
    // Each call builds a new LayerCellLabel around this settings object.
    return new LayerCellLabel(this);
  }

  /**
   * Given an edit item, returns a hit area consistent with current settings.
   */
  public HitArea findHitArea(EditContext item) {
    // Each call builds a new StyledLayerNode that pairs this settings object with the given item.
    return new StyledLayerNode(this, item);
  }
  
  public Icon getIcon(Cell cell, ModelComponent c) {
    // The base class supplies no icon for any cell or component.
    return null;
  }

  public boolean isShowName() {
    return showName;
  }

  /**
   * Returns the inverse of isShowName.
   */
  public boolean isShowDescription() {
    // With the default showName of true, descriptions start off.
    return !showName;
  }

  public void setShowName(boolean is) {
    this.showName = is;
  }

  /**
   * Turns descriptions on by turning names off, since the two share one flag.
   */
  public void setShowDescription(boolean flag) {
    // setShowDescription(true) stores showName false, and setShowDescription(false) brings names
    // back.
    this.showName = !flag;
  }

  public boolean isAllowAnyText() {
    return allowAnyText;
  }

  public void setAllowAnyText(boolean is) {
    this.allowAnyText = is;
  }

  public boolean isShowLabels() {
    return showLabels;
  }

  public void setShowLabels(boolean showLabels) {
    this.showLabels = showLabels;
  }

  public void setLabelMode(int mode) {
    labelMode = mode;
  }

  public int getLabelMode() {
    return labelMode;
  }

  public boolean isTruncateLabels() {
    return truncateLabels;
  }

  public void setTruncateLabels(boolean is) {
    this.truncateLabels = is;
  }

  public boolean isShowLongNames() {
    return showLongNames;
  }

  public boolean isAutoFit() {
    return showAutofitColumns;
  }

  public void setAutoFit(boolean showAutofitColumns) {
    this.showAutofitColumns = showAutofitColumns;
  }

  public boolean isSnapToGrid() {
    return showGrid;
  }

  public void setSnapToGrid(boolean showGrid) {
    this.showGrid = showGrid;
  }

  public boolean isAnimated() {
    return showAnimation;
  }

  public void setAnimated(boolean showAnimation) {
    this.showAnimation = showAnimation;
  }

  public boolean isGreyedOut() {
    return showGreyedOut;
  }

  public void setGreyedOut(boolean showGreyedOut) {
    this.showGreyedOut = showGreyedOut;
  }

  public void setShowLongNames(boolean showLongNames) {
    this.showLongNames = showLongNames;
  }

  public boolean isShowValues() {
    return showValues;
  }

  public void setShowValues(boolean showValues) {
    this.showValues = showValues;
  }

  public boolean isShowHidden() {
    return showHidden;
  }

  public void setShowHidden(boolean showHidden) {
    this.showHidden = showHidden;
  }

}
