/*
 * Each of the three render methods first asks its own stock Swing renderer for the cell component,
 * then passes that label with the value and selection flag to the shared provider. The provider
 * has the last word on text, icon and colours. One instance can serve a tree, a table and a list
 * at once.
 */
package com.miretra.widgets;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders tree, table and list cells with the standard Swing renderers, then lets a
 * {@link TextProvider} set each cell's text and icon.
 */
public class TextProviderRenderer implements TreeCellRenderer, TableCellRenderer, ListCellRenderer {

    private final TextProvider provider;

    private final DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer();

    private final DefaultTableCellRenderer tableRenderer = new DefaultTableCellRenderer();

    /**
     * The default renderer of a fresh JList follows the current look and feel. It is not promised
     * to be a JLabel, which is why the list method checks before calling the provider.
     */
    private final ListCellRenderer listRenderer = new JList().getCellRenderer();

    public TextProviderRenderer(TextProvider provider) {
        this.provider = provider;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // DefaultTreeCellRenderer extends JLabel and returns itself, so this cast holds; the same
        // is true for the table renderer. The provider call must come after this line, because the
        // stock renderer resets the text and colours from the value on every call.
        JLabel label = (JLabel) treeRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        provider.configureLabel(label, value, selected);
        return label;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus,
            int row, int column) {
        JLabel label = (JLabel) tableRenderer.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
        provider.configureLabel(label, value, selected);
        return label;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        Component c = listRenderer.getListCellRendererComponent(list, value, index, selected, hasFocus);
        // A component that is not a label is returned exactly as the list renderer made it,
        // without the provider's text.
        if (c instanceof JLabel) provider.configureLabel((JLabel) c, value, selected);
        return c;
    }
}
