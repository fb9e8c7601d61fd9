/*
 * Builds a minimal graph from two stub subclasses and checks which elements save writes. KeyNode
 * supplies a key, a label and its own active flag. LinkGraph builds real edges only in its two
 * endpoint-based createEdge methods and returns null from every other factory. The test joins one
 * active node and one inactive node both ways, then counts node and edge tags in the output.
 */
package com.miretra.foundation.graph.vol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Saving: only active nodes, and the edges between them, are written. */
class GraphSaveTest {

  static class KeyNode extends Node {
    final String key;
    final boolean active;

    KeyNode(Graph graph, String key, boolean active) {
      super(graph);
      this.key = key;
      this.active = active;
      // Every node is made alive, so the test can keep alive apart from active.
      setAlive(true);
    }

    public Object key() { return key; }
    public Set targetKeys() { return new HashSet(); }
    public String label() { return key; }
    /**
     * A node is active only when its own flag and the base class both say so, which leaves b alive
     * but inactive.
     */
    public boolean isActive() { return active && super.isActive(); }
  }

  static class LinkGraph extends Graph {
    public Delta diff(IRefreshMonitor monitor) { return null; }
    public Node createNode(Object nodeKey) { return null; }
    public Edge createEdge(Node fromNode, Node toNode) { return new LinkEdge(fromNode, toNode); }
    public Edge createEdge(Node from, Node to, Options options) { return new LinkEdge(from, to, options); }
    public Edge createEdge(Options options, HashMap idsToNodes) { return null; }
    public Node createNode(Options options) { return null; }
  }

  @Test
  void savesNeitherAnAliveButInactiveNodeNorItsEdges() {
    Graph graph = new LinkGraph();
    Node kept = graph.addNode(new KeyNode(graph, "a", true));
    Node skipped = graph.addNode(new KeyNode(graph, "b", false));
    // Both edges are made alive, so only b's inactivity can keep them out of the file.
    kept.connectTo(skipped).setAlive(true);
    skipped.connectTo(kept).setAlive(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    graph.save(new XmlWriter(out));
    String xml = out.toString();
    // split yields one more piece than there are matches, so subtracting one gives the tag count;
    // the XML itself serves as the failure message.
    assertEquals(1, xml.split("<node ").length - 1, xml);
    assertEquals(0, xml.split("<edge ").length - 1, xml);
  }
}
