/*
 * Dialog that shows wizard pages as tabs, each with its description label above it, and OK and
 * Cancel buttons bound to Enter and Escape. In single-page mode only the selected tab decides
 * whether OK is enabled and whether the dialog closes. Otherwise every page must report no error
 * and every page must validate, checked in tab order. Each tab switch calls onAttach on the newly
 * selected page, and page callbacks re-check OK's state.
 */
package com.miretra.widgets.wizard;

import com.miretra.widgets.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedWizardDialog extends BaseWizardDialog {

  protected final JTabbedPane tabs;
  private final boolean singlePage;
  private final OkAction okAction = new OkAction();
  private final CancelAction cancelAction = new CancelAction();
  private final JButton okButton;
  private final JButton cancelButton;

  public TabbedWizardDialog(Component parent, List pages) {
    this(parent, pages, false);
  }

  public TabbedWizardDialog(Component parent, List pages, boolean singlePage) {
    super(parent);
    this.singlePage = singlePage;
    tabs = new JTabbedPane();
    tabs.setPreferredSize(new Dimension(550, 400));
    tabs.setFocusable(false);
    for (int i = 0; i < pages.size(); i++) {
      WizardPage p = (WizardPage) pages.get(i);
      p.dialog = this;
      tabs.addTab(p.getTitle(), p.getIcon(), new TabPage(p),
          null); // no tool-tip text
    }
    // Added after all tabs exist, so the first tab's selection during construction does not call
    // onAttach; show does that instead.
    tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onTabChanged();
      }
    });

    // main buttons
    okButton = new JButton(okAction);
    cancelButton = new JButton(cancelAction);
    cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
    // Gives OK the same preferred size as Cancel so the two buttons match.
    okButton.setPreferredSize(cancelButton.getPreferredSize());
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(okButton);
    buttons.add(cancelButton);

    // listen for key events from this window's root pane
    getRootPane().registerKeyboardAction(okAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(cancelAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    JPanel all = new JPanel(new BorderLayout());
    all.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    all.add(tabs, BorderLayout.CENTER);
    all.add(buttons, BorderLayout.SOUTH);
    setContentPane(all);

    pack();
    WindowUtils.prepare(this);
    getHelper().setCancelButton(cancelButton);

    // Sets OK's enabled state from the pages' errors before any page is able to report a change.
    updateButtons();

    // start listening for page updates
    for (int i = 0; i < getPageCount(); i++) {
      getPage(i).addListener(this);
    }
  }

  public boolean isSinglePage() {
    return singlePage;
  }

  /** Returns current page - only really useful when it is known that
   * singlePage is true. */
  public WizardPage getCurrentPage() {
    // With no tabs the selected component is null, and reading its page throws
    // NullPointerException.
    return ((TabPage) tabs.getSelectedComponent()).page;
  }

  public final int getPageCount() {
    return tabs.getTabCount();
  }

  public final WizardPage getPage(int i) {
    return ((TabPage) tabs.getComponentAt(i)).page;
  }

  public void show(Object pagesholder) {
    this.data = pagesholder;
    for (int i = 0; i < getPageCount(); i++) {
      getPage(i).loadData(pagesholder);
    }
    // The tab selected at start is attached here, because the change listener fires only on later
    // tab switches.
    getCurrentPage().onAttach();
    updateButtons();
    setVisible(true);
  }

  /** Sets current (visible) page. */
  public void setCurrentPage(int i) {
    tabs.setSelectedIndex(i);
  }

  public int getCurrentPageIndex() {
    return tabs.getSelectedIndex();
  }


  // BaseWizardDialog contract

  protected void close(boolean cancel) {
    // The data is dropped before hiding, whether the dialog was cancelled or confirmed.
    data = null;
    setCancelled(cancel);
    setVisible(false);
  }

  public void pressDefaultButton() {
    // Acts only in single-page mode, and only when the selected page is complete.
    if (singlePage && getCurrentPage().isComplete()) {
      okAction.actionPerformed(null);
    }
  }

  public void pageUpdated(WizardPage page) {
    updateButtons();
  }

  // end BaseWizardDialog contract

  protected void updateButtons() {
    String err = null;
    if (singlePage) {
      err = getCurrentPage().getError();
    } else {
      // Stops at the first page with an error, in tab order; e.g. if tab 2 of 3 reports one, tab 3
      // is not asked.
      for (int i = 0; i < getPageCount() && err == null; i++) {
        err = getPage(i).getError();
      }
    }
    okAction.setEnabled(err == null);
  }

  protected void onTabChanged() {
    getCurrentPage().onAttach();
    updateButtons();
  }

  public final void validityChanged(WizardPage page) {
    updateButtons();
  }


  private class CancelAction extends AbstractAction {
    CancelAction() {
      super("Cancel");
    }

    public void actionPerformed(ActionEvent e) {
      close(true);
    }
  }

  private class OkAction extends AbstractAction {
    OkAction() {
      super("OK");
    }

    public void actionPerformed(ActionEvent e) {
      boolean valid = true;
      if (singlePage) {
        valid = getCurrentPage().validate(data);
      } else {
        // Validation stops at the first page that rejects the data, and the dialog then stays
        // open.
        for (int i = 0; i < getPageCount() && valid; i++) {
          valid = getPage(i).validate(data);
        }
      }
      if (valid) {
        close(false);
      }
    }
  }

  /**
   * Wraps each page so the tab holds the page's description above the page itself; getPage reads
   * the page back from this wrapper.
   */
  private class TabPage extends JPanel {
    final WizardPage page;

    TabPage(WizardPage page) {
      this.page = page;
      JLabel description2 = new JLabel("<html>" + page.getDescription());
      description2.setBackground(Color.WHITE);
      int gap = 10;
      // A 10-pixel empty border on every side separates the description from the tab edges and the
      // page.
      description2.setBorder(BorderFactory.createEmptyBorder(gap, gap, gap,
          gap));
      description2.setAlignmentY(Component.TOP_ALIGNMENT);
      setLayout(new BorderLayout());
      add(description2, BorderLayout.NORTH);
      add(page, BorderLayout.CENTER);
    }
  }
}
