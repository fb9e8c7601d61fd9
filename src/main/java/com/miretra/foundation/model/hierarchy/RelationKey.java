/*
 * Value key of a dependency record: two keys are equal only when both ends and the kind match, and
 * the hash mixes those same three fields.
 */
package com.miretra.foundation.model.hierarchy;

/**
 * The key of a dependency record: its two end keys and its kind.
 */
public class RelationKey {

  public final Object from, to;
  public final int type;

  public RelationKey(Object from, Object to, int type) {
    this.from = from;
    this.to = to;
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RelationKey))
      return false;
    RelationKey k = (RelationKey) o;
    return from.equals(k.from) && to.equals(k.to) && type == k.type;
  }

  @Override
  public int hashCode() {
    return from.hashCode() * 31 + to.hashCode() + type;
  }

  @Override
  public String toString() {
    // The kind is left out here, so two keys that differ only in kind print the same.
    return from + " -> " + to;
  }
}
