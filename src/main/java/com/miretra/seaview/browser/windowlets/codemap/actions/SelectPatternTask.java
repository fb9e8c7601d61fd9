/*
 * Finds the layering cell matching an element's pattern, expanding ancestor cells until the
 * element's own cell appears, then makes it visible and records it as the target. Patterns come
 * from the layout context's pattern provider and are looked up in the runtime model. When the
 * element has no cell yet, the nearest ancestor with one is used instead. apply then descends
 * through chains of single, non-excluded nested cells and can expand the found cell and its
 * children. current passes the result to getTarget and getChanges.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.LayoutContext;
import com.miretra.foundation.layering.operation.ExpandCollapseCellsAction;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.model.Element2;

import java.util.Iterator;
import java.util.List;

public class SelectPatternTask extends ExpandCollapseCellsAction {
    
    private final Element2 target;
    /**
     * selectChildren expands every cell of the found cell's nested grid, includeSelf expands the
     * found cell itself, and stop is what isCommitted reports.
     */
    private final boolean selectChildren;
    private final boolean stop;
    private final boolean includeSelf;
    
    /**
     * Result of apply; null before apply runs and when no matching cell is found.
     */
    private RuntimeCell current = null;


    /**
     * 
     * @param target element2 to be selected
     * @param runtime The runtime
     * @param graph The dependency graph
     */
    public SelectPatternTask(Element2 target, LayeringRuntime runtime, Graph graph,
      boolean selectChildren, boolean stop, boolean includeSelf, LayoutContext options) {
        super(runtime, null, graph, options);
        this.target = target;
        this.selectChildren = selectChildren;
        this.stop = stop;
        this.includeSelf = includeSelf;
    }


    @Override
    public boolean isEditable() {
        return true;
    }


    @Override
    public boolean isCommitted() {
        return this.stop;
    }


    @Override
    public LayerRule getTarget() {
        return this.current;
    }


    @Override
    public boolean isRecordable() {
        return true;
    }


    @Override
    public boolean canApply() {
        return true;
    }


    @Override
    public boolean needsRefresh() {
        return false;
    }


    @Override
    public boolean isApplicable() {
        return true;
    }


    @Override
    public void apply() {
        
        Element2 element = this.target;
        String pattern = layoutContext.getPatternProvider().getPattern(element);
        // best matches either the target itself or its nearest ancestor that already has a cell.
        PatternMatch best = findMatch(pattern, element);

        Element2 lastMatchedElement = null;

        // Each pass expands the matched ancestor's cell so deeper cells can appear, then searches
        // again; e.g. for target c inside b inside a, a match on a expands a, a match on b expands
        // b, and a match on c ends the loop.
        while (best != null && best.target != element) {
            expandNode(best.node, true);
            best = findMatch(pattern, element);
            if (best != null) {
                // Two consecutive searches matching the same ancestor mean that expanding it
                // produced no deeper cell, so best is cleared and nothing is selected rather than
                // looping forever.
                if (lastMatchedElement == best.target) {
                    //we are in a loop, break out!
                    best = null;
                    break;
                }
                lastMatchedElement = best.target;
            }
        }

        if (this.includeSelf && best != null) {
            expandNode(best.node, true);
        }

        // A found cell gets all its ancestors expanded so it becomes visible, and a top-level cell
        // is revealed directly; no match marks the task dirty.
        if (best != null) {
            this.current = best.node;
            if (this.current.getParent() != null) {
                selectAncestors(this.current.getParent());
            } else {
                this.current.reveal();
            }
        } else {
            this.current = null;
            dirty = true;
        }

        // Walks down while the nested grid holds exactly one cell that is not excluded, so a cell
        // wrapping a single child yields that child, and so on; the walk stops at a cell with no
        // nested grid, or at a grid with zero cells, several cells or one excluded cell.
        if (this.current != null && this.current.hasNestedGrid()) {
            List others = this.current.getNestedGrid().getCells(false);
            while (others != null && others.size() == 1
              && !((Cell) others.get(0)).isExcluded()) {
                this.current = (RuntimeCell) others.get(0);
                if (this.current.hasNestedGrid()) {
                    others = this.current.getNestedGrid().getCells(false);
                } else {
                    break;
                }
            }
        }

        // getCells(true) is used here, unlike the single-child walk above, and each collapsed cell
        // it returns is expanded.
        if (this.selectChildren && this.current != null && this.current.hasNestedGrid()) {
            List children = this.current.getNestedGrid().getCells(true);
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                RuntimeCell rc = (RuntimeCell) i.next();
                if (!rc.isExpanded()) rc.setExpanded(true);
            }
        }
                
        // Only a cell bound to an element is recorded as a change.
        if (this.current != null && this.current.getElement() != null) this.getChanges().add(this.current);

    }


    /**
     * Expands the cell and every ancestor up to the top, setting dirty when any of them was
     * collapsed.
     */
    private void selectAncestors(Cell cell) {
        if (!cell.isExpanded()) dirty = true;
        cell.setExpanded(true);
        if (cell.getParent() != null) selectAncestors(cell.getParent());
    }


    /**
     * Looks up the cell for the pattern; if there is none, it retries with the parent's pattern
     * and recurses upward, stopping before the root element, so the root is never reached through
     * this fallback. A null pattern at any level ends the search with null.
     */
    private PatternMatch findMatch(String pattern, Element2 element) {
        if (pattern != null) {
            RuntimeCell rc = model.findCell(pattern, false);
            if (rc != null) {
                return new PatternMatch(pattern, rc, element);
            }
            
            // fall back to the parent element
            Element2 parent = element.getParent();
            if (parent != element.getRoot() && parent != null) {
                return findMatch(layoutContext.getPatternProvider().getPattern(parent), parent);
            }
        }
        
        return null;
    }


    /**
     * Pairs the found cell with the element whose pattern matched it, which is either the target
     * or one of its ancestors.
     */
    class PatternMatch {
        
        public final String pattern;
        public final RuntimeCell node;
        public final Element2 target;
        
        
        public PatternMatch(String pattern, RuntimeCell node, Element2 target) {
            this.pattern = pattern;
            this.node = node;
            this.target = target;
        }
        
    }
    
}
