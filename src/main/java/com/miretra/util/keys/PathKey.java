package com.miretra.util.keys;

/**
 * An extension of the base concept of StringKey to allow a key to be used as a path, with a given separator. This may be used to represent a package or enclosing type.
 */
public class PathKey implements Keyed {

  final String path;
  final char separator;

  /**
   * The separator string must be exactly one character, otherwise IllegalArgumentException.
   */
  public PathKey(String path, String separator) {
    this.path = path;
    if(separator.length()==1) this.separator = separator.charAt(0);
    else throw new IllegalArgumentException("The passed separator string '"+separator+" is illegal (can only be a single character)");
  }

  public PathKey(String path, char separator) {
    this.path = path;
    this.separator = separator;
  }

  public Object getKey() {
    return path;
  }

  /**
   * For a key containing a path, the last (right most) element specified by the separator, or the whole path if no separator is present.
   * @return String the leaf name part of the handle
   */
  public String getName() {
    int last = path.lastIndexOf(separator);
    // "a:b:c" gives "c"; a path ending in the separator gives an empty name.
    return last==-1 ? path : path.substring(last+1);
  }

  /**
   * For a key containing a path, the immediate parent component of this path. Hence 'a:b:c:d' gives 'a:b:c'. This will return null if there is no more separators to the left.
   */
  public PathKey getParent() {
    int last = path.lastIndexOf(separator);
    // The parent keeps the same separator; "a" has no parent and gives null.
    return last==-1 ? null : new PathKey(path.substring(0, last), separator);
  }

  public String toString() {
    return path;
  }

  public int hashCode() {
    return path.hashCode();
  }

  public boolean equals(Object obj) {
    if(obj==null || !(obj instanceof PathKey)) return false;
    PathKey that = (PathKey)obj;
    // The separator takes part in equality but not in hashCode, so "a.b" with '.' and with ':' are
    // unequal yet hash alike.
    return this.path.equals(that.path) && this.separator == that.separator;
  }
}
