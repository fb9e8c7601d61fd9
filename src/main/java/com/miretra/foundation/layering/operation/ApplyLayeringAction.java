/*
 * Rebuilds the cell layout of a layering runtime from a graph. For each RuntimeCell target, or for
 * the whole model when there are no targets, a LayeringTreeBuilder builds a tree whose root goes
 * to applyLayout. applyLayout turns each layer of a HierarchicalGraph into one row of cells.
 * Afterwards an LSRuntime layering system has its nodes invalidated and model problems are
 * collected, and any exception is logged rather than thrown.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.hierarchy.HierarchicalGraph;
import com.miretra.foundation.graph.hierarchy.HierarchyStrategy;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.runtime.CellMetaNode;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.LayeringTreeBuilder;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Operation for applying the layering to a layered system. This is same as
 * apply layering for the entire system.
 * 
 */
public class ApplyLayeringAction extends com.miretra.foundation.layering.EditContext {
    private final Graph graph;
    private final LayeringRuntime model;
    private final boolean recursive;
    /**
     * Holds a copy of the caller's list, so later changes to that list do not change what is laid
     * out. It stays empty when null is passed.
     */
    private final List targets = new ArrayList();


    public ApplyLayeringAction(LayeringRuntime model, List targets, Graph g, boolean recursive) {
        this.graph = g;
        this.model = model;
        this.recursive = recursive;
        if (targets != null) {
            this.targets.addAll(targets);
        }
    }


    @Override
    public boolean isRecordable() {
        return false;
    }


    @Override
    public boolean isApplicable() {
        return true;
    }


    @Override
    public LayerCollection getSelectedModel() {
        return this.model;
    }


    @Override
    public void apply() {

        try {
            // A non-empty list limits layout to its RuntimeCell entries and skips other objects.
            // An empty list lays out the whole model instead.
            if (targets != null && targets.size() > 0) {
                for (Object target : targets) {
                    if (target instanceof RuntimeCell) {
                        RuntimeCell cell = (RuntimeCell)target;
                        LayeringTreeBuilder treeBuilder = new LayeringTreeBuilder(graph);
                        Element2 root = treeBuilder.buildTree(cell);                        
                        applyLayout(root);
                    }
                }
            } else {
                LayeringTreeBuilder treeBuilder = new LayeringTreeBuilder(graph);
                treeBuilder.buildForLayering(model);
                applyLayout(treeBuilder.getCollaboration().root);
            }

            // Runs after every layout pass, and only for an LSRuntime layering system.
            if (model.getLayeringSystem() instanceof LSRuntime) {
                ((LSRuntime)model.getLayeringSystem()).invalidateNodes(model);
            }
            List problems = new ArrayList();
            com.miretra.foundation.layering.OverrideChecker.collectModelProblems(model, false, problems);

        } catch (Exception ex) {
            HeadwayLogger.logStackTrace(ex);
        }

    }


    /**
     * A CellMetaNode root sends the new rows into its own cell's nested grid. Any other root
     * clears the selected model and adds the rows to the model itself.
     */
    private void applyLayout(Element2 root) {
        CellMetaNode rootNode = null;
        if (root instanceof CellMetaNode) {
            rootNode = (CellMetaNode)root;
        }

        if (rootNode != null) {
            // close and open to rebuild the cell
            boolean b = rootNode.getCell().isExpanded();
            rootNode.getCell().removeChildren();
            rootNode.getCell().setExpanded(b);

        } else {
            // reset the layout of the whole model
            getSelectedModel().clearContents();
        }

        Graph collabGraph = root.getGraph(false);
        HierarchicalGraph hieGraph = new HierarchicalGraph(collabGraph, HierarchyStrategy.defaultStrategy());
        for (int i = 0; i < hieGraph.getLayerCount(); i++) {
            HierarchicalGraph.Layer layer = hieGraph.getLayer(i);
            CellGroup parentGroup = null;
            // pos counts only the cells placed in this row. For example, a layer holding a
            // CellMetaNode, a plain node and another CellMetaNode puts the two cells at positions
            // 0 and 1, and the row is created only when the first CellMetaNode appears.
            int pos = 0;
            for (int j = 0; j < layer.size(); j++) {
                Element2 element = (Element2)layer.get(j).data;
                if (element instanceof CellMetaNode) {
                    // each layer of the graph becomes a new group of cells
                    if (parentGroup == null) {
                        if (rootNode != null) {
                            parentGroup = rootNode.getCell().getNestedGrid().addRow();
                        } else {
                            parentGroup = getSelectedModel().addRow();
                        }
                    }
                    parentGroup.insertCell(pos++, ((CellMetaNode)element).getCell());
                    // Each placed node is then laid out as a root of its own, filling its cell's
                    // nested grid. Because it is a CellMetaNode, this call never clears the whole
                    // model.
                    if (recursive) {
                        applyLayout((CellMetaNode)element);
                    }
                }
            }
        }
    }

}
