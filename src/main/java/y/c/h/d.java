package y.c.h;

import app.layout.bh;

public interface d {
    y.graph.NodeList[] a(bh g, y.graph.NodeMap order, int numberOfEdges);
}
