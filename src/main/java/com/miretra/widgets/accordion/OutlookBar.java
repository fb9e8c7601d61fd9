/*
 * Lays out a column of buttons, one per named item, with the selected item's component filling the
 * middle. Items live in a LinkedHashMap keyed by name. Buttons up to and including the selected
 * index go in the top panel, the rest go in the bottom panel, and the selected item's component
 * sits between them in the BorderLayout center. Adding, removing or selecting an item, and
 * clicking a button, all rebuild the three regions through layoutItems.
 */
package com.miretra.widgets.accordion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This panel is the action listener for every item button, so one handler serves all of them.
 */
public class OutlookBar extends JPanel implements ActionListener {
    /**
     * layoutItems resets each panel's GridLayout row count to the number of buttons it holds.
     */
    private JPanel topPanel = new JPanel(new GridLayout(1, 1));
    private JPanel bottomPanel = new JPanel(new GridLayout(1, 1));

    private Map items = new LinkedHashMap(); // guarantees iteration order
    /**
     * This is a position in the map's insertion order. layoutItems clamps it with Math.min, so a
     * value past the end puts every button on top.
     */
    private int selectedIndex = 0;
    /**
     * Kept so that layoutItems can remove the previous center component before adding the next
     * one.
     */
    private
    JComponent currentComponent = null;

    public OutlookBar() {
        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Reusing a name replaces the item but keeps its original position, because LinkedHashMap
     * keeps the order on a re-put. The old button is then no longer laid out.
     */
    public
    void addItem(String name, JComponent component) {
        OutlookItem item = new OutlookItem(name, component);
        item.getButton().addActionListener(this);
        items.put(name, item);
        layoutItems();
    }

    /**
     * Same as addItem, but the button shows the icon and gets no 10 by 15 preferred size.
     */
    public
    void addItemWithIcon(String name, Icon icon, JComponent component) {
        OutlookItem item = new OutlookItem(name, icon, component);
        item.getButton().addActionListener(this);
        items.put(name, item);
        layoutItems();
    }

    public
    void removeItem(String name) {
        // The selected item stays selected; where it is the one removed, the item above it is taken.
        int index = new ArrayList(items.keySet()).indexOf(name);
        // The index is taken before removal, and an unknown name gives -1, leaving the selection
        // alone. With items A to E and C selected at 2, removing B moves the index to 1, which is
        // still C. Removing A while index 0 is selected keeps index 0, which is now B.
        items.remove(name);
        if (index >= 0 && index <= selectedIndex && selectedIndex > 0)
            selectedIndex--;
        layoutItems();
    }

    public
    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Accepts indices from 0 to size - 1; with five items 0 to 4 are taken, and anything else is
     * ignored.
     */
    public
    void setSelectedIndex(int index) {
        if ((index >= 0) && (index < items.size())) {
            selectedIndex = index;
            layoutItems();
        }
    }

    /**
     * With 5 items and selectedIndex 2, top is 3 (items 0 to 2) and bottom is 2. One iterator
     * walks both loops, so insertion order is kept. The center component comes from the last top
     * item; with no items the center stays empty.
     */
    public
    void layoutItems() {
        int total = items.size();

        int top = Math.min(selectedIndex + 1, total);
        int bottom = total - top;

        Iterator it = items.keySet().iterator();

        // Populate top panel
        topPanel.removeAll();
        ((GridLayout) topPanel.getLayout()).setRows(top);

        OutlookItem lastBarItem = null;
        // it.next() cannot run out here, because top is at most total.
        for (int i = 0; i < top; i++) {
            String key = (String) it.next();
            lastBarItem = (OutlookItem) items.get(key);
            topPanel.add(lastBarItem.getButton());
        }

        topPanel.validate();

        // Populate center panel
        if (currentComponent != null) {
            // Without this removal the previous component would stay a child of this panel
            // alongside the new one.
            remove(currentComponent);
        }

        currentComponent = lastBarItem != null ? lastBarItem.getComponent() : null;
        if (currentComponent != null)
            add(currentComponent, BorderLayout.CENTER);
        // Populate bottom panel
        bottomPanel.removeAll();
        ((GridLayout) bottomPanel.getLayout()).setRows(bottom);

        // Continues the iterator from where the top loop stopped. Since bottom is total minus top,
        // the two loops use each key once.
        for (int i = 0; i < bottom; i++) {
            String key = (String) it.next();
            OutlookItem item = (OutlookItem) items.get(key);
            bottomPanel.add(item.getButton());
        }

        bottomPanel.validate();

        validate();
    }

    public
    void actionPerformed(ActionEvent e) {
        // The position is counted in map order, matching the indices layoutItems uses. A source
        // that matches no button changes nothing.
        int i = 0;
        for (String key : (Set<String>) items.keySet()) {
            if (((OutlookItem) items.get(key)).getButton() == e.getSource()) {
                selectedIndex = i;
                layoutItems();
                return;
            }

            i++;
        }
    }

    /**
     * setName changes only this field, not the button label or the map key.
     */
    class OutlookItem {
        private String name;
        private JButton button;
        private
        JComponent component;

        public OutlookItem(String name, JComponent component) {
            this.name = name;

            this.component = component;
            button = new JButton(name);
            button.setPreferredSize(new Dimension(10, 15));
        }

        public OutlookItem(String name, Icon icon, JComponent component) {
            this.name = name;

            this.component = component;
            button = new JButton(name, icon);
        }

        public
        String getName() {
            return name;
        }

        public
        void setName(String name) {
            this.name = name;
        }

        public
        JButton getButton() {
            return button;
        }

        public
        JComponent getComponent() {
            return component;
        }
    }

    public static
    JPanel createLabelPanel(String name) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(name, SwingConstants.CENTER));

        return panel;
    }

    public static
    void main(String[] args) {
        JFrame frame = new JFrame("JOutlookBar Test");
        OutlookBar bar = new OutlookBar();

        bar.addItem("One", createLabelPanel("One"));
        bar.addItem("Two", createLabelPanel("Two"));
        bar.addItem("Three", createLabelPanel("Three"));
        bar.addItem("Four", createLabelPanel("Four"));
        bar.addItem("Five", createLabelPanel("Five"));
        // Index 2 puts One, Two and Three on top, with Three's panel in the center and Four and
        // Five below.
        bar.setSelectedIndex(2);

        frame.getContentPane().add(bar);
        frame.setSize(800, 600);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the 800 by 600 frame. On a 1920 by 1080 screen the location is (960 - 400, 540 -
        // 300) = (560, 240).
        frame.setLocation((screenSize.width / 2) - 400, (screenSize.height / 2) - 300);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

}
