/*
 * Holds a node's bounds mapped through a transform matrix, with each axis reduced to a start and a
 * non-negative length. The constructor transforms the size and the position separately and then
 * folds any negative length back into the start. extentIn and the getters only read those four
 * values, so one instance can answer for each of the four directions.
 */
package layout.tree;

import app.layout.MutableBounds;

class PortOffsets {
    private AbstractAligner.Matrix transform;
    private MutableBounds node;
    private double leftExtent;
    private double rightExtent;
    private double topExtent;
    private double bottomExtent;

    PortOffsets(AbstractAligner.Matrix transform, MutableBounds node) {
        this.transform = transform;
        this.node = node;

        // Component 0 of each transformed vector is used as the x value and component 1 as the y
        // value. So leftExtent and rightExtent hold lengths, while topExtent and bottomExtent hold
        // start coordinates.
        AbstractAligner.Vector2 leftSide = AbstractAligner.Vector2.create(node.getWidth(), node.getHeight()).transform(transform);
        leftExtent = leftSide.component(0);
        rightExtent = leftSide.component(1);

        AbstractAligner.Vector2 rightSide = AbstractAligner.Vector2.create(node.getX(), node.getY()).transform(transform);
        topExtent = rightSide.component(0);
        bottomExtent = rightSide.component(1);

        // A transform that flips an axis gives a negative length. Moving the start by that length
        // and then negating it keeps the same span: start 100 with length -30 becomes start 70
        // with length 30.
        if (leftExtent < 0) {
            topExtent += leftExtent;
            leftExtent = -leftExtent;
        }
        if (rightExtent < 0) {
            bottomExtent += rightExtent;
            rightExtent = -rightExtent;
        }
    }

    AbstractAligner.Matrix getTransform() {
        return transform;
    }

    MutableBounds getNode() {
        return node;
    }

    /**
     * NORTH and WEST return the start on y and on x. SOUTH and EAST return that start plus its
     * length. Any other vector throws IllegalArgumentException.
     */
    public double extentIn(AbstractAligner.Vector2 direction) {
        if (direction.equals(AbstractAligner.Vector2.NORTH)) {
            return getBottomExtent();
        } else if (direction.equals(AbstractAligner.Vector2.SOUTH)) {
            return getBottomExtent() + getRightExtent();
        } else if (direction.equals(AbstractAligner.Vector2.WEST)) {
            return getTopExtent();
        } else if (direction.equals(AbstractAligner.Vector2.EAST)) {
            return getTopExtent() + getLeftExtent();
        } else {
            throw new IllegalArgumentException("Invalid direction " + direction);
        }
    }

    public double getRightExtent() {
        return rightExtent;
    }

    public double getLeftExtent() {
        return leftExtent;
    }

    public double getTopExtent() {
        return topExtent;
    }

    public double getBottomExtent() {
        return bottomExtent;
    }

    public double getTopEdge() {
        return (topExtent);
    }

    public double getBottomEdge() {
        return (bottomExtent);
    }


    /**
     * This is the far x coordinate, start plus length, not the length alone.
     */
    public double getTotalWidth() {
        return topExtent + leftExtent;
    }

    public double getTotalHeight() {
        return bottomExtent + rightExtent;
    }

    public double getCenterX() {
        return topExtent + (leftExtent / 2);
    }
}
