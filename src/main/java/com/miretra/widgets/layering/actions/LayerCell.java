/*
 * Represents one Cell as a node in the layered diagram, sized from its renderer and from child
 * nodes: an embedded label layout, a visibility header and a footer. The constructor builds those
 * children, gets a renderer from the registry settings and configures it, registers the node and
 * attaches it to its parent. getRow and getColumn report the preferred size, and applyBounds
 * pushes the assigned bounds down to the children. Edit contexts attached to the cell are kept as
 * dependents so flushDependents can reset their handles, and painting draws the renderer's
 * component through the canvas renderer pane.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.widgets.layering.CellRenderer;
import com.miretra.widgets.layering.EditContext;
import com.miretra.widgets.layering.LayerItem;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: A node on the layered diagram that represents a <code>Cell</code>
 * and its renderer.
 * </p>
 */
public class LayerCell extends LayeredNode implements LayerItem {

    /**
     * MIN_HEIGHT is the minimum row height, the minimum width, and the height of the header row
     * that sits above an embedded label.
     */
    static final int MIN_HEIGHT = 25, DEFAULT_HEIGHT = MIN_HEIGHT;

    LayoutContext context;
    Cell cell;
    /**
     * Nested layout for the cell's own grid; it is non-null only for a cell that is not top level
     * and has an expanded nested grid.
     */
    LayoutContext labelNode;

    /**
     * Edit contexts, such as override edges, that depend on this cell; addDependent keeps the list
     * free of duplicates.
     */
    final ArrayList dependents = new ArrayList();
    final boolean topLevel;

    /** rendering delegate */
    CellRenderer view;

    VisibilityMarkerNode header = null;
    FooterNode footer = null;

    /**
     * Detaches the node and drops every reference it holds; the final topLevel flag keeps its
     * value.
     */
    void reset() {
        setParent(null);
        getChildrenReference().clear();
        context = null;
        cell = null;
        labelNode = null;
        dependents.clear();
        view = null;
        header = null;
        footer = null;
    }

    public LayerCell(LayoutContext context, Cell cell, boolean topLevel, PNode parent,
            boolean visible) {
        this.context = context;
        this.cell = cell;
        this.depth = context.childDepth;
        this.topLevel = topLevel;

        // embedded data label
        if (!topLevel && cell.hasNestedGrid() && cell.isExpanded()) {
            // The nested layout is placed five depth levels below this cell.
            this.labelNode = new LayoutContext(context.canvas, context.registry, this, depth + 5,
                    this);
        } else
            labelNode = null;

        // create the visibility node
        if (context.registry.visibilitySettings != null) {

            // create
            header = new VisibilityMarkerNode(context.canvas, context.registry, this, depth + 1,
                    visible);

            // determine visibility
            if (context.registry.visibilitySettings.enabled)
                this.addChild(header);

        }

        // create footer
        footer = new FooterNode(context.canvas, context.registry, this, depth + 1);
        // The footer is always added as a child, while the header is created whenever visibility
        // settings exist but is only added when they are enabled; it is still sized and positioned
        // either way.
        this.addChild(footer);

        // get renderer
        this.view = context.registry.settings.getRenderer();
        // When there is no canvas the renderer is configured with null styles.
        this.view.configure(this, context.canvas != null ? context.canvas.styles : null);

        // register
        context.registry.register(this);

        // attach
        if (parent != null)
            parent.addChild(this);
    }

    public void setBoundsFrom(LayerCell other) {
        if (other == null)
            return;

        this.setBounds(other.getBounds());
    }

    public void alignTo(LayerCell other) {
        if (other == null)
            return;

        if (!cell.isExcluded())
            setBounds(other.getBounds());
        else {
            // hidden cells shrink to a point at the centre of the other cell
            PBounds otherBounds = other.getBounds();
            // Example: other bounds at x 100, y 40, width 60, height 30 give a 1 by 1 box at 130,
            // 55.
            this.setBounds(otherBounds.getX() + otherBounds.width / 2, otherBounds.getY()
                    + otherBounds.getHeight() / 2, 1, 1);
        }
    }

    //-- LayerItem methods -----------------------------------------------------

    /**
     * @see com.miretra.widgets.layering.LayerItem#getRenderer()
     */
    public CellRenderer getRenderer() {
        return this.view;
    }

    public Object getKey() {
        // Keyed by the cell model rather than by the node, unlike a gap node.
        return cell;
    }

    public final LayerItem getParentItem() {
        return context.getOwner();
    }

    /**
     * Visible means this cell or any ancestor cell is selected; the walk climbs getParentItem
     * until null and casts each step to LayerCell, so every owner up the chain must be a
     * LayerCell.
     */
    public boolean isVisible() {

        // check self first
        if (isSelected()) {
            return true;
        }

        // check ancestors
        for (LayerCell node = (LayerCell) getParentItem(); node != null; node = (LayerCell) node
                .getParentItem()) {
            if (node.isSelected()) {
                return true;
            }
        }

        return false;
    }

    public boolean isCollapsed() {

        // Returns true as soon as any cell of the nested grid has a registered node that is a
        // visible LayerItem, and false when none does or the grid is empty; the model must have a
        // nested grid.
        List children = getModel().getNestedGrid().getCells(false);
        for (int n = 0; n < children.size(); n++) {

            // get next child
            Cell child = (Cell) children.get(n);
            LayeredNode childNode = context.registry.findNode(child);

            if (childNode != null && childNode instanceof LayerItem
                    && ((LayerItem) childNode).isVisible())
                return true;
        }

        return false;
    }

    public final Object getUserObject() {
        return this.cell;
    }

    public final Cell getModel() {
        return this.cell;
    }

    public String toString() {
        return cell.toString();
    }

    public boolean isPinned() {
        return super.isPinned();
    }

    public void addDependent(EditContext context) {
        if (!dependents.contains(context))
            dependents.add(context);

    }

    /**
     * Updates the bounds of this node and of its label, header and footer.
     */
    public void applyBounds(Rectangle newBounds) {

        // determine cell height
        if (context.registry.fixedRowHeight)
            newBounds.height = getRow();

        // update own bounds
        updateBounds(newBounds);

        // update position of embedded label
        if (labelNode != null) {

            // bounds
            Rectangle r = new Rectangle(newBounds);
            // The label sits inside the cell, below its header row. Example: y 100 puts the label
            // at y 125.
            r.y += MIN_HEIGHT;

            // The nested grid is laid out starting at the cell's own x, inside the rectangle
            // shifted down past the header row.
            labelNode.layout(r.x, r);
        }

        // update position of header label within header
        if (header != null)
            header.positionLabel(newBounds);

        // update position of the footer
        if (footer != null)
            footer.positionIn(newBounds);
    }

    /**
     * Resets the handle of every dependent; the dependent list itself is kept.
     */
    public void flushDependents() {
        for (int n = 0; n < dependents.size(); n++) {
            EditContext context = (EditContext) dependents.get(n);
            context.getHandle().reset();
        }
    }

    public void paint(PPaintContext paintCtx) {

        // Nothing is drawn without a canvas, since both the styles and the renderer pane come from
        // it.
        if (context.canvas == null)
            return;

        // apply style classes
        if (this.isStyleDirty()) {
            // Style is applied lazily on the first paint after the dirty flag is set, then the
            // flag is cleared so later paints skip it.
            this.view.applyStyle(this, this.context.canvas.styles);
            setStyleDirty(false);
        }

        // The graphics hints are saved and restored around the component paint so this node's
        // hints do not carry over to nodes painted later.
        RenderingHints old = paintCtx.getGraphics().getRenderingHints();
        paintCtx.getGraphics().setRenderingHints(renderingHints);

        // "paint" the component without using swing "paint" code
        context.canvas.rendererPane.paintComponent(paintCtx.getGraphics(), getComponent(),
                context.canvas, (int) getX(), (int) getY(), (int) getWidth(),
                (int) getHeight(), true);

        paintCtx.getGraphics().setRenderingHints(old);

    }

    /**
     * @see com.miretra.widgets.layering.LayerItem#getComponent()
     */
    public Component getComponent() {
        return view.asComponent();
    }

    /**
     * Returns the cell's height.
     */
    public int getRow() {
        // Height is MIN_HEIGHT, or the header row plus the label height when there is a label; a
        // label height of 40 gives 65.
        int h = MIN_HEIGHT;

        // header row and label rows
        if (labelNode != null) {
            int lh = MIN_HEIGHT + labelNode.getLabelHeight();
            if (lh > h)
                h = lh;
        }

        return h;
    }

    /**
     * Returns the cell's width.
     */
    public int getColumn() {
        // Width starts at the larger of MIN_HEIGHT and the renderer's preferred width, adds header
        // and footer widths, then is raised to the label width if that is wider. Example:
        // preferred 80, header 10, footer 5 and label 70 give 95.
        int w = MIN_HEIGHT;

        // base width
        int cw = view.preferredWidth();
        if (cw > w)
            w = cw;

        // visibility marker
        if (header != null)
            w += header.getLabelWidth();

        // footer
        if (footer != null)
            w += footer.getContentWidth();

        // label node
        if (labelNode != null) {
            int lw = labelNode.getLabelWidth();
            if (lw > w)
                w = lw;
        }

        return w;
    }

    public synchronized CellOverride findRelationTo(LayerCell other) {
        CellOverride override = null;
        // Returns null when either cell is missing or other is this node; otherwise it returns
        // whatever edge the cell model reports toward the other cell.
        if (this.cell != null && this != other && other != null && other.cell != null) {
            Cell tm = other.cell;
            override = this.cell.getEdgeTo(tm);
        }
        return override;
    }

    public boolean isEquivalentTo(LayerRule tm) {
        if (tm instanceof Cell && cell != null) {
            Cell to = (Cell) tm;
            // Cells match by full name, so two distinct Cell objects with the same name count as
            // equivalent; any other rule falls back to the superclass test.
            if (this.cell.getFullName().equals(to.getFullName()))
                return true;
            return false;
        } else
            return super.isEquivalentTo(tm);
    }

    public void updateBounds(Rectangle newBounds) {
        super.updateBounds(newBounds);
        // Every bounds update, including those from applyBounds, is followed by a change signal.
        super.signalBoundsChanged();
    }

}
