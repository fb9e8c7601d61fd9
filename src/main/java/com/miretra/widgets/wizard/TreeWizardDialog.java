/*
 * Shows a tree of PageNode pages beside the current page, with a header, Previous/Next links and
 * an OK/Cancel bar. All navigation goes through tree selection: Next and Previous only select a
 * neighbour node, and valueChanged validates the page being left, enters and hosts the new page,
 * and refreshes the header and links. The constructor selects the first row, so currentNode is set
 * before show loads data into every page and makes the modal dialog visible. OK and Cancel only
 * hide the dialog.
 */
package com.miretra.widgets.wizard;

import com.miretra.foundation.tree.nodes.TreePathNode;
import com.miretra.widgets.TextProvider;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.actions.LinkLabel;
import com.miretra.widgets.display.PageHostPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TreeWizardDialog extends BaseWizardDialog implements TextProvider, TreeSelectionListener {
    private final PageNode root;
    /**
     * Flat page list from getAllPages, fixed at construction. It feeds data loading, description
     * fitting and dialog assignment.
     */
    private final List pages;
    private final JPanel contentPanel;
    private final PageHostPanel pageHost;
    private final JTree tree;
   private final JLabel titleLabel;
   private final JLabel descriptionLabel;
   private final TreeWizardDialog.OkAction okAction = new TreeWizardDialog.OkAction();
   private final TreeWizardDialog.CancelAction cancelAction = new TreeWizardDialog.CancelAction();
   private final TreeWizardDialog.NextAction nextAction = new TreeWizardDialog.NextAction();
   private final TreeWizardDialog.PreviousAction previousAction = new TreeWizardDialog.PreviousAction();
   /**
    * Object given to show, passed to onEnter and validate on each selection change. It is null
    * until show runs.
    */
   private Object payload;
   private PageNode currentNode;
   
    public TreeWizardDialog(Component parent, PageNode root) {
        super(parent);

        this.root = root;
        
        pages=root.getAllPages();
        
        tree = this.createTree();
        JScrollPane js = this.createScrollPane(this.tree, 140);
        this.titleLabel = new JLabel("Title");
        this.descriptionLabel = new JLabel("Description");
        Font titleFont = new Font(this.titleLabel.getFont().getName(), 1, this.titleLabel.getFont().getSize());
        this.titleLabel.setFont(titleFont);
        this.titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 10, 10, 3));
        this.descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 30, 10, 3));
        this.descriptionLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        this.pageHost = new PageHostPanel();
        JPanel header = this.createHeader();
        // Runs before the header is placed, so the header's preferred height already includes the
        // tallest description.
        this.fitDescriptions(header);
        JPanel pagePanel = new JPanel(new BorderLayout());
        pagePanel.add(header, BorderLayout.NORTH);
        pagePanel.add(this.pageHost, BorderLayout.CENTER);
        this.contentPanel = new JPanel(new BorderLayout());
        this.contentPanel.add(js, BorderLayout.WEST);
        this.contentPanel.add(this.createButtonBar(), BorderLayout.SOUTH);
        this.contentPanel.add(pagePanel, BorderLayout.CENTER);
        this.getContentPane().add(this.contentPanel);
        // Widens the dialog by the tree pane's width so the page area keeps the base dialog's
        // width.
        super.resizeBy(js.getPreferredSize().width, 0);

        // Every page gets this dialog up front, not only when shown, so getResult works on any
        // page.
        for(int i = 0; i < this.getPageCount(); ++i) {
            this.getPage(i).dialog = this;
        }

        // The listener is added before the first row is selected, so that selection runs
        // valueChanged and sets currentNode. Payload is still null here, so the first page's
        // onEnter runs once with null and again with the data in show.
        this.tree.addTreeSelectionListener(this);
        this.tree.setSelectionInterval(0, 0);
    }

    private JTree createTree() {
        JTree tree = new JTree(new DefaultTreeModel(this.root));
        tree.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new TextProviderRenderer(this));

        // Expands each top-level node so second-level pages show from the start. Each child must
        // be a TreePathNode.
        for(int i = 0; i < this.root.getChildCount(); ++i) {
            tree.expandPath(((TreePathNode)this.root.getChildAt(i)).getTreePath());
        }

        return tree;
    }

    private JScrollPane createScrollPane(JTree tree, int minWidth) {
        JScrollPane out = new JScrollPane(tree);
        Dimension preferredSize = tree.getPreferredSize();
        // This only widens. A tree preferring 100 pixels is set to 140, while one preferring 200
        // is left alone.
        if (preferredSize.width < minWidth) {
            preferredSize.width = minWidth;
            tree.setPreferredSize(preferredSize);
        }

        return out;
    }

    private JPanel createHeader() {
        JPanel previousNext = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        previousNext.add(new LinkLabel(this.previousAction));
        previousNext.add(new LinkLabel(this.nextAction));
        JPanel top = new JPanel(new BorderLayout());
        top.add(this.titleLabel, BorderLayout.WEST);
        top.add(previousNext, BorderLayout.EAST);
        JPanel out = new JPanel(new BorderLayout());
        out.add(top, BorderLayout.NORTH);
        out.add(this.descriptionLabel, BorderLayout.CENTER);
        out.add(new JSeparator(), BorderLayout.SOUTH);
        out.setPreferredSize(new Dimension(540, 110));
        return out;
    }

    private JPanel createButtonBar() {
        JButton okButton = new JButton(this.okAction);
        JButton cancelButton = new JButton(this.cancelAction);
        cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
        // OK takes Cancel's preferred size so both buttons have the same width.
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(cancelButton);
        JPanel out = new JPanel(new BorderLayout());
        out.add(buttonPanel, BorderLayout.CENTER);
        out.add(new JSeparator(), BorderLayout.NORTH);
        return out;
    }

    private void fitDescriptions(JPanel pane) {
        int height = 0;

        for(int i = 0; i < this.getPageCount(); ++i) {
            WizardPage page = this.getPage(i);
            // measureHeight writes each description into the shared label and returns its height.
            // The label's text is replaced later on selection.
            int pageHeight = page.measureHeight(this.descriptionLabel, this.getWidth() - 20);
            // The first 80 pixels fit the header's fixed height, so only the excess counts. For
            // example, descriptions of 60, 130 and 95 pixels give 50.
            pageHeight -= 80;
            height = Math.max(height, pageHeight);
        }

        if (height > 0) {
            Dimension size = pane.getPreferredSize();
            size.height += height;
            pane.setPreferredSize(size);
            super.resizeBy(0, height);
        }

    }

    public int getPageCount() {
        return this.pages.size();
    }

    public WizardPage getPage(int index) {
        return (WizardPage)this.pages.get(index);
    }

    /**
     * Every page's loadData runs once here, before display, and then the shown page's onEnter with
     * the data; onEnter also runs on each selection. Blocks while the modal dialog is shown.
     */
    public void show(Object data) {
        this.payload = data;

        for(int i = 0; i < this.getPageCount(); ++i) {
            WizardPage p = this.getPage(i);
            p.loadData(data);
        }

        // currentNode is null here only if the constructor's initial selection picked no node.
        if (this.currentNode != null) {
            this.currentNode.getPage().onEnter(data);
        }

        this.setVisible(true);
    }

    public void pressDefaultButton() {
        // Does nothing unless a page is shown and reports complete. OK ignores the null event.
        if (this.currentNode != null && this.currentNode.getPage().isComplete()) {
            this.okAction.actionPerformed(null);
        }

    }

    public void validityChanged(WizardPage page) {
    }

    public void valueChanged(TreeSelectionEvent e) {
        // A null path means the selection was cleared, and the current page then stays.
        TreePath path = this.tree.getSelectionPath();
        if (path != null) {
            if (this.currentNode != null) {
                // The page being left is validated with the payload, and setVisited gets the
                // negation of the result. An exception from validate is ignored and setVisited is
                // skipped, so navigation goes on.
                try {
                    boolean valid = this.currentNode.getPage().validate(this.payload);
                    this.currentNode.setVisited(!valid);
                } catch (Exception ex) {
                }
            }

            this.currentNode = (PageNode)path.getLastPathComponent();
            WizardPage p = this.currentNode.getPage();
            p.onEnter(this.payload);
            this.pageHost.setContent(p);
            // The HTML prefix enlarges the title by one font step. The description is rendered as
            // HTML so it wraps.
            this.titleLabel.setText("<html><font size=+1>" + p.getTitle());
            this.descriptionLabel.setText("<html>" + p.getDescription());
            // Each link is enabled only when the node has a neighbour in that direction.
            this.nextAction.setEnabled(this.currentNode.getNext() != null);
            this.previousAction.setEnabled(this.currentNode.getPrevious() != null);
        }

    }

    public void configureLabel(JLabel label, Object value, boolean selected) {
        label.setText(this.getLabelText(value));
        label.setIcon(null);
    }

    public String getLabelText(Object value) {
        return value == null ? null : value.toString();
    }

    private class NextAction extends AbstractAction {
        NextAction() {
            super("Next");
        }

        public void actionPerformed(ActionEvent e) {
            // Only changes the tree selection; valueChanged does the rest. currentNode must be
            // set.
            PageNode next = TreeWizardDialog.this.currentNode.getNext();
            if (next != null) {
                TreeWizardDialog.this.tree.setSelectionPath(next.getTreePath());
            }

        }
    }

    private class PreviousAction extends AbstractAction {
        PreviousAction() {
            super("Previous");
        }

        public void actionPerformed(ActionEvent e) {
            PageNode previous = TreeWizardDialog.this.currentNode.getPrevious();
            if (previous != null) {
                TreeWizardDialog.this.tree.setSelectionPath(previous.getTreePath());
            }

        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super("Cancel");
        }

        /**
         * Hides without disposing. The cancelled flag lets the caller of show tell this apart from
         * OK.
         */
        public void actionPerformed(ActionEvent evt) {
            TreeWizardDialog.this.setCancelled(true);
            TreeWizardDialog.this.setVisible(false);
        }
    }

    private class OkAction extends AbstractAction {
        OkAction() {
            super("OK");
        }

        /**
         * Only hides the dialog. No page is validated and the cancelled flag is left as it was.
         */
        public void actionPerformed(ActionEvent evt) {
            TreeWizardDialog.this.setVisible(false);
        }
    }
}
