/*
 * Undoable action that renames an element, found through an ElementRef and optionally through a
 * child of it named by childName and childType. execute resolves the element, rejects the new name
 * when a sibling of the same kind already has it, records the current name and renames.
 * undoChanges renames the element back to that recorded name. newName, the source and the optional
 * child selector are stored in "params" and read back by load.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.NavigatableItem;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Supports renaming a node</p>
 */
public class RenameAction extends Action implements NodeAction {

    public static String TYPE_ID = "rename";
    ElementRef source = null;
    String newName = null;
    Element2 node = null;
    String childName = null;
    String childType = null;
    /**
     * Captured by the element constructor and again by execute just before renaming, so undo
     * restores the name the element had at execute time.
     */
    String originalName = null;

    /* Restore from persisted action */
    RenameAction(Element element) {
        super(element);
    }


    /**
     * Defers resolution of the source until the action is run.
     */
    RenameAction(ElementRef source, String newName) {
        super("Rename " + source.reference + " to " + newName);
        this.newName = newName;
        this.source = source;
    }

    /**
     * @param target Target to rename
     * @param newName New name for node
     */
    RenameAction(Element2 target, String newName) {
        super("Rename " + target.getDisplayName(true) + " to " + newName);
        this.node = target;
        originalName = target.getName(true);
        this.newName = newName;
        this.source = new ElementRef(target);
    }

    /**
     *
     * @param target     parent node
     * @param childName  name of the child to rename
     * @param childType  kind of child node
     * @param newName    new name for child node
     */
    RenameAction(Element2 target, String childName,
                        String childType, String newName) {
        // The target here is the parent; node stays null until execute finds the child.
        super("Rename " + childName + " in " + target.getDisplayName(true) + " to " + newName);
        this.newName = newName;
        source = new ElementRef(target);
        this.childName = childName;
        this.childType = childType;
    }

    /**
     * Reset this action
     */
    public void reset() {
        super.reset();
        node = null;
        originalName = null;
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
        return node;
    }

    protected Element writeParams(Element props) throws Exception {
        Element params = new Element("params");
        props.addContent(params);

        // Attribute names must match load. The child attributes are written only when set.
        params.setAttribute("name", newName);
        source.writeTo("source", params);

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
        newName = params.getAttributeValue("name");
        this.source = new ElementRef(params, "source");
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
        // Names made only of whitespace, such as "  ", are rejected as empty.
        if (newName == null || newName.trim().equals("")) {
            return "New name cannot be empty";
        }
        return null;
    }

    protected String execute(ModelComponent model, int mode) throws Exception {
        // The resolved element replaces any element given at construction.
        this.node = source.resolve(model, mode, false);
        if (node == null) {
            return "Source not found.";
        }
        if (childName != null) {
            node = Naming.findChild(node, childName, childType);
            if (node == null) {
                return "Could not find child " + childName + " in " + source;
            }
        }

        // The element itself is among its parent's children, so renaming it to its current name,
        // for example a to a, is reported as a conflict.
        for (Iterator siblings =
                node.getParent().getChildren().iterator(); siblings.hasNext();) {
            Element2 sibling = (Element2) siblings.next();
            if (sibling.getName(true).equals(newName) &&
                    sibling.getKind().equals(node.getKind())) {
                return "Parent already has a node of this name/type.";
            }
        }

        // Recorded after the duplicate check, so a rejected rename leaves the previous
        // originalName in place.
        originalName = node.getName(true);
        if (node.rename(newName)) {
        	return null;
        } else {
        	return "Rename failed.";
        }        
    }

    protected String undoChanges(int mode, boolean virtual) throws Exception {
        // Uses node and originalName as execute left them; reset clears both, so an undo has to
        // follow an execute.
        if (node.isLocked()) {
            return "Cannot undo \"" + description + "\".";
        } else if (node.rename(originalName)) {
            return null;
        } else {
            return "Undo rename failed.";
        }
    }
}
