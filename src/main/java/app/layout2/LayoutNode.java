/*
 * Keeps one graph node's state during overlap removal: a centre position with fixed width and
 * height, a fixed flag, its incident SpringEdge list and force bookkeeping. RemoveOverlapsStage
 * feeds energy changes into addMove, compares the pending with the committed move to decide when
 * to raise the node's vertical floor through raiseMaxLoad, and repositions it with setPosX and
 * setPosY. Every position change clears the cached centre and bounds.
 */
package app.layout2;

import java.util.ArrayList;

import app.geometry.BoundsProvider;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Node;

class LayoutNode implements BoundsProvider {

    private final Node node;
    private final boolean fixed;
    private final double width;
    private final double height;
    private Rectangle2 bounds;
    private double posX;
    private double posY;
    private Point2 center;
    private ArrayList edges;
    /**
     * Energy change accumulated by addMove; starts at Double.MAX_VALUE and returns to zero on
     * commitMove.
     */
    private double pendingMove;
    private boolean moved;
    /**
     * Lowest y the node may take; -Double.MAX_VALUE means no floor yet.
     */
    private double maxLoad;
    private double committedMove;

    LayoutNode(Node node, boolean fixed, Point2 pos, double width, double height) {
        this.node = node;
        this.width = width;
        this.height = height;
        this.posX = pos.x();
        this.posY = pos.y();
        this.fixed = fixed;
        this.edges = new ArrayList();
        this.pendingMove = Double.MAX_VALUE;
        this.committedMove = Double.MAX_VALUE;
        this.maxLoad = -Double.MAX_VALUE;
    }

    public Node getNode() {
        return node;
    }

    public double getCommittedMove() {
        return committedMove;
    }

    public double getPendingMove() {
        return pendingMove;
    }

    public void addMove(double d) {
        pendingMove += d;
    }

    public void commitMove() {
        committedMove = pendingMove;
        pendingMove = 0.0d;
        moved = false;
    }

    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public double getMaxLoad() {
        return maxLoad;
    }

    /**
     * Only ever raises the floor; a node below the new floor is lifted onto it, e.g. posY 5 with d
     * 8.1 gives posY 8.1.
     */
    public void raiseMaxLoad(double d) {
        if (maxLoad < d) {
            maxLoad = d;
            if (posY < d) {
                bounds = null;
                center = null;
                posY = d;
            }
        }
    }

    void addEdge(SpringEdge e) {
        edges.add(e);
    }

    void clearEdges() {
        edges.clear();
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public SpringEdge getEdge(int index) {
        return (SpringEdge) edges.get(index);
    }

    /**
     * Cached until setPosX, an accepted setPosY or a raised floor clears it.
     */
    public Point2 getCenter() {
        if (center == null) {
            center = new Point2(posX, posY);
        }
        return center;
    }

    public double getPosY() {
        return posY;
    }

    public double getPosX() {
        return posX;
    }

    public void setPosX(double newX) {
        bounds = null;
        center = null;
        posX = newX;
    }

    /**
     * Ignored unless newY lies strictly above the floor, so a node resting on its floor can only
     * move up.
     */
    public void setPosY(double newY) {
        if (maxLoad < newY) {
            bounds = null;
            center = null;
            posY = newY;
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    /**
     * The rectangle is centred on (posX, posY) and cached until the position changes.
     */
    public Rectangle2 getBounds() {
        if (bounds == null) {
            bounds = new Rectangle2(
                    posX - width / 2.0, posY - height / 2.0, width, height);
        }
        return bounds;
    }

    /**
     * Strict comparisons mean boxes that only touch do not overlap, e.g. width-10 nodes centred at
     * x 0 and 10.
     */
    public static boolean overlaps(LayoutNode n1, LayoutNode n2) {
        // check if n1 and n2 intersect
        double x1 = n1.getPosX() - n1.getWidth() / 2.0;
        double y1 = n1.getPosY() - n1.getHeight() / 2.0;
        double x2 = n2.getPosX() - n2.getWidth() / 2.0;
        double y2 = n2.getPosY() - n2.getHeight() / 2.0;
        return (x1 + n1.getWidth() > x2 && y1 + n1.getHeight() > y2
                && x1 < x2 + n2.getWidth() && y1 < y2 + n2.getHeight());
    }
}
