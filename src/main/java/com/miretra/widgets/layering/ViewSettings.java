/*
 * Display options for the layered view, mostly getter and setter pairs with a DEFAULT_ constant,
 * plus access to the palette, the renderer, hit areas and icons. LayerCellLabel reads them each
 * time it builds a label: when labels are shown, the name takes priority over the description;
 * truncation shortens the text of collapsed cells; greying out disables idle runtime cells;
 * allow-any-text lifts the ban on commas, question marks and asterisks in names.
 */
package com.miretra.widgets.layering;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.layering.Cell;
import com.miretra.widgets.icons.Palette;

import javax.swing.Icon;

public interface ViewSettings {

  // constants
  public static final boolean DEFAULT_SHOW_NAME_OFF = false;

  void setPalette(Palette palette);

  Palette getPalette();

  CellRenderer getRenderer();

  HitArea findHitArea(EditContext context);

  Icon getIcon(Cell model, ModelComponent target);

  /**
   * whether to grey out idle runtime cells
   * 
   * @param greyedOut
   */
  public void setGreyedOut(boolean greyedOut);

  /**
   * LayerCellLabel applies this only to models that are RuntimeCell instances, disabling those
   * that report isIdle.
   */
  public boolean isGreyedOut();

  public static final boolean DEFAULT_GREYED_OUT = false;

  public static final boolean DEFAULT_SHOW_ICON = true;

  public static final boolean DEFAULT_AUTO_FIT = true;

  void setAutoFit(boolean fitToWindow);

  boolean isAutoFit();

  public static final boolean DEFAULT_SNAP_TO_GRID = true;

  void setSnapToGrid(boolean snapToGrid);

  boolean isSnapToGrid();

  void setShowLongNames(boolean showLongNames);

  boolean isShowLongNames();

  public static final boolean DEFAULT_ANIMATED = true;

  public void setAnimated(boolean animated);

  public boolean isAnimated();

  public void setShowName(boolean flag);

  public boolean isShowName();

  /**
   * Checked only when isShowName is false, and it shows text only if the cell has a pattern;
   * otherwise the label stays empty.
   */
  public boolean isShowDescription();

  /**
   * Matters only for cells that point at a layer; other cells allow no text whatever this returns.
   */
  boolean isAllowAnyText();

  void setAllowAnyText(boolean flag);

  void setShowDescription(boolean flag);

  /**
   * Values passed to setLabelMode and returned by getLabelMode.
   */
  final static int LABEL_NONE = 0;
  final static int LABEL_NAME = 1;
  final static int LABEL_VALUE = 2;
  final static int LABEL_FULL = 3;

  void setLabelMode(int mode);

  int getLabelMode();

  public void setShowValues(boolean flag);

  public boolean isShowValues();

  public static final boolean DEFAULT_SHOW_HIDDEN = false;

  void setShowHidden(boolean showHidden);

  boolean isShowHidden();

  public static final boolean DEFAULT_SHOW_VALUES = false;

  /**
   * With truncation on, the text of a collapsed cell longer than 10 characters keeps its first 8
   * followed by "...", so "transactions" becomes "transact...".
   */
  public static final boolean DEFAULT_TRUNCATE_LABELS = true;

  public void setTruncateLabels(boolean flag);

  public boolean isTruncateLabels();

  public static final boolean DEFAULT_SHOW_COUNTS = true;

  void setShowIcons(boolean showIcons);

  boolean isShowIcons();

  void setShowCounts(boolean showCounts);

  boolean isShowCounts();

  public static final boolean DEFAULT_SHOW_LABELS = true;

  /**
   * Toggles whether or not to show any labels on the cell.
   * 
   * @param showLabels True to show labels; otherwise false.
   */
  void setShowLabels(boolean showLabels);

  /**
   * @return True if labels should be shown; otherwise false.
   */
  boolean isShowLabels();

  public static final boolean DEFAULT_LONG_NAMES = false;

  public static final boolean DEFAULT_SHOW_DESCRIPTION = false;

}
