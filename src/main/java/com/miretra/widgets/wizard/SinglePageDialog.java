/*
 * Dialog that shows one wizard page with an optional white description header and OK and Cancel
 * buttons. The page's getError decides whether OK is enabled; this is checked at construction,
 * when the dialog is shown and whenever the page reports a validity change. OK closes only when
 * the page's validate accepts the data, while Cancel marks the dialog cancelled. Either way the
 * data reference is cleared after hiding.
 */
package com.miretra.widgets.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class SinglePageDialog extends BaseWizardDialog {
  private final OkAction okAction;
  private final CancelAction cancelAction;
  private final WizardPage page;

  public SinglePageDialog(JFrame parent, WizardPage page) {
    this(parent, page, true);
  }

  /**
   * @param okOnEnter true if ok should be pressable on enter, false otherwise
   *
   */
  public SinglePageDialog(JFrame parent, WizardPage page, boolean okOnEnter) {
    this(parent, page, okOnEnter, "Cancel");
  }

  /**
   * Every public constructor ends here, with the cancel text set to Cancel. The page is linked to
   * this dialog before its title and description are read.
   */
  private SinglePageDialog(JFrame parent, WizardPage page, boolean okOnEnter,
      String cancelText) {
    super(parent);
    this.page = page;
    okAction = new OkAction();
    cancelAction = new CancelAction(cancelText);

    page.dialog = this;
    setTitle(page.getTitle());

    JPanel desc = null;
    if (page.getDescription() != null) {
      desc = new JPanel(new BorderLayout());
      desc.setBackground(Color.WHITE);

      // Measure page to determine how high.
      JLabel descLabel = new JLabel();
      descLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 3));
      descLabel.setAlignmentY(Component.TOP_ALIGNMENT);
      int descLabelWidth = getWidth() - 20;
      int descLabelHeight = page.measureHeight(descLabel, descLabelWidth);
      // Only the measured height beyond 80 pixels enlarges the header and the dialog. A measured
      // 120 gives an extra 40, a header of 540 by 140 and a dialog 40 pixels taller. A measured 60
      // gives 0 and a header of 540 by 100.
      int extraHeight = descLabelHeight < 80 ? 0 : descLabelHeight - 80;

      descLabel.setText("<html>" + page.getDescription());
      desc.add(descLabel, BorderLayout.CENTER);
      desc.add(new JSeparator(), BorderLayout.SOUTH);
      desc.setPreferredSize(new Dimension(540, 100 + extraHeight));
      resizeBy(0, extraHeight);
    }

    JButton okButton = new JButton(okAction);
    JButton cancelButton = new JButton(cancelAction);
    cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
    // Gives OK the same preferred size as Cancel so the two buttons match.
    okButton.setPreferredSize(cancelButton.getPreferredSize());
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    buttons.add(okButton);
    buttons.add(Box.createHorizontalStrut(10));
    buttons.add(cancelButton);

    // listen for key events from this window's root pane
    getRootPane().registerKeyboardAction(cancelAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Escape always cancels; Enter triggers OK only when okOnEnter is set.
    if (okOnEnter) {
      getRootPane().registerKeyboardAction(okAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
          JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    getContentPane().setLayout(new BorderLayout());
    if (desc != null) {
      getContentPane().add(desc, BorderLayout.NORTH);
    }
    getContentPane().add(page, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);

    getHelper().setCancelButton(cancelButton);

    setLocationRelativeTo(parent);

    // Registers for page callbacks, then sets OK's starting enabled state from the page's current
    // error.
    page.addListener(this);
    validityChanged(page);
  }

  /**
   * Loads the data into the page and makes the dialog visible.
   */
  public void show(Object pagesholder) {
    // The data is loaded and OK's state recomputed before the dialog appears; onAttach runs after
    // setVisible returns.
    this.data = pagesholder;
    page.loadData(data);
    validityChanged(page);
    setVisible(true);
    page.onAttach();
  }

  protected void clearData2() {
    data = null;
  }

  /**
   * Presses OK only when the page reports that it is complete, as when a file chooser page passes
   * on an approve.
   */
  public void pressDefaultButton() {
    if (page.isComplete()) {
      okAction.actionPerformed(null);
    }
  }

  /**
   * Ignores its argument and always checks the page this dialog holds.
   */
  public final void validityChanged(WizardPage page) {
    okAction.setEnabled(this.page.getError() == null);
  }

  private class CancelAction extends AbstractAction {
    CancelAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent e) {
      setCancelled(true);
      setVisible(false);
      clearData2();
    }
  }

  private class OkAction extends AbstractAction {
    OkAction() {
      super("OK");
    }

    public void actionPerformed(ActionEvent e) {
      // A false result from validate leaves the dialog open with its data intact.
      if (page.validate(data)) {
        setVisible(false);
        clearData2();
      }
    }
  }

}
