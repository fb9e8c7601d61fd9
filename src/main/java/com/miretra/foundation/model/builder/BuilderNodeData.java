package com.miretra.foundation.model.builder;

import com.miretra.foundation.model.ModelComponent;

/**
 * What a {@link BuilderNode} is made from: the hierarchy it is built for, the key of its parent
 * (null at the root), its name and its kind.
 */
public class BuilderNodeData {

  public final ModelComponent structure;

  public final Object parentKey;

  public final String name;

  public final String type;

  public BuilderNodeData(ModelComponent structure, Object parentKey, String name, String type) {
    this.structure = structure;
    this.parentKey = parentKey;
    this.name = name;
    this.type = type;
  }

  /**
   * The key of the node: its name under its parent's key.
   */
  public Object createKey() {
    return parentKey == null ? "/" + name : parentKey + "/" + name;
  }
}
