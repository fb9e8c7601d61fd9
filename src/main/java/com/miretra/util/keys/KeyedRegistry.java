package com.miretra.util.keys;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class should be used as a delegate by other classes which wish to manage a populated set of Keyed objects. This class is not by itself thread safe.
 */
public class KeyedRegistry {

  /**
   * Entries are indexed by their key.
   */
  private final Map entries = new HashMap();

  public KeyedRegistry() {
  }

  public void register(Keyed keyed) {
    // A duplicate key throws and leaves the existing entry in place.
    if(entries.containsKey(keyed.getKey())) throw new DuplicateKeyException(keyed.getKey());
    entries.put(keyed.getKey(), keyed);
  }

  public boolean unregister(Keyed keyed) {
    // Removes whatever entry holds the same key, even a different object.
    return entries.remove(keyed.getKey())!=null;
  }

  /**
   * Membership is by key, not by identity.
   */
  public boolean contains(Keyed keyed) {
    return lookupByKey(keyed.getKey())!=null;
  }

  public Keyed lookup(Keyed keyed) {
    return lookupByKey(keyed.getKey());
  }

  public Keyed lookupByKey(Object key) {
    return (Keyed)entries.get(key);
  }

  public int size() {
    return entries.size();
  }

  public Collection values() {
    // Backed by the registry's map, so later registrations and removals show through.
    return entries.values();
  }

  public void clear() {
    entries.clear();
  }

}
