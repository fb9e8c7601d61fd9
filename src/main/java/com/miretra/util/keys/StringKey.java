package com.miretra.util.keys;

import com.miretra.util.ObjectUtil;

/**
 * An instance of this class can be used as an identifier wrapping a string value. The wrapper shares the equals/hashCode contract of the wrapped string, and toString returns the value itself.
 */
public class StringKey implements Keyed {

  public final String value;

  public StringKey(String value) {
    this.value = value;
  }

  /**
   * new StringKey(42) equals new StringKey("42").
   */
  public StringKey(int i) {
    this.value = String.valueOf(i);
  }

  public Object getKey() {
    return value;
  }

  public String toString() {
    return value;
  }

  public int hashCode() {
    // Throws NullPointerException when value is null.
    return value.hashCode();
  }

  public boolean equals(Object obj) {
    // Only another StringKey can be equal; a plain String with the same text is not.
    if(obj==null || !(obj instanceof StringKey)) return false;
    return ObjectUtil.areEqual(value, ((StringKey)obj).value);
  }
}
