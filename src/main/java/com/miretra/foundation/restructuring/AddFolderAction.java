package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.builder.BuilderNode;
import com.miretra.foundation.model.builder.BuilderNodeData;
import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.util.keys.DuplicateKeyException;

import org.jdom.Element;

/**
 * Adds a child node under the parent that parentRef resolves to. Undo removes that node again.
 */
public class AddFolderAction extends Action implements NodeAction {

  /**
   * The type identifier used by this operation.
   */
  static public String TYPE_ID = "add-folder";

  /**
   * Reference to parent to add new node under.
   */
  protected ElementRef parentRef;

  /**
   * Name of new node to create.
   */
  protected String name = null;

  /**
   * Once action is applied, reference to actual parent node that new node was
   * added to.
   */
  private Element2 parentNode = null;

  /**
   * Once action is applied, reference to actual node that was created.
   */
  private Element2 createdNode = null;

  /**
   * Creates the action from its saved XML element.
   */
  AddFolderAction(Element e) {
    super(e);
  }

  /**
   * Creates an Add Folder action given a parent and name of new node to create.
   */
  AddFolderAction(Element2 parent, String nodeType) {
    // The second argument becomes the new node's name as well as part of the description.
    this("Add " + nodeType + " to " + parent.getName(true), parent, nodeType);
  }

  /**
   * Creates an Add Folder action given a parent and name of new node to create.
   */
  AddFolderAction(String description, Element2 parent, String name) {
    super(description);
    // The live parent is kept alongside a persistable reference. reset() drops the live one.
    parentNode = parent;
    parentRef = new ElementRef(parentNode);
    this.name = name;
  }

  /**
   * override to annul objects that cannot be persisted.
   */
  @Override
  public void reset() {
    super.reset();

    // After reset, createdNode is null, so undoChanges returns success without removing anything.
    parentNode = null;
    createdNode = null;
  }

  @Override
  public NavigatableItem getNavigatableItem() {

    return parentRef.getItem();
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the createdNode
   */
  public Element2 getCreatedNode() {
    return createdNode;
  }

  /**
   * Returns the same value as {@link #getCreatedNode()}.
   */
  @Override
  public Element2 getTarget() {
    return getCreatedNode();
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }

  /**
   * <p>
   * Stateful. Creates an element '&lt;params&gt;' under the highest level
   * 'action' element. This element will hold the name of new node and the
   * reference to it's parent.
   * </p>
   */
  @Override
  protected Element writeParams(Element action) throws Exception {
    Element params = new Element("params");
    action.addContent(params); // reversed assignments.

    // load() reads this back through the "name" attribute and the "parent" reference inside
    // "params".
    params.setAttribute("name", name);

    parentRef.writeTo("parent", params);

    return params;
  }

  /**
   * Checks all essential preconditions.
   */
  @Override
  public String validate() {
    if (parentRef == null)
      return "Parent cannot be null";

    // Names that are only whitespace are rejected too.
    if (name == null || name.trim().equals(""))
      return "New name cannot be empty";

    return null;
  }

  /**
   * Reconstruct the saved attributes.
   */
  @Override
  void load() throws Exception {
    // A saved element without a "params" child makes the next line throw.
    Element params = element.getChild("params");
    name = params.getAttributeValue("name");
    parentRef = new ElementRef(params, "parent");
  }

  /**
   * Create a folder under the appropriate node.
   * 
   * @param root for reference to parent.
   * @param depth the depth for regex masking.
   * @throws Exception exceptions are handled elsewhere.
   */
  @Override
  protected String execute(ModelComponent root, int depth) throws Exception {

    try {
      parentNode = parentRef.resolve(root, depth, false);

      // we can only add if a parent has been found.
      if (parentNode == null)
        return "Parent not found.";

      if (!parentNode.canContainChildren())
        return "Parent cannot contain children";

      // check for dups inside this parent to prevent duplications
      if (Naming.exists(parentNode, name, getNodeType(), null)) {
        return "Node with that name already exists.";
      }

      // create new node.
      createdNode = createNode(root);

      // add to model
      parentNode.addChild(createdNode);

    } catch (DuplicateKeyException e) {

      // A key clash while creating or adding the node becomes a failure status instead of an
      // exception.
      return "Create node abandoned as name not unique.";
    }
    return null;
  }

  /**
   * Creates the new node, keyed under the parent unless the parent reference is
   * at the root.
   * 
   * @param root for key creation.
   * @return the new node, not added to the structure though.
   */
  protected Element2 createNode(ModelComponent root) {

    // At root the node gets a null parent key. Otherwise it is keyed under the parent's key.
    if (parentRef.atRoot) {
      return new BuilderNode(new BuilderNodeData(root, null, name, getNodeType()));
    }
    return new BuilderNode(new BuilderNodeData(root, parentRef.key, name, getNodeType()));
  }

  /**
   * Specify the kind of node created.
   * 
   * @return String
   */
  protected String getNodeType() {
    // Subclasses override this. The value is also the type used by the duplicate-name check in
    // execute.
    return "folder";
  }

  /**
   * Compare node name and new name.
   */
  @Override
  public boolean equals(Object o) {
    // super compares the names.
    if (super.equals(o)) {

      // return if equal , else struc and ok equality
      if (!(o instanceof AddFolderAction && createdNode != null && ((AddFolderAction) o).createdNode != null)) {
        // If o is not an AddFolderAction or either side has no created node yet, super's result
        // alone decides. Otherwise the created nodes must also match.
        return true;
      }
      return createdNode.equals(((AddFolderAction) o).createdNode);
    }
    return false;
  }

  /**
   * Delete a folder from the appropriate node.
   * 
   * @param depth for regex masking.
   */
  @Override
  protected String undoChanges(int depth, boolean undo_) throws Exception {

    // not changed
    if (createdNode == null)
      return null;

    // check for any down path active children.
    if (createdNode.hasActiveChildren())
      return "Cannot undo \"" + description + "\".";

    // remove governed by active state.
    if (createdNode.removeFromParent()) {
      // Undo refuses while the created node has active children. A failed removal gives a failure
      // status.
      return null;
    }
    return "Undo of create node failed.";
  }

  public Element2 getNode() {
    return createdNode;
  }
}
