package com.miretra.widgets.rules;

import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.panels.SettingsPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A settings page that edits a list of pattern rules in a table, with buttons to add and remove
 * rules. The page is complete while every rule compiles.
 */
public abstract class RulesPage extends SettingsPanel {

  protected final RulesTableModel model;

  protected final JTable table;

  /**
   * @param name names the table, for example "transformations"
   */
  public RulesPage(RulesTableModel model, String name) {
    super(true);
    this.model = model;
    table = new JTable(model);
    table.setName(name);
    table.getColumnModel().getColumn(0).setMaxWidth(60);
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        refresh();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(new JButton(new AbstractAction("Add") {
      public void actionPerformed(ActionEvent e) {
        int row = RulesPage.this.model.addItem();
        table.editCellAt(row, 1);
      }
    }));
    buttons.add(new JButton(new AbstractAction("Remove") {
      public void actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        if (row >= 0) RulesPage.this.model.removeItem(table.convertRowIndexToModel(row));
      }
    }));
    setLayout(new BorderLayout());
    add(new JScrollPane(table), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * @return a short name of the page, for help and settings keys
   */
  protected abstract String getShortName();

  /**
   * @return whether the rules may be left out; true here
   */
  protected boolean isOptional() {
    return true;
  }

  /**
   * Takes a list of {@link RuleInput}s; other data leaves the table as it is.
   */
  public void loadData(Object payload) {
    if (payload instanceof List) model.setItems((List) payload);
  }

  /**
   * @return the first rule that does not compile, with the reason, or null
   */
  public String getError() {
    for (int i = 0; i < model.getRowCount(); i++) {
      RuleInput input = model.getItem(i);
      if (input.getError() != null) return "Rule " + (i + 1) + ": " + input.getError().getMessage();
    }
    return null;
  }

  public boolean validate(Object userData) {
    return getError() == null;
  }
}
