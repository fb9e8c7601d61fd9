package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.ModelComponent;

import org.jdom.Element;

/**
 * <p>Description: A named mark in a sequence of actions, such as the point a sandbox was saved
 * at; applying or undoing it changes nothing</p>
 */
public class CheckpointAction extends Action {

  public static String TYPE_ID = "checkpoint";

  private String key;

  /**
   * Restore from persisted action
   */
  CheckpointAction(Element element) {
    super(element);
  }

  CheckpointAction(String key) {
    super("Checkpoint " + key);
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String validate() {
    return key == null ? "Key cannot be null" : null;
  }

  @Override
  void load() throws Exception {
    key = element.getChild("params").getAttributeValue("key");
  }

  @Override
  String execute(ModelComponent root, int depth) throws Exception {
    return null;
  }

  @Override
  String undoChanges(int depth, boolean undo_) throws Exception {
    return null;
  }

  @Override
  protected Element writeParams(Element parent) throws Exception {
    Element params = new Element("params");
    params.setAttribute("key", key);
    parent.addContent(params);
    return params;
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
