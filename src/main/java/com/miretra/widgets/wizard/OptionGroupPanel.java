/*
 * Wizard page of mutually exclusive radio options. Subclasses register options with addOption,
 * each keyed by its action command, and then call buildLayout. buildLayout stacks the options in a
 * vertical box inside one ButtonGroup. Selection is read and set by key or by index over the same
 * option list.
 */
package com.miretra.widgets.wizard;

import com.miretra.logging.HeadwayLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public abstract class OptionGroupPanel extends WizardPage {

    private final List options;
    /**
     * Spacing passed to addRow for every option row; defaults to 10.
     */
    protected int gap;

    public OptionGroupPanel() {
        super(true);
        options = new ArrayList();
        gap = 10;
    }


    protected void rebuild() {
        buildLayout(null);
    }

    /**
     * Ends by selecting the first option, so at least one option must have been added first, else
     * getOption(0) throws IndexOutOfBoundsException.
     */
    protected void buildLayout(Component belowPart) {
        JRadioButton p2Option;
        Box b2 = Box.createVerticalBox();
        ButtonGroup bg = new ButtonGroup();

        for (int i = 0; i < options.size(); i++) {
            p2Option = getOption(i);
            bg.add(p2Option);
            addRow(b2, new Object[]{p2Option, null}, gap);
        }

        this.setLayout(new BorderLayout());
        add(b2, BorderLayout.NORTH);
        if (belowPart != null) {
            add(belowPart, BorderLayout.SOUTH);
        }

        getOption(0).setSelected(true);
    }

    protected void addOption(String key, String option, String description) {
        // The label is HTML, with the option in bold and the description on the next line; e.g.
        // "Fast" and "Skips checks" give <html><b>Fast</b><br>Skips checks.
        StringBuffer labtxt = new StringBuffer("<html>");
        labtxt.append("<b>").append(option).append("</b><br>").append(description);

        JRadioButton rb = new JRadioButton(labtxt.toString());

        rb.setActionCommand(key);
        rb.setVerticalTextPosition(JRadioButton.TOP);
        rb.setFocusPainted(false);
        rb.setSelected(false);
        options.add(rb);
    }


    public int getOptionCount() {
        return options.size();
    }

    public JRadioButton getOption(int i) {
        return (JRadioButton) options.get(i);
    }

    /**
     * The first option whose key matches is selected; an unknown key changes nothing and only logs
     * a warning.
     */
    public void selectByKey(String key) {

        for (int i = 0; i < getOptionCount(); i++) {
            if (getOption(i).getActionCommand().equals(key)) {
                getOption(i).setSelected(true);
                return;
            }
        }

        HeadwayLogger.warning(" Unknown radio key " + key);
    }


    public void selectOption(int i) {
        getOption(i).setSelected(true);
    }

    /**
     * Returns null when no option is selected, as happens before buildLayout runs because
     * addOption leaves each button unselected.
     */
    public String getSelectedKey() {
        for (int i = 0; i < getOptionCount(); i++) {
            if (getOption(i).isSelected()) {
                return getOption(i).getActionCommand();
            }
        }
        return null;
    }


    /**
     * Returns -1 when no option is selected.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < getOptionCount(); i++) {
            if (getOption(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
