/*
 * Expands or collapses one runtime cell. apply collapses it when getActionLabel offers collapse,
 * and otherwise calls expandNode. For a cell without a nested grid, expandNode finds the graph
 * element behind it: the module of the cell's pattern, or else the root of a node set from two
 * association filters. A RelayoutJob then fills the nested grid from that element. Subclasses can
 * enable shouldExpandChildren to continue down chains of single children, and can supply the job
 * through newRelayoutJob.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeSet;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayoutContext;
import com.miretra.foundation.layering.RelayoutJob;
import com.miretra.foundation.layering.runtime.AssociationFilter;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.logging.HeadwayLogger;

/**
 * <p/>
 * Operation for calculating layout for a child of a cell
 * 
 */
public class ExpandCollapseCellsAction extends ExpandCollapseAction {

    protected final AssociationFilter defaultNodeProvider =
            new AssociationFilter.DirectFilter();
    protected final AssociationFilter primaryNodeProvider =
            new AssociationFilter.IndirectFilter();

    protected final Graph graph;
    protected final LayeringRuntime model;
    protected final LayoutContext layoutContext;

    /**
     * Set at the start of every expandNode call, even one that returns without changing anything.
     */
    protected boolean dirty = false;


    public ExpandCollapseCellsAction(LayeringRuntime model, Cell cell, Graph graph, LayoutContext layoutContext) {
        super(new Cell[] { cell });
        this.model = model;
        this.graph = graph;
        this.layoutContext = layoutContext;
    }


    /**
     * Expand the first cell, or collapse it as ClearOperation does when it offers collapse.
     */
    @Override
    public void apply() {
        // Only the first cell is expanded or collapsed. Subclasses return true from
        // shouldExpandChildren to follow single-child chains.
        if (getActionLabel(getFirstCell(), null).equals(COLLAPSE_LABEL))
            getFirstCell().setExpanded(false);
        else
            expandNode((RuntimeCell)getFirstCell(), shouldExpandChildren());
    }


    protected boolean shouldExpandChildren() {
        return false;
    }


    @Override
    public boolean isSelectable() {
        return true;
    }


    @Override
    public LayerCollection getSelectedModel() {
        return model;
    }


    protected RelayoutJob newRelayoutJob() {
        return new RelayoutJob(layoutContext);
    }


    protected Element2 getRelevantGraph(RuntimeCell cell) {
        if (cell.getPattern() != null && cell.getPattern().getModule() != null) {
            return cell.getPattern().getModule();
        }

        // use the association filter to get the relevant nodes for the cell
        NodeSet nodes = primaryNodeProvider.collect(graph, model, cell);

        // The direct filter is used only when the indirect filter gives null or an empty set.
        if (nodes == null || nodes.size() ==
                0) {
            nodes = defaultNodeProvider.collect(graph, model, cell);
        }

        // retrieve the root node for the set
        return nodes.getRoot();
    }


    /**
     * Expand the node and then expand the child node if the child is unique.
     */
    protected void expandNode(RuntimeCell cell, boolean expandUniqueChildren) {

        dirty = true;

        // An open cell that already has a nested grid is left alone, which also ends any recursion
        // at that cell.
        if (cell.isExpanded() && cell.hasNestedGrid()) {
            return;
        }

        if (!cell.hasNestedGrid()) {
            Element2 localRoot = getRelevantGraph(cell);

            // A root that exists but cannot be expanded stops the call before the cell is touched.
            // A null root still opens the cell, but no layout is done.
            if (localRoot != null && !localRoot.isExpandable()) {
                return;
            }

            // The cell is emptied and opened before the job writes into its nested grid.
            cell.removeChildren();
            cell.setExpanded(true);

            if (localRoot != null) {
                RelayoutJob job = newRelayoutJob();
                // resolveRoot may return a different root, so null and hasChildren are checked
                // again. Layout, passed 1 as its last argument, runs only for a root that has
                // children.
                localRoot = job.resolveRoot(job, localRoot);

                if (localRoot != null && localRoot.hasChildren()) {
                    job.layout(cell.getNestedGrid(), localRoot,
                            1);
                }

                // Recursion goes on only through a grid holding exactly one cell. A child with a
                // module descends only if canAutoExpand allows it, while a child without one
                // always descends.
                if (expandUniqueChildren && cell.hasNestedGrid() && cell.getNestedGrid()
                        .getCells(false).size() == 1) {
                    RuntimeCell c = (RuntimeCell)cell.getNestedGrid().getCells(false).get(0);
                    if (c.getPattern() != null && c.getPattern().getModule() != null) {
                        if (c.getPattern().getModule().canAutoExpand()) {
                            expandNode(c, expandUniqueChildren);
                        }
                    } else {
                        expandNode(c, expandUniqueChildren);
                    }
                }
            } else {
                HeadwayLogger.info("Localroot is null");
            }

        } else {
            // A closed cell that already has a nested grid is simply reopened, with no new layout,
            // and then the same single-child rule applies.
            cell.setExpanded(true);

            if (expandUniqueChildren && cell.hasNestedGrid() && cell.getNestedGrid()
                    .getCells(false).size() == 1) {
                expandNode((RuntimeCell)cell.getNestedGrid().getCells(false).get(0),
                    expandUniqueChildren);
            }
        }
    }

}
