package com.miretra.widgets.rules;

import com.miretra.util.pattern.Rule;
import com.miretra.util.pattern.RuleInput;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the inputs of one pattern rule: an "Active" column, the match pattern and, for
 * two-field rules, the output pattern. Every cell can be edited.
 */
public class RulesTableModel extends AbstractTableModel {

  private final Rule rule;

  private final List items = new ArrayList();

  public RulesTableModel(Rule rule) {
    this.rule = rule;
  }

  /**
   * Shows copies of the inputs, so edits reach the caller only through {@link #getItems()}.
   */
  public void setItems(List inputs) {
    items.clear();
    for (int i = 0; inputs != null && i < inputs.size(); i++)
      items.add(new RuleInput(rule, (RuleInput) inputs.get(i)));
    fireTableDataChanged();
  }

  public List getItems() {
    return new ArrayList(items);
  }

  public RuleInput getItem(int row) {
    return (RuleInput) items.get(row);
  }

  /**
   * Appends an empty input and returns its row.
   */
  public int addItem() {
    items.add(rule.createInput());
    fireTableRowsInserted(items.size() - 1, items.size() - 1);
    return items.size() - 1;
  }

  public void removeItem(int row) {
    items.remove(row);
    fireTableRowsDeleted(row, row);
  }

  public int getRowCount() {
    return items.size();
  }

  public int getColumnCount() {
    return rule.getArity() > Rule.ARITY_SINGLE ? 3 : 2;
  }

  public String getColumnName(int column) {
    return column == 0 ? "Active" : column == 1 ? rule.getMatchLabel() : rule.getOutputLabel();
  }

  public Class getColumnClass(int column) {
    return column == 0 ? Boolean.class : String.class;
  }

  public boolean isCellEditable(int row, int column) {
    return true;
  }

  public Object getValueAt(int row, int column) {
    RuleInput input = getItem(row);
    return column == 0 ? Boolean.valueOf(input.isActive()) : column == 1 ? input.getInput() : input.getOutput();
  }

  public void setValueAt(Object value, int row, int column) {
    RuleInput input = getItem(row);
    if (column == 0) input.setActive(Boolean.TRUE.equals(value));
    else if (column == 1) input.setInput((String) value);
    else input.setOutput((String) value);
    fireTableRowsUpdated(row, row);
  }
}
