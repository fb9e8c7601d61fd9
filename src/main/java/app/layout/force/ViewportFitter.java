/*
 * Fits node positions into a fixed rectangle. process hides the nodes whose getDistance() is
 * exactly 1, fits the rest, then unhides all. Fitting shrinks node centers toward their
 * bounding-box center, per axis, until each node's half size fits within the rectangle's half
 * size. It then shifts all nodes so the box center lands on the rectangle center, but only when
 * the box is not already inside.
 */
package app.layout.force;

import app.cursor.GraphEditor;
import app.layout.LayoutGraph;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

public class ViewportFitter implements LabelPass {

    /**
     * The target rectangle. Only its width, height, center and containment test are read.
     */
    private Rectangle2D.Double bounds;

    public ViewportFitter(Rectangle2D.Double rect) {
        bounds = rect;
    }

    public void process(LayoutContext context, ForceLayout forcelayout) {
        boolean booleandebug = ForceLayout.debugFlag;
        LayoutGraph layoutgraph = forcelayout.getGraph();
        GraphEditor grapheditor = new GraphEditor(layoutgraph);
        NodeList nodelist = new NodeList();
        NodeCursor nodecursor = layoutgraph.nodes();
        do {
            if(!nodecursor.isValid()) {
                break;
            }
            Node node = nodecursor.node();
            if(booleandebug) {
                return;
            }
            if(forcelayout.getNodeState(node).getDistance() == 1.0D) {
                nodelist.add(node);
            }
            nodecursor.next();
        } while (!booleandebug);
        // Hiding before fitting keeps the excluded nodes out of both the size checks and the
        // bounding box, and unhideAll restores them afterwards.
        grapheditor.hide(nodelist);
        fitToBounds(context, forcelayout);
        grapheditor.unhideAll();
    }

    void fitToBounds(LayoutContext context, ForceLayout forcelayout) {
        boolean booleandebug = ForceLayout.debugFlag;
        LayoutGraph layoutgraph = forcelayout.getGraph();
        // An empty graph has no bounding box to fit.
        if(layoutgraph.nodeCount() == 0) {
            return;
        }
        NodeCursor nodecursor = layoutgraph.nodes();
        do {
            if(!nodecursor.isValid()) {
                break;
            }
            ForceLayout.NodeState nodestate = forcelayout.getNodeState(nodecursor.node());
            // If any single node's getWidth() exceeds the bounds width, or its getHeight() the height,
            // it can never fit and nothing is changed.
            if(nodestate.getWidth() > bounds.getWidth() || nodestate.getHeight() > bounds.getHeight()) {
                return;
            }
            nodecursor.next();
        } while (!booleandebug);

        // The box spans node centers only. Node sizes enter through the free half-widths below.
        Rectangle2D rectangle2d = computeBoundingBox(context, forcelayout);
        double d = bounds.getWidth() / 2D;
        double d1 = bounds.getHeight() / 2D;
        double d2 = 1.0D;
        double d3 = 1.0D;
        nodecursor = layoutgraph.nodes();
        do {
            if(!nodecursor.isValid()) {
                break;
            }
            ForceLayout.NodeState nodestate1 = forcelayout.getNodeState(nodecursor.node());
            double d4 = Math.abs(rectangle2d.getCenterX() - nodestate1.getCenterX());
            double d5 = Math.abs(rectangle2d.getCenterY() - nodestate1.getCenterY());
            // Each factor is free half-width over current offset from the center. Bounds width
            // 100, getWidth() 10 and offset 90 give (50 − 5)/90 = 0.5. Factors start at 1 and never
            // exceed it. A node at the center yields infinity, which min ignores.
            double d6 = d - nodestate1.getWidth() / 2D;
            double d7 = d1 - nodestate1.getHeight() / 2D;
            d2 = Math.min(d2, d6 / d4);
            d3 = Math.min(d3, d7 / d5);
            nodecursor.next();
            if(booleandebug) {
                break;
            }
        } while (!booleandebug);
        // shrink around the center only if some node sticks out
        if(d2 < 1.0D || d3 < 1.0D) {
            scaleNodes(context, forcelayout, rectangle2d.getCenterX(), rectangle2d.getCenterY(), d2, d3);
        }
        // Scaling about the box center keeps that center fixed. The shift below then moves it onto
        // the rectangle center, where each node's offset now fits within its free half size.
        rectangle2d = computeBoundingBox(context, forcelayout);
        double d8 = bounds.getCenterX() - rectangle2d.getCenterX();
        double d9 = bounds.getCenterY() - rectangle2d.getCenterY();
        // Rectangle2D.contains returns false for a box of zero width or height, so a single node
        // or a straight row of nodes is always recentered.
        if(!bounds.contains(rectangle2d)) {
            NodeCursor nodecursor1 = layoutgraph.nodes();
            do {
                if(!nodecursor1.isValid()) {
                    break;
                }
                ForceLayout.NodeState nodestate2 = forcelayout.getNodeState(nodecursor1.node());
                // Each move receives the target center coordinate, in the same way scaleNodes
                // passes transformed centers.
                nodestate2.moveAlongX(nodestate2.getCenterX() + d8);
                nodestate2.moveAlongY(nodestate2.getCenterY() + d9);
                nodecursor1.next();
            } while (!booleandebug);
        }
    }

    Rectangle2D computeBoundingBox(LayoutContext context, ForceLayout forcelayout) {
        boolean booleandebug = ForceLayout.debugFlag;
        // Minimums start at Double.MAX_VALUE and maximums at its negative, so the first node sets
        // all four.
        double d = Double.MAX_VALUE;
        double d1 = Double.MAX_VALUE;
        double d2 = -1.7976931348623157E308D;
        double d3 = -1.7976931348623157E308D;
        NodeCursor nodecursor = forcelayout.getGraph().nodes();
        do {
            if(!nodecursor.isValid()) {
                break;
            }
            Node node = nodecursor.node();
            ForceLayout.NodeState nodestate = forcelayout.getNodeState(node);
            d = Math.min(d, nodestate.getCenterX());
            d1 = Math.min(d1, nodestate.getCenterY());
            d2 = Math.max(d2, nodestate.getCenterX());
            d3 = Math.max(d3, nodestate.getCenterY());
            nodecursor.next();
        } while (!booleandebug);

        return new Rectangle2D.Double(d, d1, d2 - d, d3 - d1);
    }

    /**
     * The three combined transforms map each center p to c + s·(p − c) on each axis: center x 100,
     * factor 0.5 and x 180 give 140.
     */
    void scaleNodes(LayoutContext context, ForceLayout forcelayout, double d, double d1, double d2, double d3) {
        boolean booleandebug = ForceLayout.debugFlag;
        LayoutGraph layoutgraph = forcelayout.getGraph();
        AffineTransform affinetransform = new AffineTransform();
        Point2D point2d = new Point2D.Double();
        affinetransform.translate(d, d1);
        affinetransform.scale(d2, d3);
        affinetransform.translate(-d, -d1);
        NodeCursor nodecursor = layoutgraph.nodes();
        do {
            if(!nodecursor.isValid()) {
                break;
            }
            ForceLayout.NodeState nodestate = forcelayout.getNodeState(nodecursor.node());
            point2d.setLocation(nodestate.getCenterX(), nodestate.getCenterY());
            affinetransform.transform(point2d, point2d);
            nodestate.moveAlongX(point2d.getX());
            nodestate.moveAlongY(point2d.getY());
            nodecursor.next();
            if(booleandebug) {
                break;
            }
        } while (!booleandebug);
    }
}
