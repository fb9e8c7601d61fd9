package com.miretra.foundation.model.builder;

import com.miretra.foundation.model.Element2;

/**
 * A folder that a restructuring adds to a hierarchy, rather than one the model was built with.
 */
public class BuilderNode extends Element2 {

  private final String kind;

  public BuilderNode(BuilderNodeData data) {
    super(data.createKey(), data.name);
    kind = data.type;
    added = true;
  }

  @Override
  public String getKind() {
    return kind;
  }
}
