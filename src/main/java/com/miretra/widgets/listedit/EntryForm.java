/*
 * Builds a GridBagLayout panel with one row per caption, holding a label and a 30-column text
 * field. Labels keep their natural width at the west edge, and fields take all extra width. Both
 * are looked up by the caption's index.
 */
package com.miretra.widgets.listedit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A form of labelled text fields that edits one entry of a list, one field for each of its
 * values.
 */
public class EntryForm extends JPanel {

  private final JLabel[] labels;
  private final JTextField[] fields;

  public EntryForm(String[] captions) {
    super(new GridBagLayout());
    labels = new JLabel[captions.length];
    fields = new JTextField[captions.length];
    // One constraints object is reused for every cell, so each add sets every property that
    // differs between the label and the field.
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 2, 2, 2);
    for (int i = 0; i < captions.length; i++) {
      labels[i] = new JLabel(captions[i]);
      fields[i] = new JTextField(30);
      c.gridy = i;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      add(labels[i], c);
      c.gridx = 1;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(fields[i], c);
    }
  }

  public JLabel getLabel(int i) {
    return labels[i];
  }

  public JTextField getField(int i) {
    return fields[i];
  }

  public int getFieldCount() {
    return fields.length;
  }
}
