package com.miretra.foundation.xb;

/**
 * The marks that the browser keeps on a node of a model graph: the tag that the user sets with
 * the tag actions, and the ignored mark that keeps the node out of views.
 */
public interface NodeMarks {

  public boolean isTagged();

  public void setTagged(boolean tagged);

  public boolean isIgnored();

  public void setIgnored(boolean ignored);
}
