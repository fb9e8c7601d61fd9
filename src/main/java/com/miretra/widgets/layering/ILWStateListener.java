/*
 * Callbacks for changes to the selected diagram and its layout, passed as added and removed lists,
 * and for hit refreshes.
 */
package com.miretra.widgets.layering;

import java.util.List;

import javax.swing.JComponent;

public interface ILWStateListener {

  void selectedDiagramChanged(JComponent comp, List added, List removed);

  void selectedDiagramLayoutChanged(List added, List removed);

  void refreshHit(JComponent comp);
}
