/*
 * Writes a small graph to XML and reads it back. The graph is a three-node cycle with one weighted
 * edge and one flagged edge. The test checks that the graph name, the node count, the edge count,
 * the weight and the flags all survive the trip.
 */
package com.miretra.foundation.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** The graph viewer's XML files: a graph saved and opened again keeps its nodes and edges. */
class GraphXmlIOTest {

  @Test
  void savedGraphOpensAgain() throws Exception {
    Graph g = new Graph();
    g.setName("g");
    Node a = g.getOrCreateNode("p.A", true), b = g.getOrCreateNode("p.B", true), c = g.getOrCreateNode("q.C", true);
    a.connectTo(b).setWeight(3);
    b.connectTo(c).setFlags(4);
    c.connectTo(a);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GraphXmlIO().write(g, out);

    // write fills a byte stream while read takes characters, so the bytes are decoded as UTF-8 in
    // between.
    Graph back = new GraphXmlIO().read(new StringReader(out.toString("UTF-8")));
    assertEquals("g", back.getName());
    assertEquals(3, back.getNodeCount());
    assertEquals(3, back.findNode("p.A").getEdgeTo(back.findNode("p.B")).getWeight());
    assertEquals(4, back.findNode("p.B").getEdgeTo(back.findNode("q.C")).getFlags());
    assertEquals(3, back.getEdges().size());
  }
}
