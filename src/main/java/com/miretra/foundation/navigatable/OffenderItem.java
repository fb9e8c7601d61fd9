/*
 * Wraps a source object as a navigable item that carries two integer counts and a map of named
 * metrics, and exposes them through the offender getters. getNumber is the lookup the numeric
 * getters use: the two fixed names map to the integer fields and any other name maps to a metric's
 * value. equals and compareOffender accept any IOffender and work only through its getters.
 */
package com.miretra.foundation.navigatable;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public class OffenderItem extends NavigatableItem implements IOffender {

  public final Object source;
  public final int value;
  public final int size;

  /**
   * Keys are metric names and values are OffenderMetric objects; getMetric and getNumber read this
   * map, and a missing key gives null.
   */
  public final HashMap metrics = new HashMap();


  public OffenderItem(Object source,
                      String itemName,
                      String itemType,
                      String link,
                      String itemSignature, int value,
                      int size) {
    // A null item name falls back to source.toString(), so source must then be non-null; a null
    // type becomes "unknown".
    super(
      (itemName != null) ? itemName : source.toString(),
      (itemType != null) ? itemType : "unknown",
      link,
      itemSignature
    );

    this.source = source;
    this.value = value;
    this.size = size;
  }


  public Number getNumber(String name) {
    if (name.equals("Value")) {
      return new Integer(value);
    } else if (name.equals("Size")) {
      return new Integer(size);
    } else {
      OffenderMetric m = getMetric(name);
      if (m != null) {
        // Metrics come back as Double, while Value and Size come back as Integer.
        return new Double(m.value);
      } else {
        return null;
      }
    }
  }

  public OffenderMetric getMetric(String name) {
    return (OffenderMetric) metrics.get(name);
  }

  /**
   * {@inheritDoc}
   */
  public Number getXS() {
    return getNumber("Value")!=null? getNumber("Value"): 0;
  }

  /**
   * {@inheritDoc}
   */
  public Number getOldXS() {
    return getXS();
  }

  /**
   * {@inheritDoc}
   */
  public String getTangle() {
    // A Tangled metric of 3 yields "3.0", because the double is formatted as it is; without the
    // metric the result is "0".
    return getMetric("Tangled")!=null? String.valueOf(getMetric("Tangled").value): "0";
  }

  /**
   * {@inheritDoc}
   */
  public Number getSize() {
    return getNumber("Size")!=null? getNumber("Size"): 0;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  public Number getFat() {
    return getMetric("Fat") != null ? getMetric("Fat").value : 0;
  }

  /**
   * {@inheritDoc}
   */
  public String getType() {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if(obj == null || !(obj instanceof IOffender)) {
      return false;
    }

    IOffender offender = (IOffender)obj;

    return getName().equals(offender.getName()) &&
           getFat().equals(offender.getFat()) &&
           getXS().equals(offender.getXS()) &&
           getTangle().equals(offender.getTangle()) &&
           getType().equals(offender.getType()) &&
           getSize().equals(offender.getSize());
  }

  /**
   * Orders by XS, then by size, then by name.
   */
  public int compareOffender(Object obj) {
    // A null or non-IOffender argument compares as equal (0) instead of throwing.
    if (obj == null || !(obj instanceof IOffender)) {
      return 0;
    }

    IOffender o = (IOffender) obj;

    // Example: XS 5 against 3 gives 1; with equal XS, sizes 10 against 12 give -1; the name order
    // decides only when both tie.
    int cf = getXS().intValue() - o.getXS().intValue();

    if (cf == 0) {
      int diff = getSize().intValue() - o.getSize().intValue();
      if (diff == 0) {
        return getName().compareTo(o.getName());
      } else {
        return diff < 0 ? -1 : 1;
      }

    } else {
      return cf < 0 ? -1 : 1;
    }
  }
}
