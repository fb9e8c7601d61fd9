package y.c.h;

import app.layout.bh;
import y.graph.EdgeList;

public interface f {

    int a(bh g, y.graph.NodeMap ordering, EdgeList alreadyDrawn);
}
