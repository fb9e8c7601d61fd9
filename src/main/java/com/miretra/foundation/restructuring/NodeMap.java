package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import java.util.HashMap;

/**
 * <p>Description: Map of nodes keyed by name or group combined with kind</p>
 */
public class NodeMap extends HashMap {

  /**
   * Put node with specified prefix
   */
  public Element2 putWithPrefix(String prefix, Element2 node) {
    // The key is the prefix with the kind appended, e.g. prefix "a" and kind "b" give "ab".
    return (Element2) super.put(prefix + node.getKind(), node);
  }

  /**
   * Put node into hastable using name and kind as token
   */
  public Element2 putByName(Element2 node) {
    // Returns the node previously stored under the same name and kind, or null.
    return (Element2) super.put(node.getName(true) + node.getKind(), node);
  }

  public Element2 removeByName(Element2 node) {
    return (Element2) super.remove(node.getName(true) + node.getKind());
  }

  public Element2 putByGroup(Element2 node) {
    return (Element2) super.put(node.getGroup(true) + node.getKind(), node);
  }

  public Element2 removeByGroup(Element2 node) {
    return (Element2) super.remove(node.getGroup(true) + node.getKind());
  }

  /**
   * Check if a node already exists
   */
  public boolean containsByName(Element2 node) {
    return super.containsKey(node.getName(true) + node.getKind());
  }

  /**
   * Check if an object with specified prefix exists
   */
  public boolean containsPrefixed(String prefix, String kind) {
    // Matches keys built by putWithPrefix with the same prefix and kind.
    return super.containsKey(prefix + kind);
  }
}
