/*
 * Wraps a CellOverride between two layer items as an edit context whose drawing is delegated to a
 * hit area obtained from the view settings. The constructor rejects null endpoints and registers
 * itself as a dependent of both, so a cell's flushDependents can reset this edge's hit area. It
 * attaches the hit area's owner node, not this node, to the parent. isPinned chooses its answer
 * from the edge type, the view settings and the selection or highlight state of the endpoints and
 * their ancestors, through checkCrossing, checkBlocking and hasDifferentOwner.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.ZeroDependency;
import com.miretra.widgets.layering.EditContext;
import com.miretra.widgets.layering.HitArea;
import com.miretra.widgets.layering.LayerItem;
import com.miretra.widgets.layering.ViewSettings;

import edu.umd.cs.piccolo.PNode;

/**
 * <p>Description: An edge node which wraps a <code>CellOverride</code>
 * and its hit area.
 * </p>
 */

public class OverrideEdge extends LayeredNode implements EditContext {
    private LayerItem source;
    private LayerItem target;
    private CellOverride edge;
    HitArea layoutEdge;

    ViewSettings options;

    void reset() {
        source = null;
        target = null;
        edge = null;
        layoutEdge = null;
        options = null;
    }

    public OverrideEdge(ViewSettings options, LayerItem source, LayerItem target,
            CellOverride edge, int depth, PNode parent) {

        // Each endpoint is checked just before it is stored and told about this edge, so a null
        // target leaves the source already holding this edge as a dependent.
        if (source == null)
            throw new RuntimeException("source of JOverride cannot be null");
        this.source = source;
        this.source.addDependent(this);

        // defend
        if (target == null)
            throw new RuntimeException("target of JOverride cannot be null");
        this.target = target;
        this.target.addDependent(this);

        this.edge = edge;
        this.depth = depth;

        this.options = options;

        // create edge
        this.layoutEdge = options.findHitArea(this);

        // attach
        if (parent != null) {
            // The hit area is looked up once all fields are set, because it receives this edge;
            // its owner must be a PNode for this cast.
            parent.addChild((PNode) layoutEdge.getOwner());
        }
    }

    /** Set when the edge's dependencies change, so its connector builds its relation again. */
    private boolean changed = false;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Object getKey() {
        // Keyed by the wrapped override, just as a cell node is keyed by its cell.
        return edge;
    }

    public final Object getUserObject() {
        return edge;
    }

    public final LayerItem getStart() {
        return this.source;
    }

    public final LayerItem getEnd() {
        return this.target;
    }

    public final HitArea getHandle() {
        return layoutEdge;
    }

    public String toString() {
        return edge.toString();
    }

    public boolean isTransient() {
        // The ZeroDependency test comes first, so a ZeroDependency never takes the removable
        // branch; only a removable CellDependency is forced transient.
        if (edge instanceof ZeroDependency)
            return super.isTransient();
        else if (edge instanceof CellDependency
                && ((CellDependency) edge).isRemovable())
            return true;
        else
            return super.isTransient();
    }

    public boolean isPinned() {

        // always pinned for transient
        if (isTransient()) {
            return true;
        }

        // showing zero dependencies
        if (edge instanceof ZeroDependency) {

            // check selection status
            if (checkCrossing()) {
                return true;
            }

        }

        // cell dependencies
        else if (edge instanceof CellDependency) {
            // For a non-synthetic dependency every test applies only when animation is off.
            // Violations with snap to grid defer to the owner test; otherwise a dependency count
            // above zero with no crossing does the same; otherwise a crossing pins it. When
            // animated, the edge falls through to the superclass.
            CellDependency dependency = (CellDependency) edge;
            if (!dependency.isSynthetic()) {

                // violations in snap mode
                if (!this.options.isAnimated())
                    if (dependency.countViolations() > 0
                            && this.options.isSnapToGrid()) {
                        return hasDifferentOwner();
                    }

                    // dependencies that are not otherwise shown
                    else if (dependency.getDependencyCount() > 0 && !checkCrossing()) {
                        return hasDifferentOwner();
                    }

                    // check selection status
                    else if (checkCrossing()) {
                        return true;
                    }

            } else if (dependency.isSynthetic()) {

                // violations in snap mode
                if (dependency.countViolations() > 0 &&
                        !this.options.isSnapToGrid() && checkCrossing()) {
                    // A synthetic dependency is pinned only when it has violations, snap to grid
                    // is off and checkCrossing holds, whether or not animation is on.
                    return true;
                }

            }

        }

        // Every case that did not return above uses the superclass result.
        return super.isPinned();
    }

    private boolean checkCrossing() {

        // Label mode selects the test: 1 uses only the owner test, 0 only the blocking test, 2 and
        // 3 first look for a selected ancestor path from the endpoints, and any other value uses
        // the owner test.
        if (this.options.getLabelMode() == 1) {
            return hasDifferentOwner();
        }

        else if (this.options.getLabelMode() == 0) {
            return checkBlocking();
        }

        // pinned only when no endpoint path is selected
        else if (this.options.getLabelMode() == 2) {
            boolean forwardPath = existsPath(this.getStart(), this.getEnd(), true,
                    false, true);
            boolean backwardPath = existsPath(this.getEnd(), this.getStart(), true,
                    false, true);

            // In mode 2 a selected path from either end is enough to use the owner test.
            if (forwardPath || backwardPath) {
                return hasDifferentOwner();
            } else {
                return checkBlocking();
            }
        }

        // pinned unless both endpoint paths are selected
        else if (this.options.getLabelMode() == 3) {
            boolean forwardPath = existsPath(this.getStart(), this.getEnd(), true,
                    false, true);
            boolean backwardPath = existsPath(this.getEnd(), this.getStart(), true,
                    false, true);

            // In mode 3 both directions must find a selected path before the owner test is used;
            // otherwise blocking decides.
            if (forwardPath && backwardPath) {
                return hasDifferentOwner();
            } else {
                return checkBlocking();
            }
        }

        // any other mode
        return hasDifferentOwner();
    }

    /**
     * A selected edge is never pinned. With show values on, a highlighted path from either end
     * defers to the owner test; in every other case the edge is pinned.
     */
    private boolean checkBlocking() {

        // never pin selected
        if (isSelected()) {
            return false;
        }

        boolean showBlockOne = this.options.isShowValues();

        if (showBlockOne
                && (existsPath(this.getStart(), this.getEnd(), false, true, false) || existsPath(
                        this.getEnd(), this.getStart(), false, true, false))) {
            return hasDifferentOwner();
        }

        return true;
    }

    private boolean hasDifferentOwner() {
        // Pins only when auto fit is on and the two endpoint models have different parents; both
        // endpoints must return a non-null model here.
        if (this.options.isAutoFit()
                && source.getModel().getParent() != target.getModel()
                        .getParent()) {
            return true;
        } else
            return false;
    }

    private boolean existsPath(LayerItem source, LayerItem target,
            boolean checkSelection, boolean checkHighlighted, boolean checkCrossing) {
        return findCellPath(source, target, checkSelection, checkHighlighted,
                checkCrossing) != null;
    }

    /**
     * Walks from source up through parent items and returns the first LayerCell that is selected
     * or highlighted as requested, or null on reaching null or a non-LayerCell. A matching source
     * is returned at once. Otherwise, when a target is given, the ancestor found is dropped if the
     * target's own walk reaches the same cell. Example: A and B both under selected P gives null,
     * but if B itself is selected, B's walk returns B, which differs from P, so P is returned.
     */
    private LayerCell findCellPath(LayerItem source, LayerItem target,
            boolean checkSelection, boolean checkHighlighted, boolean checkCrossing) {
        if (source instanceof LayerCell) {
            LayerCell node = (LayerCell) source;
            if ((checkSelection && source.isSelected())
                    || (checkHighlighted && source.isHighlighted())) {
                return node;
            }

            LayerCell cellObj = findCellPath(node.getParentItem(), null, checkSelection,
                    checkHighlighted, checkCrossing);

            if (cellObj != null) {
                if (target != null) {
                    LayerCell cellObj2 = findCellPath(target, null, checkSelection,
                            checkHighlighted, checkCrossing);
                    if (cellObj2 == cellObj) {
                        return null;
                    } else {
                        return cellObj;
                    }
                } else {
                    return cellObj;
                }

            } else {
                return null;
            }
        }

        return null;
    }
}
