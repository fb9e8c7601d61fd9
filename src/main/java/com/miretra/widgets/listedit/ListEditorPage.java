package com.miretra.widgets.listedit;

import com.miretra.util.pattern.Rule;
import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.panels.SettingsPanel;

import java.awt.BorderLayout;
import java.util.List;

/**
 * A page that edits a list of rules, such as a project's transformations, with a
 * {@link ListEditor}. It is complete while every rule compiles.
 */
public class ListEditorPage extends SettingsPanel {

  public final ListEditor editor;

  private final String title;

  public ListEditorPage(Rule rule, String title) {
    super(true);
    this.title = title;
    editor = new ListEditor(rule);
    setLayout(new BorderLayout());
    add(editor, BorderLayout.CENTER);
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return "Each rule's pattern is matched against the fully qualified names; the output replaces what it matches.";
  }

  /** Takes a list of rule inputs. */
  public void loadData(Object payload) {
    if (payload instanceof List) editor.getListModel().setItems((List) payload);
  }

  /**
   * @return the first rule that does not compile, with the reason, or null
   */
  public String getError() {
    List items = editor.getListModel().getItems();
    for (int i = 0; i < items.size(); i++) {
      RuleInput input = (RuleInput) items.get(i);
      if (input.getError() != null) return "Rule " + (i + 1) + ": " + input.getError().getMessage();
    }
    return null;
  }

  public boolean validate(Object userData) {
    return getError() == null;
  }
}
