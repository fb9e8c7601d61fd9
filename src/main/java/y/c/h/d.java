package y.c.h;

import app.layout.bh;

public interface d {
    y.d.x[] a(bh g, y.d.i order, int numberOfEdges);
}
