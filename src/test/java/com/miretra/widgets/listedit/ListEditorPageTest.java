/*
 * Loads one input/output rule into the list editor page, changes both fields through the form, and
 * stores the form back into row 0. The list model then holds the edit, while the caller's rule
 * list still holds the old input, because the page works on copies.
 */
package com.miretra.widgets.listedit;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.util.pattern.DualFieldRule;
import com.miretra.util.pattern.RuleInput;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The transformations editor: the rules shown are copies; edits come back through the list. */
class ListEditorPageTest {

  @Test
  void editsTheOutputRulesThroughTheForm() {
    DualFieldRule rule = new DualFieldRule('.');
    List original = List.of(new RuleInput(rule, "com.acme.*", "acme.*"));
    ListEditorPage page = new ListEditorPage(rule, "Transformations");
    page.loadData(original);
    assertNull(page.getError());

    page.editor.getForm().getField(0).setText("org.*");
    page.editor.getForm().getField(1).setText("o.*");
    // store(0) copies the form's two fields into the list item at row 0, and the list model
    // returns that item afterwards.
    page.editor.store(0);
    List edited = page.editor.getListModel().getItems();
    assertEquals("org.*", ((RuleInput) edited.get(0)).getInput());
    assertEquals("o.*", ((RuleInput) edited.get(0)).getOutput());
    assertEquals("com.acme.*", ((RuleInput) original.get(0)).getInput(), "the caller's list is untouched");
    assertNotEquals(original, edited);
  }
}
