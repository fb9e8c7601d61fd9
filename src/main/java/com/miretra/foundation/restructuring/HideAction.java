package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;

/**
 * <p>Supports hiding a node</p>
 */
public class HideAction extends RemoveAction implements RestructureMarker {

    public static String TYPE_ID = "hide-node";

    /**
     * Defers resolution of the source until the action is run.
     */
    public HideAction(ElementRef source) {
        super(source);
    }

    /**
     * Restore from persisted action
     */
    HideAction(org.jdom.Element element) {
        super(element);
    }

    HideAction(Element2 node) {
        super(node);
    }

    /**
     * Hiding never checks for contained entities
     */
    protected boolean shouldCheckEntities() {
        return false;
    }


    public boolean isSingleStep() {
        return false;
    }

    public String getType() {
        return TYPE_ID;
    }

    protected boolean canBeRemoved() {
        // The hide check replaces the removal check.
        return node.canHide(true);
    }

    /**
     * If previous parent of node is still in the tree, bring the node back
     */
    protected String undoChanges(int mode, boolean virtual) throws Exception {

        if (node == null) {
            return "Cannot proceed as source not found.";
        }

        // Only needs the parent to be in the tree, not attached as RemoveAction requires.
        if (parent == null || !parent.isInTree()) {
            return "Parent or ancestor is not attached. Have you cut or flattened recently?";
        }

        try {
            // Detaching the hidden node is what restores it. IllegalStateException means an
            // ancestor is detached.
            node.detach();
        } catch (IllegalStateException e) {
            return "Ancestor is not attached.";
        }

        if (virtual) {
            node.getView().refresh();
        }
        Element2.notifyChildrenChanged(parent, null);
        return null;
    }

}
