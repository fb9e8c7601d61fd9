/*
 * Declares the contract for a layer drawer. It defines the keys under which node border and
 * distance values are looked up, an entry point that takes the graph, its layers and a data map,
 * and setters for spacing and borders.
 */
package layout.hierarchic;

import app.layout.LayoutGraph;
import y.graph.NodeMap;
import y.graph.DataMap;
import y.graph.NodeList;

public interface Drawer {
    /**
     * Interface fields are implicitly public, static and final, so this key behaves exactly like
     * the explicitly modified ones below.
     */
    Object NODE_BORDER_LEFT = "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
    public static final Object NODE_BORDER_RIGHT = "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
    public static final Object NODE_BORDER_TOP = "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";
    public static final Object NODE_BORDER_BOTTOM = "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";
    public static final Object NODE_DISTANCE = "y.layout.hierarchic.Drawer.NODE_DISTANCE";

    /**
     * rankerResult holds one NodeList per layer, in the same shape that NodeAligner consumes as
     * xs.
     */
    void drawLayout(LayoutGraph layoutGraph, NodeList[] rankerResult, DataMap dataMap);

    void applyOrdering(NodeMap nodeMap);

    void setMinimumDistance(double v);

    void setBorderTop(double v);

    void setBorderBottom(double v);

    void setBorderRight(double v);
}
