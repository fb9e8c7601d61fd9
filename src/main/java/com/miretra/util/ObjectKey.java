package com.miretra.util;

/**
 * A key made of a kind and an object: two keys are equal when both parts are equal.
 */
public class ObjectKey {

  private final Object kind;
  private final Object value;

  public ObjectKey(Object kind, Object value) {
    this.kind = kind;
    this.value = value;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ObjectKey))
      return false;
    ObjectKey k = (ObjectKey) o;
    return ObjectUtil.areEqual(kind, k.kind) && ObjectUtil.areEqual(value, k.value);
  }

  public int hashCode() {
    return (kind == null ? 0 : kind.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
  }

  public String toString() {
    return kind + ":" + value;
  }
}
