/*
 * Checks a wizard page's completeness and listener events, then the stepping order of a page tree.
 * NamePage is complete exactly when its trimmed text field is non-empty, and update() calls
 * refresh(). The expected event lists show that each refresh reports pageUpdated, and that
 * validityChanged follows only when completeness flips. The second test builds two levels of pages
 * and checks that next and previous walk across levels.
 */
package com.miretra.widgets.wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** A wizard page with a required field: left empty it blocks Next, filled it lets the wizard go on. */
class WizardPageTest {

  static class NamePage extends WizardPage {
    final JTextField name = createTextField(20, null);

    NamePage() {
      add(name);
    }

    public String getTitle() { return "Name"; }
    public String getDescription() { return "Enter a name"; }
    public void loadData(Object o) { }
    /**
     * A field holding only spaces or nothing reads as null here: "  Ann " trims to "Ann", while ""
     * makes the page incomplete again.
     */
    public String getError() { return getTrimmedText(name) == null ? "A name is required" : null; }
    public boolean validate(Object o) { return getError() == null; }
    void update() { refresh(); }
  }

  @Test
  void requiredFieldDecidesCompleteness() {
    NamePage page = new NamePage();
    final List events = new ArrayList();
    page.addListener(new WizardListener() {
      public void validityChanged(WizardPage p) { events.add("validity:" + p.isComplete()); }
      public void pageUpdated(WizardPage p) { events.add("updated"); }
    });

    // The page starts incomplete and stays so, which is why the expected list below holds only
    // "updated" and no validity event.
    page.update();
    assertFalse(page.isComplete());
    assertFalse(page.validate(null));
    assertEquals(List.of("updated"), events);

    page.name.setText("  Ann ");
    page.update();
    assertTrue(page.isComplete());
    assertEquals("Ann", WizardPage.getTrimmedText(page.name));

    page.name.setText("");
    page.update();
    assertFalse(page.isComplete());
    // Each refresh reports "updated" before any validity event, and only the two real changes
    // (empty to filled, filled to empty) add one.
    assertEquals(List.of("updated", "updated", "validity:true", "updated", "validity:false"), events);
    assertNull(page.getResult(), "no dialog yet");
  }

  @Test
  void pageTreeStepsThroughAllLevels() {
    PageNode root = new PageNode();
    PageNode general = root.addPage(new NamePage());
    PageNode details = general.addPage(new NamePage());
    PageNode output = root.addPage(new NamePage());

    // Stepping is preorder: general, then its child details, then the next top-level page output.
    assertSame(details, general.getNext(), "next goes down into the children");
    assertSame(output, details.getNext(), "and back up to the next top-level page");
    assertNull(output.getNext());
    assertSame(details, output.getPrevious());
    assertSame(general, root.getNext());
    assertEquals(3, root.getAllPages().size());
    // The path runs root, general, details, hence three elements; the root holds no page of its
    // own, as getAllPages counts only the three added.
    assertEquals(3, details.getTreePath().getPathCount());
    assertEquals(2, root.getChildCount());
  }
}
