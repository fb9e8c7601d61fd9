/*
 * Text page with a title and description whose body is a single top-aligned label placed at the
 * top of a BorderLayout.
 */
package com.miretra.widgets.wizard;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;

public class LabelledPanel extends TextPage {

  public LabelledPanel(String title, String description, String labelContent) {
    super(title, description);

    JLabel l = new JLabel(labelContent);
    l.setAlignmentY(Component.TOP_ALIGNMENT);
    setLayout(new BorderLayout());
    add(l, BorderLayout.NORTH);

  }
}
