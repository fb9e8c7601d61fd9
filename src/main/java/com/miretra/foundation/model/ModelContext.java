package com.miretra.foundation.model;

/**
 * A source of a model (where it is read from and written to), with its properties and the node
 * test that picks its items, able to build the model of a node.
 */
public interface ModelContext {

  public Object getRoot();

  public void setSource(String source);

  public void setTarget(String target);

  public void putProperty(Object key, Object value);

  public Object getProperty(Object key);

  public boolean isValid();

  public NodeTest getNodeTest();

  public String getName();

  public String getDescription();

  public NodeModel buildModel(ModelNode node, boolean deep, boolean visibleOnly);
}
