/*
 * Holds the horizontal layout settings of one grid column: minimum width, side insets, weight,
 * size, positions and whether it may be resized. Columns are created only inside the package, with
 * the next free index. They are ordered solely by that index, which the grid may reassign when it
 * reorders partitions.
 */
package app.grid;

public class Column implements Comparable {
    private double minWidth;
    private double leftInset;
    private double rightInset;
    private double xPosition;
    private double yPosition;
    private double weight;
    private double size;
    private double sizeHint;
    /**
     * Used for ordering and lookups. It starts as the number of columns already in the grid.
     */
    private int index;
    /**
     * Defaults to true. A column set to false is sorted ahead of resizable ones when the grid
     * reorders columns.
     */
    private boolean resizable;
    private PartitionGrid grid;

    Column(int index, PartitionGrid grid) {
        this.index = index;
        this.grid = grid;
        this.resizable = true;
    }

    public int getIndex() {
        return this.index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Compares indices only, so two distinct columns with equal indices compare as 0.
     */
    public int compareTo(Object o) {
        Column c = (Column)o;
        if(this.index < c.index) {
            return -1;
        } else {
            return this.index == c.index?0:1;
        }
    }

    public double getMinWidth() {
        return this.minWidth;
    }

    public void setMinWidth(double minWidth) {
        if(minWidth < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.minWidth = minWidth;
        }
    }

    public double getLeftInset() {
        return this.leftInset;
    }

    public void setLeftInset(double leftInset) {
        if(leftInset < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.leftInset = leftInset;
        }
    }

    public double getRightInset() {
        return this.rightInset;
    }

    public void setRightInset(double rightInset) {
        if(rightInset < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.rightInset = rightInset;
        }
    }

    public double getXPosition() {
        return this.xPosition;
    }

    public void setXPosition(double xPosition) {
        this.xPosition = xPosition;
    }

    public double getYPosition() {
        return this.yPosition;
    }

    public void setYPosition(double yPosition) {
        this.yPosition = yPosition;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setWeight(double weight) {
        // Accepts the closed range 0 to 1, so 0.0 and 1.0 pass and 1.5 throws. NaN fails both
        // comparisons and is stored.
        if(!(weight < 0.0D) && !(weight > 1.0D)) {
            this.weight = weight;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public double getSize() {
        return this.size;
    }

    /**
     * Unchecked, unlike the width and inset setters. applyLayout writes the transformed x
     * coordinate here.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public double getSizeHint() {
        return this.sizeHint;
    }

    public void setSizeHint(double sizeHint) {
        this.sizeHint = sizeHint;
    }

    public boolean isResizable() {
        return this.resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
