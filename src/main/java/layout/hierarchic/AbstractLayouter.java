package layout.hierarchic;

import app.layout.LayoutGraph;
import y.graph.DataMap;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Base of the drawers, which give the nodes of a layered graph their coordinates. It places the
 * layers one below the other, each node centered in its layer, and leaves the x coordinates to
 * {@link #computeCoordinates(NodeList[], DataMap)}.
 */
public abstract class AbstractLayouter implements Drawer {

    /** Guard flags of the drawers' loops; 0 lets them run. */
    public static int stop;
    public static int trace;

    /** The graph while it is drawn. */
    protected LayoutGraph layoutGraph;

    /** The least horizontal distance between two nodes of a layer. */
    protected double minNodeDistance = 20.0;

    /** The vertical distance between two layers. */
    protected double layerDistance = 20.0;

    /**
     * The map that marks the dummy nodes of the layering (the slots of long edges): non-null for a
     * dummy. Set through {@link #applyOrdering(NodeMap)}.
     */
    protected NodeMap dummyMap;

    protected double borderTop;
    protected double borderBottom;
    protected double borderRight;

    public void drawLayout(LayoutGraph layoutGraph, NodeList[] rankerResult, DataMap dataMap) {
        this.layoutGraph = layoutGraph;
        double y = borderTop;
        for (int i = 0; i < rankerResult.length; i++) {
            double height = 0;
            for (NodeCursor nc = rankerResult[i].nodes(); nc.ok(); nc.next()) {
                height = Math.max(height, layoutGraph.getHeight(nc.node()));
            }
            for (NodeCursor nc = rankerResult[i].nodes(); nc.ok(); nc.next()) {
                layoutGraph.setCenterCoords(nc.node(), layoutGraph.getCenterX(nc.node()), y + height / 2);
            }
            y += height + borderBottom + layerDistance + borderTop;
        }
        computeCoordinates(rankerResult, dataMap);
        dispose();
        this.layoutGraph = null;
    }

    /**
     * Gives the nodes of the layers their x coordinates.
     * @param layers the nodes of each layer, in their order.
     * @param dataMap the data handed to {@link #drawLayout}.
     */
    protected abstract void computeCoordinates(NodeList[] layers, DataMap dataMap);

    /**
     * Places the nodes of each row left to right in their order, each the least distance from the
     * one before it.
     */
    protected void initRows(LayoutGraph graph, NodeList[] rows) {
        for (int i = 0; i < rows.length; i++) {
            double x = 0;
            for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
                graph.setLocationCoords(nc.node(), x, graph.getY(nc.node()));
                x += graph.getWidth(nc.node()) + minNodeDistance;
            }
        }
    }

    /** Hands over the map that marks the dummy nodes of the next layering to draw. */
    public void applyOrdering(NodeMap nodeMap) {
        this.dummyMap = nodeMap;
    }

    /** Drops the state of one drawing; called after {@link #computeCoordinates}. */
    protected void dispose() {
    }

    public void setMinimumDistance(double v) {
        this.minNodeDistance = v;
    }

    public double getMinNodeDistance() {
        return minNodeDistance;
    }

    public void setBorderTop(double v) {
        this.borderTop = v;
    }

    public void setBorderBottom(double v) {
        this.borderBottom = v;
    }

    public void setBorderRight(double v) {
        this.borderRight = v;
    }
}
