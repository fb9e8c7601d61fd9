package y.c.h;

import app.layout.bh;
import y.graph.a;

public interface f {

    int a(bh g, y.d.i ordering, a alreadyDrawn);
}
