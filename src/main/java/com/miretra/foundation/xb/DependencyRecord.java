package com.miretra.foundation.xb;

import com.miretra.foundation.model.hierarchy.RelationKey;

/**
 * A record of a model graph that stands for one dependency, keyed by its ends and kind.
 */
public class DependencyRecord extends XBRecord {

  private final RelationKey key;

  public DependencyRecord(Object from, Object to, int type) {
    this.key = new RelationKey(from, to, type);
  }

  public Object getKey() {
    return key;
  }

  @Override
  public String toString() {
    return key.toString();
  }
}
