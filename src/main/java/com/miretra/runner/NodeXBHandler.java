/*
 * Saves and restores graphs of NodeRecord elements as XB blocks. The writer puts the first node's
 * flavor name in the header, then writes each element's key, name, type, signature and parent key.
 * The reader takes its flavor from the header, falling back to the default flavor name, and
 * rebuilds ItemTypes from those attributes. Parents are kept only as names while elements are read
 * and are linked in finishGraph, once every node exists, so a child may precede its parent.
 */
package com.miretra.runner;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.xb.ModelSource;
import com.miretra.foundation.xb.XBElement;
import com.miretra.foundation.xb.XBHandler;
import com.miretra.foundation.xb.XBReader;
import com.miretra.foundation.xb.XBWrapper;
import com.miretra.foundation.xb.XBWriter;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorList;
import com.miretra.flavor.ItemType;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

/**
 *  Handler for writing and reading XB blocks of model graph
 *
 */

public class NodeXBHandler implements XBHandler {

  private final FlavorList flavorsPool;
  /**
   * Used only when the header's flavor cannot be found in flavorsPool.
   */
  private final String defaultFlavor;

  public NodeXBHandler(FlavorList flavorsPool, String defaultFlavor) {
    this.flavorsPool = flavorsPool;
    this.defaultFlavor = defaultFlavor;
  }


  public XBWriter createWriter() {
    return new NodeWriter();
  }


  public XBReader getReader() {
    return new NodeReader();
  }


  /**
   * The alternate reader behaves the same as the main one.
   */
  public XBReader getAltReader() {
    return new NodeReader();
  }


  private class NodeReader extends XBReader {

   private Flavor flavor;

    @Override
    protected void readHeader(Options attributes) throws Exception {

      // The pool is mandatory: without it no flavor can be resolved, and reading stops with
      // IllegalStateException.
      if(flavorsPool != null) {
        String flavorName = attributes.get("flavor");
        loadFlavor(flavorName);
      }
      else
        throw new IllegalStateException("AnyXBReaderWriter: FlavorsPool is null when it is mandatory. Is flavors home set?");

    }

    public void loadFlavor(String flavorName) throws Exception {
      flavor = flavorsPool.findFlavorByName(flavorName);
    }


    @Override
    public XBElement createElement(Options attributes) throws Exception {

      String itemType = attributes.get("type");
      String key = attributes.get("key");
      String itemName = attributes.get("name");
      String argument = attributes.get("sig");
      String parentName = attributes.get("parent");
      String size = attributes.get("size");
      String fat = attributes.get("fat");


      // The default is loaded at most once, on the first element, and then kept for all later
      // elements.
      if (flavor == null && defaultFlavor != null) {
        loadFlavor(defaultFlavor);
      }

      // The parent is left null here and filled by finishGraph. Without a flavor the item type is
      // null.
      ItemType node = new ItemType(flavor,
                                   null,
                                   key,
                                   itemName,
                                   flavor != null ? flavor.getEntityType(itemType) : null,
                                   argument,
                                   size,
                                   fat);
      // This constructor stores the parent's key as a name and leaves the record's parent null
      // until finishGraph links it.
      return new NodeRecord(node, parentName);
    }


    @Override
    protected XBElement resolveElement(Options attributes, XBElement reference) throws Exception {
      // References resolve to themselves, with no further lookup.
      return reference;
    }


    @Override
    protected void finishGraph(Graph workbook, ModelSource objectRegistry) {

      NodeRecord currentNode;

      NodeIterator nit = workbook.nodes();

      while(nit.hasNext()) {
        Node node = nit.next();
        if(node.element instanceof NodeRecord) {
          currentNode = (NodeRecord)node.element;

          // The parent name is the key the writer stored, so lookup by key finds the parent's
          // node. If no node matches, the record stays a root.
          if(currentNode.getSourceName() != null) {
            Node source = workbook.findNode(currentNode.getSourceName());
            if(source != null) {
              currentNode.setParent((NodeRecord)source.element);
              // The link is set in both the record and its ItemType, so isRoot and flavor path
              // building agree.
              currentNode.node.parent = ((NodeRecord)source.element).node;
            }
          }
        }
      }
    }

  }


  private class NodeWriter extends XBWriter {

    @Override
    protected void writeHeader(XmlWriter writer, NodeIterator iterator) {

      NodeRecord currentNode;

      // Only the first node's flavor is written, and the reader applies it to every element.
      if(iterator.hasNext()) {
        Node node = iterator.next();
        // Wrapped elements are unwrapped before the cast, which expects a NodeRecord underneath.
        if(node.element instanceof XBWrapper) {
          currentNode = (NodeRecord)((XBWrapper)node.element).getWrapped();
        } else {
          currentNode = (NodeRecord)node.element;
        }
        writer.addAttribute("flavor", currentNode.node.flavor.getName());
      } else
        throw new IllegalStateException("Nothing to publish.");
    }


    @Override
    public Options writeElement(Options attributes, XBElement reference) throws Exception {
      ItemType node = ((NodeRecord)reference).node;

      //save key
      attributes.put("key", node.displayName);
      attributes.put("name", node.name);
      // size and fat are not written, so a read-back item receives null for both.
      attributes.put("type", node.itemType.getName());

      if(node.argument != null) {
        attributes.put("sig", node.argument);
      }


      if(node.parent != null) {
        // The parent's displayName is its graph key, which finishGraph later matches with
        // findNode.
        attributes.put("parent", node.parent.displayName);
      }

      return attributes;
    }


    /**
     * Elements carry everything in attributes and write no body content.
     */
    @Override
    protected void writeContent(XmlWriter writer, Node element, XBElement reference) throws Exception {
    }

  }

}
