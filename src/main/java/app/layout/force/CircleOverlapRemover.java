/*
 * Pulls the layout's nodes inward until no box pokes out of a fixed ellipse. process hides every
 * node whose state reports a distance of exactly 1.0, so moveOutOfOverlap sees only the rest, and
 * then unhides all of them. moveOutOfOverlap asks computeOverlapRatio about each corner of each
 * visible box, keeps the smallest answer as one shared scale, and then moves every visible node's
 * center toward the ellipse center by that scale. The ellipse center and radii are fixed at
 * construction and shared by all calls.
 */
package app.layout.force;

import app.cursor.GraphEditor;
import app.layout.LayoutGraph;
import app.layout.force.ForceLayout.NodeState;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

public class CircleOverlapRemover
    implements LabelPass
{

    /**
     * radiusX and radiusY are the half-axes and become divisors in computeOverlapRatio, so a zero
     * radius yields infinite or NaN coordinates.
     */
    public CircleOverlapRemover(double centerX, double centerY, double radiusX, double radiusY)
    {
        ellipseCenterX = centerX;
        ellipseCenterY = centerY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    public void process(LayoutContext context, ForceLayout state)
    {
        LayoutGraph g = state.getGraph();
        boolean debugFlag = ForceLayout.debugFlag;
        GraphEditor ge = new GraphEditor(g);
        // Nodes collected here are hidden only for the overlap pass, so they neither limit the
        // scale nor get moved.
        NodeList unlocked = new NodeList();
        NodeCursor nc;
label0:
        do
        {
            nc = g.nodes();
            do
            {
                do
                {
                    if(!nc.ok())
                        break label0;
                    Node n = nc.node();
                    if(debugFlag)
                        return;
                    NodeState ld = state.getNodeState(n);
                    if(ld.getDistance() == 1.0D)
                        unlocked.add(n);
                    nc.next();
                } while(!debugFlag);
                break;
            } while(true);
        } while(true);
        ge.hide(unlocked);
        moveOutOfOverlap(context, state);
        // The hidden nodes are restored only after the move; without this they would stay hidden
        // for later passes.
        ge.unhideAll();
    }

    private void moveOutOfOverlap(LayoutContext context, ForceLayout state)
    {
        boolean debugFlag = ForceLayout.debugFlag;
        // scale only shrinks through Math.min, so an empty graph, or one whose boxes all fit, ends
        // at 1.0 and nothing moves.
        double scale = 1.0D;
        LayoutGraph g = state.getGraph();
        NodeCursor nc = g.nodes();
        int mychar;
        while(true)
        {
            if(nc.ok())
            {
                Node n = nc.node();
                NodeContext ld = state.wrapNode(n);
                double halfWidth = 0.5D * ld.getWidth();
                double centerX = ld.getCenterX();
                double halfHeight = 0.5D * ld.getHeight();
                double centerY = ld.getCenterY();
                // The four calls test the corners at half of getWidth and half of getHeight around
                // (getCenterX, getCenterY).
                scale = Math.min(scale, computeOverlapRatio(ellipseCenterX, ellipseCenterY, radiusX, radiusY, centerX, centerY, halfWidth, halfHeight));
                scale = Math.min(scale, computeOverlapRatio(ellipseCenterX, ellipseCenterY, radiusX, radiusY, centerX, centerY, -halfWidth, halfHeight));
                scale = Math.min(scale, computeOverlapRatio(ellipseCenterX, ellipseCenterY, radiusX, radiusY, centerX, centerY, halfWidth, -halfHeight));
                scale = Math.min(scale, computeOverlapRatio(ellipseCenterX, ellipseCenterY, radiusX, radiusY, centerX, centerY, -halfWidth, -halfHeight));
                // computeOverlapRatio returns 1.0, 0.0 or a positive fraction, so scale never goes
                // negative; once it reaches 0 the scan stops early, because no smaller value can
                // follow.
                mychar = scale > 0.0D ? 1 : scale == 0.0D ? 0 : -1;
                if(debugFlag)
                    break;
                if(mychar != 0)
                {
                    nc.next();
                    if(!debugFlag)
                        continue;
                }
            }
            // Any scale below 1.0 triggers the move, including 0.0, which puts every visible node
            // on the ellipse center.
            mychar = scale < 1.0D ? -1 : scale == 1.0D ? 0 : 1;
            break;
        }
        if(mychar < 0)
        {
            nc = g.nodes();
            do
            {
                if(!nc.ok())
                    return;
                NodeState nstate = state.getNodeState(nc.node());
                double x = nstate.getCenterX();
                double y = nstate.getCenterY();
                // Scaling about the ellipse center shifts each box along the ray from that center
                // and keeps its size: with center (0, 0) and scale 0.6, a node at (150, 20) goes
                // to (90, 12).
                double newX = ellipseCenterX + (x - ellipseCenterX) * scale;
                double newY = ellipseCenterY + (y - ellipseCenterY) * scale;
                nstate.moveAlongX(newX);
                nstate.moveAlongY(newY);
                nc.next();
            } while(!debugFlag);
        }
    }

    // Returns 1.0 if the offset corner lies inside the ellipse; coordinates are
    // normalized by the radii so that the ellipse becomes the unit circle.
    static double computeOverlapRatio(double x, double y, double width, double height, double mnx, double mny, double x2, 
            double y2)
    {
        double cornerX = mnx + x2;
        double cornerY = mny + y2;
        double cornerU = (cornerX - x) / width;
        double cornerV = (cornerY - y) / height;
        if(cornerU * cornerU + cornerV * cornerV <= 1.0D)
            return 1.0D;
        double centerU = (mnx - x) / width;
        double centerV = (mny - y) / height;
        double centerDistance = Math.sqrt(centerU * centerU + centerV * centerV);
        double deltaU = cornerU - centerU;
        double deltaV = cornerV - centerV;
        // start reduces to the node center and end to the corner, so cross is the corner's signed
        // offset from the line through the ellipse center and node center, times that line's
        // length; a negative discriminant means the line through the corner parallel to that
        // direction misses the unit circle, giving 0.
        double startU = cornerU - deltaU;
        double startV = cornerV - deltaV;
        double endU = deltaU + startU;
        double endV = deltaV + startV;
        double unitRadius = 1.0D;
        double startLengthSq = startU * startU + startV * startV;
        double cross = deltaU * endV - endU * deltaV;
        double discriminant = unitRadius * unitRadius * startLengthSq - cross * cross;
        if(discriminant >= 0.0D)
        {
            double root = Math.sqrt(discriminant);
            // hit is where that parallel line meets the unit circle on the side farther along the
            // center's direction, so hitDistance is how far the corner lies from that crossing.
            double hitU = (cross * startV + startU * root) / startLengthSq;
            double hitV = (-cross * startU + startV * root) / startLengthSq;
            double diffU = hitU - cornerU;
            // -1.0 + unitRadius is zero, so diffV is simply hitV minus cornerV.
            double diffV = -1.0D + unitRadius + hitV - cornerV;
            double hitDistance = Math.sqrt(diffU * diffU + diffV * diffV);
            // The result is the share of the center distance left after moving inward by
            // hitDistance. With center (0, 0), radii 100, node center (150, 0) and offset (10,
            // 10): corner (1.6, 0.1), center distance 1.5, hit about (0.995, 0.1), hitDistance
            // about 0.605, result about 0.597, which brings that corner to about (99.5, 10), on
            // the ellipse.
            if(hitDistance < centerDistance)
                return (centerDistance - hitDistance) / centerDistance;
            return 0.0D;
        }
        return 0.0D;
    }

    /**
     * Ellipse center and half-axes in layout coordinates.
     */
    private double ellipseCenterX;
    private double ellipseCenterY;
    private double radiusX;
    private double radiusY;
}
