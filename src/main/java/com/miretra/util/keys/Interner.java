package com.miretra.util.keys;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class can be used as repositories for interned objects. Interning ensures that equal instances are replaced by a single shared Java object.
 */
public class Interner {

  /**
   * The interned values, each mapped to itself.
   */
  private final Map cache = new HashMap();
  private boolean enabled;
  private int internCount;

  public Interner() {
    this(true);
  }

  public Interner(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Disabling does not empty the cache; on re-enabling, earlier instances are handed out again.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }


  public void clear() {
    cache.clear();
  }

  /***
   * Returns a single instance of o, or o if the class is not enabled.
   */
  public Object intern(Object o) {
    // Counted even when disabled or when o is null.
    internCount++;

    if(!enabled) return o;

    if (o == null)
      return null;

    // Equal objects resolve to the first instance seen, so equals and hashCode must be consistent.
    Object result = cache.get(o);
    if (result == null) {
      result = o;
      cache.put(result, result);
    }
    return result;
  }

  /**
   * Returns the number of interned objects.
   */
  public int size() {
    return cache.size();
  }
  
  /**
   * Clears out the cache of interned objects.
   */
  public void clearCache() {
    cache.clear();
  }
  
  /**
   * Returns the number of times that interning has been requested. 
   */
  public int getInternCount() {
    return internCount;
  }
}
