package com.miretra.runner;

import com.miretra.foundation.xb.XBRecord;
import com.miretra.flavor.ItemType;

/**
 * <p>Title: NodeRecord</p>
 * <p>Description: Record of a node in the graph.</p>
 */

public class NodeRecord extends XBRecord {

/**
 * the item itself
 */

  public final ItemType node;


/**
 * the parent of the node, ie the enclosing node.
 */

  public NodeRecord parent;


/**
 * key of the parent read from xml, resolved later
 */
  private String name;


  /**
   * Constructor
   */

  public NodeRecord(ItemType node, NodeRecord p) {
    this.node = node;
    this.parent = p;
  }


  /**
   * Constructor
   */

  public NodeRecord(ItemType node, String containerName) {
    // Used when reading saved blocks. The parent stays null, and isRoot stays true, until
    // setParent resolves containerName.
    this.node = node;
    this.name = containerName;
  }


/**
 *  Temporary storage of source data for resolving parent relationships
 */

  public final String getSourceName() {
    return name;
  }


  public final void setParent(NodeRecord parent) {
    this.parent = parent;
  }


  public final NodeRecord getParent() {
    return parent;
  }


  // key for node in graph

  public final Object getKey() {
    // Graph lookups by name match against this value. Saved parent references therefore store it
    // too.
    return node.displayName;
  }


/**
 *  Name of the item
 */

  public final String getNodeName() {
    return node.name;
  }



/**
 * Name of the item's type; null for an item read without its flavor.
 */

  public final String getNodeType() {
    return node.itemType != null ? node.itemType.getName() : null;
  }


  public final String formatName(boolean isTip) {
    return node.flavor != null ? node.flavor.buildPath(node, isTip) : String.valueOf(node.displayName);
  }


  public final String formatLabel(boolean isTip) {
    return node.flavor != null ? node.flavor.getSegment(node, isTip) : node.name;
  }


  @Override
  public final String toString() {
    return formatLabel(true);
  }


  @Override
  public String describe() {
    return formatLabel(true);
  }


  @Override
  public boolean isRoot() {
    // True for top-level nodes and for nodes whose parent name never resolved.
    return parent == null;
  }

}
