package com.miretra.seaview.browser.windowlets.diagrams.mapping;

import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.CollabHolder;

import javax.swing.JOptionPane;

/**
 * Makes the cell that maps an item of the model into the project's diagrams: a cell named by the
 * item's full name, whose pattern is that name (with the pattern provider's separator), ready to
 * be placed in a diagram.
 */
public class MappingFinder {

  private final LayeringModel patternProvider;

  private final CollabHolder holder;

  private final NodeSelectionSource source;

  public MappingFinder(LayeringModel patternProvider, CollabHolder holder, NodeSelectionSource source) {
    this.patternProvider = patternProvider;
    this.holder = holder;
    this.source = source;
  }

  /**
   * @return the cell for the item, or null when there is no item, no diagrams, or its name is no
   *         valid pattern (which is told to the user)
   */
  public RuntimeCell findNode(Element2 node) {
    MutableRuntime runtime = holder.getRuntime();
    if (node == null || runtime == null)
      return null;
    String name = node.getFullName(false);
    if (patternProvider != null && patternProvider.getSeparator() != runtime.getSeparator())
      name = name.replace(patternProvider.getSeparator(), runtime.getSeparator());
    RuntimeCell cell = new RuntimeCell(runtime, null);
    cell.setName(node.getName(true));
    cell.setPattern(name);
    cell.setElement(node);
    if (cell.hasInvalidPattern()) {
      JOptionPane.showMessageDialog(source.getComponent(), "'" + name + "' is not a valid pattern.",
          "Add to diagram", JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    return cell;
  }
}
