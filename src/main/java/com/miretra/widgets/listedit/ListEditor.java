/*
 * Edits a rule's inputs: a single-selection table over the rule's model, with a form below it.
 * Choosing a row copies that entry into the form, and Add or Change writes the form back through
 * store. The form's field count follows the rule's arity, so every access to a second field checks
 * getFieldCount first.
 */
package com.miretra.widgets.listedit;

import com.miretra.util.pattern.Rule;
import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.rules.RulesTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits a list of rule inputs: the list above, and below it a form for the selected entry's
 * pattern and output, with buttons to add, change and remove entries.
 */
public class ListEditor extends JPanel {

  private final RulesTableModel listModel;
  private final JTable table;
  private final EntryForm form;

  public ListEditor(Rule rule) {
    super(new BorderLayout());
    listModel = new RulesTableModel(rule);
    table = new JTable(listModel);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // An output field is added only when the arity is above ARITY_SINGLE; otherwise the form has
    // just the match field.
    form = new EntryForm(rule.getArity() > Rule.ARITY_SINGLE ? new String[] { rule.getMatchLabel(), rule.getOutputLabel() } : new String[] { rule.getMatchLabel() });
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        showSelected();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(new JButton(new AbstractAction("Add") {
      public void actionPerformed(ActionEvent e) {
        // Store runs before the row is selected. Selecting fires showSelected, which would
        // overwrite the form with the new entry's values before they were saved.
        int row = listModel.addItem();
        store(row);
        table.getSelectionModel().setSelectionInterval(row, row);
      }
    }));
    buttons.add(new JButton(new AbstractAction("Change") {
      public void actionPerformed(ActionEvent e) {
        // With no selection, getSelectedRow is -1, so nothing changes.
        if (table.getSelectedRow() >= 0) store(table.getSelectedRow());
      }
    }));
    buttons.add(new JButton(new AbstractAction("Remove") {
      public void actionPerformed(ActionEvent e) {
        if (table.getSelectedRow() >= 0) listModel.removeItem(table.getSelectedRow());
      }
    }));
    JPanel south = new JPanel(new BorderLayout());
    south.add(form, BorderLayout.CENTER);
    south.add(buttons, BorderLayout.SOUTH);
    add(new JScrollPane(table), BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);
  }

  /** @return the form of the selected entry */
  public EntryForm getForm() {
    return form;
  }

  public RulesTableModel getListModel() {
    return listModel;
  }

  private void showSelected() {
    int row = table.getSelectedRow();
    // With no row selected, both fields are cleared to empty text.
    RuleInput input = row >= 0 ? listModel.getItem(row) : null;
    form.getField(0).setText(input == null ? "" : input.getInput());
    if (form.getFieldCount() > 1) form.getField(1).setText(input == null ? "" : input.getOutput());
  }

  /** Puts the form's values into the entry of the row. */
  void store(int row) {
    // Field 0 goes to model column 1 and field 1 to column 2. This code never writes column 0.
    listModel.setValueAt(form.getField(0).getText(), row, 1);
    if (form.getFieldCount() > 1) listModel.setValueAt(form.getField(1).getText(), row, 2);
  }
}
