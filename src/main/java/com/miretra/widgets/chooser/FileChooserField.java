package com.miretra.widgets.chooser;

import com.miretra.widgets.app.FileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * A text field for a file or directory path with a "Browse..." button that opens a
 * {@link FileChooser}. Change listeners hear of every edit and every choice.
 */
public class FileChooserField extends JPanel {

  protected final JTextField textField = new JTextField(20);

  protected final FileChooser chooser;

  private final EventListenerList changeListeners = new EventListenerList();

  private String dialogTitle = "Select";

  public FileChooserField(FileChooser chooser) {
    super(new BorderLayout(4, 0));
    this.chooser = chooser;
    JButton browseButton = new JButton("Browse...");
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browse();
      }
    });
    textField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        fireStateChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        fireStateChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        fireStateChanged();
      }
    });
    setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    add(textField, BorderLayout.CENTER);
    add(browseButton, BorderLayout.EAST);
  }

  public FileChooser getChooser() {
    return chooser;
  }

  public void setDialogTitle(String title) {
    this.dialogTitle = title;
  }

  /**
   * Opens the chooser at the typed path; a chosen file replaces the text.
   */
  protected void browse() {
    File current = getFile();
    if (current != null) chooser.setSelectedFile(current);
    File file = chooser.chooseFile(this, dialogTitle);
    if (file != null) textField.setText(file.getAbsolutePath());
  }

  /**
   * Shows the chooser's selected file in the text field.
   */
  public void refresh() {
    File file = chooser.getSelectedFile();
    textField.setText(file == null ? "" : file.getAbsolutePath());
  }

  /**
   * @return the typed file, or null if the field is empty.
   */
  public File getFile() {
    String text = textField.getText().trim();
    return text.length() == 0 ? null : new File(text);
  }

  public void setPath(String path) {
    textField.setText(path == null ? "" : path);
    if (path != null) chooser.setSelectedFile(new File(path));
  }

  public void addChangeListener(ChangeListener listener) {
    changeListeners.add(ChangeListener.class, listener);
  }

  protected void fireStateChanged() {
    ChangeEvent event = new ChangeEvent(this);
    ChangeListener[] listeners = changeListeners.getListeners(ChangeListener.class);
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].stateChanged(event);
    }
  }
}
