/*
 * Undoable action that takes an element out of the model, located through an ElementRef and
 * optionally a named child of it. execute resolves the element, records its parent, applies the
 * two emptiness conditions, and then calls the canBeRemoved hook, which subclasses override to
 * take the element out another way. undoChanges adds the element back under the recorded parent.
 * The conditions and the child lookup are saved as optional attributes of "params" and read back
 * by load.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.NavigatableItem;

import org.jdom.Element;

/**
 * <p>Description: Supports removing of a node</p>
 */
public class RemoveAction extends Action {

    public static String TYPE_ID = "remove-node";
    private ElementRef source = null;
    /**
     * Set only by load here; when present, execute switches from the resolved element to its child
     * with this name and kind.
     */
    private String childName = null;
    private String childType = null;
    private boolean onlyIfEmpty = false;
    /**
     * Set at construction from shouldCheckEntities, so it records whether the element held no
     * entities at that time.
     */
    protected boolean onlyIfEmptyOfEntities = false;
    public Element2 node = null;
    protected Element2 parent = null;

    /**
     * Restore from persisted action
     */
    RemoveAction(Element element) {
        super(element);
    }

    /**
     * Defers resolution of the source until the action is run.
     */
    RemoveAction(ElementRef source) {
        super("Remove " + source.reference);
        this.source = source;
    }

    RemoveAction(Element2 node) {
        super("Remove " + node.getDisplayName(true));
        this.node = node;
        this.parent = node.getParent();
        // node must be assigned before this call, because shouldCheckEntities reads it, including
        // in subclasses that override it.
        this.onlyIfEmptyOfEntities = shouldCheckEntities();
        this.source = new ElementRef(node);
    }

    protected boolean shouldCheckEntities() {
        // An Assembly is never checked; any other element is checked only if it currently holds no
        // entities.
        if (node instanceof Assembly) {
            return false;
        }
        
        return !node.hasEntities(true);
    }

    public void reset() {
        super.reset();
        this.parent = null;
        this.node = null;
    }

    public NavigatableItem getNavigatableItem() {
        return source.getItem();
    }

    public Element2 getNode() {
        return node;
    }

    public String getType() {
        return TYPE_ID;
    }

    public Element2 getSourceEntity() {
        return parent;
    }

    protected Element writeParams(Element props) throws Exception {
        Element params = new Element("params");
        props.addContent(params);

        source.writeTo("source", params);

        // Flags are written only when true. load leaves them false when absent.
        if (onlyIfEmpty) {
            params.setAttribute("onlyIfEmpty", new Boolean(onlyIfEmpty).toString());
        }
        if (onlyIfEmptyOfEntities) {
            params.setAttribute("onlyIfEmptyOfEntities", new Boolean(onlyIfEmptyOfEntities).toString());
        }
        if (childName != null) {
            params.setAttribute("sourceChildName", childName);
        }
        if (childType != null) {
            params.setAttribute("sourceChildType", childType);
        }

        return params;
    }

    void load() throws Exception {
        Element params = element.getChild("params");

        this.source = new ElementRef(params, "source");

        String attrib = params.getAttributeValue("onlyIfEmpty");
        if (attrib != null) {
            this.onlyIfEmpty = new Boolean(attrib).booleanValue();
        }

        String empty = params.getAttributeValue("onlyIfEmptyOfEntities");
        if (empty != null) {
            this.onlyIfEmptyOfEntities = new Boolean(empty).booleanValue();
        }

        if (params.getAttributeValue("sourceChildName") != null) {
            childName = params.getAttributeValue("sourceChildName");
        }
        if (params.getAttributeValue("sourceChildType") != null) {
            childType = params.getAttributeValue("sourceChildType");
        }

    }

    public String validate() {
        if (source == null) {
            return "Source cannot be null";
        }

        return null;
    }

    protected String execute(ModelComponent model, int mode) throws Exception {
        node = source.resolve(model, mode, false);
        if (node == null) {
            return "Source not found.";
        }

        if (childName != null) {
            node = Naming.findChild(node, childName, childType);
            if (node == null) {
                return "Could not find child " + childName + " in " + source;
            }
        }

        // Recorded after any child lookup, so undo restores the element that was actually
        // processed under its own parent.
        parent = node.getParent();

        if (onlyIfEmpty && node.getChildren().size() > 0) {
            return "Non empty source cannot be removed in this case.";
        }

        // If the element has gained entities since construction, execute returns null without
        // calling canBeRemoved: the element stays in place and the action still reports success.
        if (onlyIfEmptyOfEntities && node.hasEntities(true)) {
            // a node that still holds entities is left in place
        } else if (!canBeRemoved()) {
            return "Removal failed.";
        }

        return null;
    }

    /**
     * Overridden by actions that take the node out differently, e.g. hide
     */
    protected boolean canBeRemoved() {
        return this.node.canBeRemoved();
    }

    /**
     * If previous parent of node still exists, add that node as child of
     * parent
     */
    protected String undoChanges(int mode, boolean virtual) throws Exception {
        // An attached element is left as it is, and undo succeeds.
        if (node.isAttached()) {
            // node is already attached, nothing to restore
            return null;
        }


        if (parent != null && parent.isAttached()) {
            if (parent.isLocked()) {
                return "Cannot undo \"" + description + "\".";
            } else {
                // The element is re-added under the parent recorded by execute or the constructor;
                // reset sets parent to null, which makes undo report the parent as not attached.
                parent.addChild(node);
                if (virtual) {
                    node.getView().refresh();
                }
                Element2.notifyChildrenChanged(parent, null);
                return null;
            }
        } else {
            return "Parent is not attached.";
        }
    }
}
