/*
 * Wizard page for choosing where a generated diagram starts and how deep it goes. A tree of model
 * nodes, filtered by this page's accept test, lets the user pick one or more origin nodes; a combo
 * box gives a depth of 0 to 9 or All, and a check box switches content inclusion. getError and
 * validate copy those three settings into an OrthogonalEdgeRouter and reject the choice when the
 * router reports unresolved origins or an empty result. The page only counts as usable between
 * onAttach and onDetach, and every change of tree selection calls refresh.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.layering.OrthogonalEdgeRouter;
import com.miretra.foundation.swing.tree.TreeDecorator;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.common.FilteredNode;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DiagramScopePanel extends WizardPage implements NodeTest, TreeSelectionListener {
    private final ProjectBrowser context;
    private JTree tree;
    private FilteredNode rootNode;
    private final JComboBox depthComboBox;
    private final JCheckBox includeContentBox;

    /**
     * True only between onAttach and onDetach; getError reports an error whenever it is false.
     */
    private boolean active = false;

    public DiagramScopePanel(final ProjectBrowser context, ModelComponent rootComponent) {
        this.context = context;

        tree = new JTree();
        tree.setModel(null);
        tree.setCellRenderer(new TextProviderRenderer(new NodeLabelProvider(context)));
        // Discontiguous selection lets several unrelated nodes be chosen together as diagram
        // origins.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        TreeDecorator.install(tree);
        tree.getSelectionModel().addTreeSelectionListener(this);

        // This panel is passed as the NodeTest, so its accept method decides which model nodes the
        // tree offers.
        rootNode = new ScopeNode(null,rootComponent.root);
        tree.setModel(new DefaultTreeModel(rootNode));
        // Preselects the root row so the page starts with a valid selection.
        tree.setSelectionRow(0);

        // Items "0" to "9" sit at indexes 0 to 9, so getDepth can use the selected index directly
        // as the depth; "All" is appended last at index 10.
        depthComboBox = new JComboBox();
        for(int a = 0; a < 10; a++)
            depthComboBox.addItem(String.valueOf(a));

        depthComboBox.addItem("All");
        // Index 1 makes the default depth 1.
        depthComboBox.setSelectedIndex(1);
        Dimension d= depthComboBox.getPreferredSize();
        // Capping the maximum size at the preferred width plus 10 stops the box layout from
        // stretching the combo across the row.
        d.width +=10;
        depthComboBox.setMaximumSize(d);
        includeContentBox = new JCheckBox(getOuterEntityLabel(context));

        Box optionsPanel = Box.createVerticalBox();

        addRow(optionsPanel,new Object[]{  }, 20);
        addRow(optionsPanel,new Object[]{ "Depth of content: ", depthComboBox, null, includeContentBox }, 20);

        setLayout(new BorderLayout());
        add(labeled(new JScrollPane(tree), "Diagram scope:"),BorderLayout.CENTER);
        add(optionsPanel,BorderLayout.SOUTH);

        refresh();
    }

    @Override
    public void onAttach() {
        active = true;
    }

    @Override
    public void onDetach() {
        active = false;
    }

    @Override
    public String getTitle() {
        return "Initialize diagram based on existing code";
    }

    @Override
    public String getDescription() {
        return "Please select a scope and content depth for the diagram.<br>"+
               "For example, if you select the root node in the tree below and a depth of 2, the resulting diagram "+
               "will contain one cell for each of your top-level design items and and each of these cells will "+
               "in turn contain a nested cell for each of its children.";
    }

    @Override
    public void loadData(Object data) {
    }

    @Override
    public String getError() {

        if(!active)
            return "Panel is not active";

        if (getSelectedNode() == null)
            return "Please select a tree node";


        List entities = getSelectedNodes();
        if (entities == null || entities.size() <=0)
            return "No origins selected";


        OrthogonalEdgeRouter olr =
                new OrthogonalEdgeRouter(context.getModelHub().getModel());
        olr.setOrigins(entities);
        olr.setDepth(getDepth());
        olr.setIncludeContent(isIncludeContent());

        if(!olr.isResolved()) {
            return "Selected nodes not in separate hierarchies";
        }

        return null;
    }

    /**
     * The data object must be an OrthogonalEdgeRouter; it is filled with the current origins,
     * depth and content option, and keeps them when validation passes. Each failure shows a
     * message and returns false.
     */
    @Override
    public boolean validate(Object data) {

        OrthogonalEdgeRouter olr = (OrthogonalEdgeRouter)data;
        int depth = getDepth();

        List entities = getSelectedNodes();

        if(entities != null && entities.size() > 0) {

                olr.setOrigins(entities);
                olr.setDepth(getDepth());
                olr.setIncludeContent(isIncludeContent());

                if(!olr.isResolved()) {
                    JOptionPane.showMessageDialog(dialog,
                        "<html>Your current settings will create unresolved cells in the diagram."+
                        "<br><br>Select item(s) where an item cannot be a descendant of another.",
                        "Invalid settings", JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }




                // An empty result is rejected only when depth is above 0: with depth "0" an empty
                // router passes, with depth "2" it is refused.
                if (olr.isEmpty() && depth > 0) {

                        String msg =
                        "<html>Your current settings will create any empty diagram. Either<ul>"+
                        "<li>Select item(s) higher up the tree, or"+
                        "<li>Switch on the <b>"+includeContentBox.getText()+"</b> option";


                        JOptionPane.showMessageDialog
                        (dialog,
                         msg, "Invalid settings", JOptionPane.INFORMATION_MESSAGE);

                    return false;
                }



                return true;



        } else {

            // Reached when nothing is selected; no dialog is shown here, only a log entry, and the
            // step fails.
            HeadwayLogger.info("Minor error in WizDiagramScopePanel " +
                            "- ok/next/finish should be disabled");
            return false;
        }
    }


    /**
     * Single-origin variant: uses only the first selected node and does no resolve check, and
     * unlike validate it rejects an empty result at any depth, 0 included.
     */
    public boolean validateSelection(Object data) {

        OrthogonalEdgeRouter olr = (OrthogonalEdgeRouter)data;

        Element2 node = getSelectedNode();

        if(node != null) {

            olr.setOrigin(node);

            olr.setDepth(getDepth());
            olr.setIncludeContent(isIncludeContent());


                if (olr.isEmpty()) {

                        String msg =
                        "<html>Your current settings will create any empty diagram. Either<ul>"+
                        "<li>Select an item higher up the tree, or"+
                        "<li>Switch on the <b>"+includeContentBox.getText()+"</b> option";


                        JOptionPane.showMessageDialog
                        (dialog,
                         msg, "Invalid settings", JOptionPane.INFORMATION_MESSAGE);

                    return false;
                }

                return true;



        } else {

            HeadwayLogger.info("Minor error in WizDiagramScopePanel " +
                            "- ok/next/finish should be disabled");
            return false;
        }
    }

    /**
     * Maps each selected path's last component to its model node; returns null, never an empty
     * list, when nothing is selected.
     */
    private List getSelectedNodes() {
        TreePath[] paths = tree.getSelectionPaths();
        if(paths != null && paths.length > 0) {

            ArrayList answer = new ArrayList();
            for(int a = 0; a < paths.length; a++)
                answer.add(((FilteredNode)paths[a].getLastPathComponent()).getModelNode());

            return answer;

        } else return null;
    }

    /**
     * JTree.getSelectionPath gives the first selected path, so with several nodes selected only
     * one is returned.
     */
    private Element2 getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        if(path != null)
            return ((FilteredNode)path.getLastPathComponent()).getModelNode();
        else
            return null;
    }

    /**
     * The last index ("All", index 10 of 11 items) maps to Integer.MAX_VALUE, so depth is
     * effectively unbounded; no selection (-1) falls back to 1; any other index is the depth
     * itself, so "3" gives 3.
     */
    private int getDepth() {

        if(depthComboBox.getSelectedIndex() == depthComboBox.getModel().getSize()-1)

            return Integer.MAX_VALUE;

        else if(depthComboBox.getSelectedIndex() == -1)

            return 1;
        else
            return depthComboBox.getSelectedIndex();
    }

    private boolean isIncludeContent() {

        return includeContentBox.isSelected();
    }

    /**
     * Releases the node tree and drops the tree reference; nothing that reads the tree may be
     * called afterwards.
     */
    public void dispose() {
        rootNode.release();
        rootNode = null;
        tree.setModel(null);
        tree = null;
    }

    /**
     * Node test for the tree: only containers with at least one child pass.
     */
    public boolean accept(Element2 node) {
        return node.isContainer() && node.getChildren().size()>0;
    }

    public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
        refresh();
    }

    /**
     * Builds the check-box label from the language's "module" scope. The text after the last '-'
     * is made plural: "lang-class" becomes "classes", "module" becomes "modules". Any exception
     * falls back to a fixed label.
     */
    protected String getOuterEntityLabel(ProjectBrowser context) {


        try {
            Object scopeName =
                            context.getWorkspace().getLanguage().getScopeFactory().getScope("module");


            String s = scopeName.toString();
            int i = s.lastIndexOf('-');
            if(i!=-1)
                s = s.substring(i+1);

            String name;
            if(s.endsWith("s")) name = s + "es";
            else name = s + "s";
            return "Include " + name;
        } catch(Exception e) {
            HeadwayLogger.info("[WizDiagramScopePanel] Naff code to get name for outer entity level failed.");
            return "Include classes/modules";
        }
    }


    /**
     * createChild keeps every descendant a ScopeNode, so each level is built with this panel as
     * its node test.
     */
    private class ScopeNode extends FilteredNode {
        ScopeNode(FilteredNode parent, Element2 rootNode) {
            super(parent,rootNode,DiagramScopePanel.this,false);
        }

        @Override
        protected FilteredNode createChild(FilteredNode parent, Element2 node) {
            return new ScopeNode(parent, node);
        }

    }
}
