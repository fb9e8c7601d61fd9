package com.miretra.widgets.dialogs;

import com.miretra.widgets.app.FileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A file field: the path, typed or chosen with a browse button that opens the file chooser. Its
 * change listeners hear of each change of the path.
 */
public class FileChooserPanel extends JPanel {

  private final FileChooser chooser;
  private final JTextField field = new JTextField(30);
  private final List listeners = new ArrayList();
  private String prompt = "Choose a file";

  public FileChooserPanel(FileChooser chooser) {
    super(new BorderLayout(4, 0));
    this.chooser = chooser;
    File selected = chooser.getSelectedFile();
    if (selected != null) field.setText(selected.getAbsolutePath());
    field.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        fireChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        fireChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        fireChanged();
      }
    });
    add(field, BorderLayout.CENTER);
    add(new JButton(new AbstractAction("Browse...") {
      public void actionPerformed(ActionEvent e) {
        File f = FileChooserPanel.this.chooser.chooseFile(FileChooserPanel.this, prompt);
        if (f != null) field.setText(f.getAbsolutePath());
      }
    }), BorderLayout.EAST);
  }

  /** Sets the title of the chooser that the browse button opens. */
  public void setPrompt(String prompt) {
    this.prompt = prompt;
  }

  /** @return the file of the path, or null while it is empty */
  public File getSelectedFile() {
    String path = field.getText().trim();
    return path.length() == 0 ? null : new File(path);
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }

  private void fireChanged() {
    ChangeEvent event = new ChangeEvent(this);
    for (int i = 0; i < listeners.size(); i++)
      ((ChangeListener) listeners.get(i)).stateChanged(event);
  }
}
