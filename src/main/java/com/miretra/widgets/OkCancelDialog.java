package com.miretra.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog with a content area above an OK button (button 0) and a Cancel button (button 1).
 * Subclasses act on the two buttons; closing the window counts as Cancel.
 */
public abstract class OkCancelDialog extends JDialog {

  private final JButton[] buttons = { new JButton("OK"), new JButton("Cancel") };

  public OkCancelDialog(Frame owner, boolean modal) {
    super(owner, modal);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(buttons[0]);
    buttonPanel.add(buttons[1]);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(buttons[0]);
    buttons[0].addActionListener(e -> onOk());
    buttons[1].addActionListener(e -> onCancel());
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        onCancel();
      }
    });
  }

  protected abstract void onOk();

  protected abstract void onCancel();

  public void setContent(Component content) {
    getContentPane().add(content, BorderLayout.CENTER);
  }

  /**
   * Button 0 is OK, button 1 Cancel.
   */
  public JButton getButton(int index) {
    return buttons[index];
  }

  public void placeRelativeTo(Component owner) {
    setLocationRelativeTo(owner);
  }

  /**
   * Hides the dialog; the flag tells whether it closes accepted, which subclasses record.
   */
  public void close(boolean accepted) {
    setVisible(false);
  }
}
