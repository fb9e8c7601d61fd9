/*
 * Prompts for a name and adds a new child under each chosen parent element, as a folder or as a
 * plain node, through the browser's restructuring service. apply takes the parents from the given
 * cells or from the browser's current element, asks for the name on the event dispatch thread, and
 * then submits one change per parent. Successful targets and the layering's cells go into the
 * inherited change list, and the action is locked when nothing was added or the prompt was
 * cancelled.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class AddEntityAction extends RestructuringAction {

  private final BrowserContext browser;

  // action context
  private final List items;

  /**
   * Chooses folder creation over node creation and also picks which language string titles the
   * dialog.
   */
  private final boolean qualified;

  AddEntityAction(BrowserContext browser, List items, LayerCollection layering, boolean qualified) {

    super(layering);
    this.browser = browser;
    this.items = items;
    this.qualified = qualified;

  }

  @Override
  public boolean isApplicable() {

    return true;

  }

  @Override
  public boolean isEditable() {

    return false;

  }

  @Override
  public void apply() {

    try {

      Element2 parents[] = null;

      // get the parents
      if (items != null && items.size() > 0) {

        parents = new Element2[items.size()];
        for (int i = 0; i < items.size(); i++) {

          // Each item must be a Cell; any other type throws ClassCastException, which the catch
          // below reports in a dialog.
          parents[i] = ((Cell) items.get(i)).getElement();

        }

      } else {
        // otherwise use the current selection
        parents = new Element2[1];
        parents[0] = browser.getCurrentElement();

      }

      NameInputTask task = new NameInputTask();
      // invokeAndWait blocks until the dialog loop ends and cannot be called from the dispatch
      // thread itself, so apply must run on another thread.
      SwingUtilities.invokeAndWait(task);
      String name = task.enteredName;

      if (name != null) {

        int added = 0;

        // Each parent gets its own change, and a failure shows an error but does not stop the
        // loop: with three parents and one failure, added ends at 2.
        for (int i = 0; i < parents.length; i++) {
          Action chg = null;
          if (qualified) {
            chg = Chain.createAddFolder(parents[i], name);

          } else {
            chg = Chain.createAddNode(parents[i], name);

          }

          // submit the change.
          String errMsg = browser.getRestructuring().execute(chg);
          if (errMsg != null) {

            final String reason = errMsg;
            SwingUtilities.invokeLater(new Runnable() {

              public void run() {

                JOptionPane.showMessageDialog(browser.getFrame(),
                    reason, "Add", JOptionPane.ERROR_MESSAGE);

              }

            });

          } else {
            getChanges().add(chg.getTarget());
            added++;

          }

        }

        // Runs even when every change failed.
        addChildrenFromLayering();

        if (added == 0)
          locked = true;

      } else {
        locked = true;

      }

    } catch (final Exception e) {

      HeadwayLogger.info("[Error] " + e.getMessage());
      HeadwayLogger.logStackTrace(e);
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {

          JOptionPane.showMessageDialog(browser.getFrame(),
              e.getMessage(), "Add", JOptionPane.ERROR_MESSAGE);

        }

      });

    }

  }

  @Override
  public boolean isTrackable() {

    return true;

  }

  /**
   * Accepts only a non-null, non-empty name free of the separator, space, '?', '*', '{' and '}':
   * with separator '.', "Foo" passes, "a.b" fails at index 1 and "a b" fails on the space.
   */
  static boolean isValidName(String name, char separator) {

    if (name != null && name.length() > 0) {

      for (int i = 0; i < name.length(); i++) {

        char ch = name.charAt(i);
        if (ch == separator) {
          return false;

        } else if (ch == ' ' || ch == '?' || ch == '*' || ch == '{' || ch == '}') {
          return false;

        }

      }

      return true;

    } else {
      return false;

    }

  }

  /**
   * Lists the same characters isValidName rejects, so the two must change together.
   */
  static String invalidNameMessage(char separator) {

    return "A name may not contain the separator character '" + separator
        + "', \na '?', '*', ' ', '{' or '}' as these may interfere with transformation patterns.";

  }

  private class NameInputTask implements Runnable {

    private String enteredName;

    public void run() {

      if (!SwingUtilities.isEventDispatchThread())
        throw new RuntimeException("Opps, wrong thread");

      String title = "Add " + (qualified ? browser.getProjectBrowser().getWorkspace().getLanguage().getFolderStrings()[0]
          : browser.getProjectBrowser().getWorkspace().getLanguage().getAddEntityStrings()[0]);

      // Re-prompts until the user cancels (null) or enters a valid name, and shows the rule text
      // after each rejected entry.
      while (true) {

        enteredName = JOptionPane.showInputDialog(browser.getFrame(),
            "Name", title, JOptionPane.INFORMATION_MESSAGE);

        if (enteredName == null || isValidName(enteredName, browser.getSeparator())) {
          break;

        }

        JOptionPane.showMessageDialog(browser.getFrame(),
            invalidNameMessage(browser.getSeparator()), title, JOptionPane.ERROR_MESSAGE);

      }

    }

  }

}
