package com.miretra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Provides high-performance in-memory multi-key sorting within a Collection.
 * Each element in the collection has a number of keys associated with
 * it (using a KeyExtractor). The primary, secondary, etc, keys are retrieved,
 * and the list sorted according to comparison of
 * all keys, in order of ranking. If the last key is reached, and the result is
 * still equal, no further action is taken, the ordering of these
 * elements being arbitrary.
 * 
 */
public class MultiKeySorter {

  private KeyExtractor[] extractors = new KeyExtractor[0];
  private boolean ascending = true;
  private long lastSortTime = 0;

  public MultiKeySorter() {
  }

  public MultiKeySorter(KeyExtractor ke) {
    setExtractors(ke);
  }

  public MultiKeySorter(KeyExtractor[] extractors) {
    setExtractors(extractors);
  }

  /**
   * Sets the list of key extractors used to retrieve the sort fields from the collection
   * elements
   */
  public void setExtractors(KeyExtractor ke) {
    setExtractors(new KeyExtractor[] { ke });
  }

  /**
   * Sets the array of key extractors used to retrieve the sort fields from the collection
   * elements
   */
  public void setExtractors(KeyExtractor[] extractors) {
    // An empty array is allowed. Every record then compares equal and the input order is kept.
    if (extractors == null)
      throw new IllegalArgumentException();
    this.extractors = extractors;
  }

  /**
   * Returns the current array of key extractors
   */
  public KeyExtractor[] getExtractors() {
    return extractors;
  }

  /**
   * Sets whether keys should be sorted in ascending or descending order
   */
  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  /**
   * Returns true if keys should be sorted in ascending order
   */
  public boolean isAscending() {
    return ascending;
  }

  /**
   * Sorts the elements of the collection into a new list
   * 
   * @param collection the elements to sort
   */
  public List sort(Collection collection) {
    // Keys are extracted once per element before sorting, so extractors are not called during
    // comparisons. Collections.sort is stable, so elements equal on every key keep the
    // collection's iteration order.
    long startTime = System.currentTimeMillis();

    List keys = new ArrayList(collection.size());

    // first we extract all the keys from the object and associate
    // them in a list with the object
    for (Iterator it = collection.iterator(); it.hasNext();) {
      Object o = it.next();
      // Key i comes from extractor i, so the order of the extractors sets the key ranking.
      Comparable[] oKeys = new Comparable[extractors.length];

      for (int ii = 0; ii < extractors.length; ii++)
        oKeys[ii] = extractors[ii].extractKey(o);

      keys.add(new SortRecord(o, oKeys));
    }

    // then sort the key list
    Collections.sort(keys);

    // and finally build the sorted list
    List sorted = new ArrayList(keys.size());
    for (int i = 0; i < keys.size(); i++) {
      SortRecord sr = (SortRecord) keys.get(i);
      // Descending order reverses the finished ascending list by inserting at the front, so tied
      // elements also come out reversed.
      if (ascending)
        sorted.add(sr.value);
      else
        sorted.add(0, sr.value);
    }

    // Wall-clock milliseconds covering key extraction, the sort and building the list.
    lastSortTime = System.currentTimeMillis() - startTime;

    return sorted;
  }

  /**
   * Returns the elapsed time of the last sort operation in ms
   */
  public long getLastSortTime() {
    return lastSortTime;
  }

  /*---------------------------------------------------
   * Key-Extractor Interface
   *---------------------------------------------------*/

  /**
   * Interface implemented by key extractors, objects to retrieve
   * a single key from a given sortable
   */
  public interface KeyExtractor {
    public Comparable extractKey(Object o);
  }

  private class SortRecord implements Comparable {

    final Object value;
    final Comparable[] keys;

    SortRecord(Object value, Comparable[] keys) {
      this.value = value;
      this.keys = keys;
    }

    public int compareTo(Object o) {
      SortRecord other = (SortRecord) o;
      for (int i = 0; i < keys.length; i++) {
        Comparable myKey = keys[i];
        Comparable hisKey = other.keys[i];
        int result;
        // A null key sorts before any non-null key. Two nulls are equal and fall through to the
        // next key.
        if (myKey == null && hisKey == null)
          result = 0;
        else if (myKey == null)
          result = -1;
        else if (hisKey == null)
          result = 1;
        else {
          result = keys[i].compareTo(other.keys[i]);
        }
        if (result != 0)
          return result;
      }

      return 0;
    }
  }
}
