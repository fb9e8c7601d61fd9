/*
 * Wizard page that embeds a JFileChooser supplied by the caller, with the chooser's own buttons
 * hidden. The page refreshes on any chooser property change and turns the chooser's approve action
 * into a press of the dialog's default button. While no file is selected the page reports an
 * error, and the dialogs use that error to decide whether OK is enabled.
 */
package com.miretra.widgets.wizard;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

public abstract class FileChooserPanel extends WizardPage {

  protected final JFileChooser fileChooser;

  public FileChooserPanel(JFileChooser fc) {
    setLayout(new BorderLayout());
    setBorder(null);
    this.fileChooser = fc;
    fc.setControlButtonsAreShown(false);
    add(fc, BorderLayout.CENTER);
    fc.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        refresh();
      }
    });
    fc.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The control buttons are hidden, so approval can only come from inside the chooser
        // itself.
        if ("ApproveSelection".equals(e.getActionCommand())) {
          dialog.pressDefaultButton();
        }
      }
    });
  }

  public File getSelectedFile() {
    return fileChooser.getSelectedFile();
  }

  public void setSelectedFile(File f) {
    fileChooser.setSelectedFile(f);
  }

  public String getError() {
    if (getSelectedFile()==null) {
      return "Please select a valid file";
    }
    return null;
  }

  public void loadData(Object data) {

  }

}
