package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;

import java.util.Iterator;

import org.jdom.Element;

/**
 * <p>Description: Rolls up folders that hold nothing but one folder: the inner folder's children
 * move up, the inner folder goes and the outer one takes the joined name, e.g. com/acme becomes
 * com.acme. The actions are made against the model when applied.</p>
 */
public class RollUpAction extends FlowStrategy {

  public static String TYPE_ID = "roll-up";

  private ElementRef container;

  /**
   * With rollUp set, the folders below the container are rolled up too.
   */
  private boolean rollUp = true;

  /**
   * Restore from persisted action
   */
  RollUpAction(Element element) {
    super(element);
  }

  /**
   * Rolls up every folder of the model.
   */
  RollUpAction() {
    super("Roll up root");
    container = new ElementRef();
  }

  RollUpAction(Element2 parent, boolean rollUp) {
    super("Roll up " + parent.getDisplayName(true));
    container = new ElementRef(parent);
    this.rollUp = rollUp;
  }

  @Override
  protected boolean isRecursive() {
    return true;
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }

  @Override
  public String apply(ModelComponent root, int depth) throws Exception {
    Element2 target = container.resolve(root, depth, false);
    if (target == null)
      return "Container not found.";
    if (!isApplied()) {
      actionSet.clear();
      collect(target, root.view != null ? root.view.getSeparatorChar() : '.');
    }
    return super.apply(root, depth);
  }

  private void collect(Element2 folder, char separator) {
    if (rollUp)
      for (Iterator i = folder.getChildren().iterator(); i.hasNext();) {
        Element2 child = (Element2) i.next();
        if (child.isFolder())
          collect(child, separator);
      }
    if (folder.isRoot() || folder.getChildCount() != 1)
      return;
    Element2 inner = (Element2) folder.getChildren().get(0);
    if (!inner.isFolder() || !inner.hasChildren())
      return;
    for (Iterator i = inner.getChildren().iterator(); i.hasNext();)
      actionSet.addAction(new MoveAction((Element2) i.next(), folder));
    actionSet.addAction(new RemoveAction(inner));
    actionSet.addAction(new RenameAction(folder, folder.getName(true) + separator
        + inner.getName(true)));
  }

  @Override
  protected Element writeParams(Element action) throws Exception {
    Element params = new Element("params");
    action.addContent(params);
    container.writeTo("container", params);
    params.setAttribute("rollUp", String.valueOf(rollUp));
    return super.writeParams(action);
  }

  @Override
  void load() throws Exception {
    Element params = element.getChild("params");
    container = new ElementRef(params, "container");
    rollUp = Boolean.parseBoolean(params.getAttributeValue("rollUp"));
    super.load();
  }
}
