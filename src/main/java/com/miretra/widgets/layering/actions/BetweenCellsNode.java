/*
 * Adds a gap node to the layered diagram between two cells, or at an outer edge when one neighbour
 * is null. The constructor takes its depth from the layout context, registers the node only if it
 * borders at least one cell, and attaches it to the given parent. Its size comes entirely from the
 * context: row height for getRow, and inner or outer gap width for getColumn. It paints nothing
 * except a highlight band, and only when no scheduled activity is running.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.widgets.layering.CellRenderer;
import com.miretra.widgets.layering.EditContext;
import com.miretra.widgets.layering.LayerItem;
import com.miretra.widgets.layering.dnd.LayeringTransferable;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Rectangle;

/**
 * <p>Description: A node on the layered diagram to separate
 * <code>Cells</code> and their renderers.
 * </p>
 */
public class BetweenCellsNode extends LayeredNode implements LayerItem {

    private LayoutContext context;
    Cell fromCell;
    Cell toCell;

    /**
     * getRow and getColumn must not be called after this, since both dereference context.
     */
    void reset() {
        context = null;
        fromCell = null;
        toCell = null;
    }

    public BetweenCellsNode(LayoutContext context, Cell fromCell, Cell toCell,
            PNode parent) {
        this.context = context;
        this.fromCell = fromCell;
        this.toCell = toCell;
        this.depth = context.childDepth;

        // register
        if (this.fromCell != null || this.toCell != null) {
            // A gap with no neighbour on either side is never registered, though it is still
            // attached to the parent below.
            context.registry.register(this);
        }

        // attach
        if (parent != null)
            parent.addChild(this);
    }

    /**
     * @see com.miretra.widgets.layering.LayerItem#getRenderer()
     */
    public CellRenderer getRenderer() {
        return null;
    }

    public final LayerItem getParentItem() {
        return null;
    }

    public boolean isVisible() {
        return false;
    }

    /**
     * A gap holds no cells.
     */
    public boolean isCollapsed() {
        return false;
    }

    public Object getKey() {
        // The node itself is the key because it has no cell model, so every gap instance has a
        // distinct key.
        return this;
    }

    public Object getUserObject() {
        return null;
    }

    public Cell getModel() {
        return null;
    }

    public void addDependent(EditContext old) {
        // no dependents are tracked
    }

    public String toString() {
        return "Between cells: {" + fromCell + "} and {" + toCell + "}";
    }

    public void applyBounds(Rectangle newBounds) {
        updateBounds(newBounds);
    }

    public void paint(PPaintContext paintCtx) {
        // Painting is skipped while the root's activity scheduler holds any activity.
        if (getRoot().getActivityScheduler().getActivitiesReference().size() > 0) {
            return;
        }

        if (this.isHighlighted() && LayeringTransferable.isActive()) {
            paintCtx.getGraphics().setPaint(highlightPaint);
            // The band is inset: it starts 3 pixels right of the node and is 5 pixels narrower, so
            // a gap 20 wide at x 10 fills x 13 through 27.
            paintCtx.getGraphics().fillRect((int) getX() + 3, (int) getY(),
                    (int) getWidth() - 5, (int) getHeight());
        }
    }

    /**
     * Returns the cell's height.
     */
    public int getRow() {
        return context.getRowHeight();
    }

    /**
     * Returns the cell's width.
     */
    public int getColumn() {
        // With both neighbours present the gap sits between two cells and uses the inner width;
        // with either one null it is an edge gap and uses the outer width.
        if (fromCell != null && toCell != null) {
            return context.getInnerGapWidth();
        } else {
            return context.getOuterGapWidth();
        }
    }
}
