/*
 * Holds the vertical layout settings of one grid row: minimum height, top and bottom insets,
 * weight, start, center and end positions, size and whether it may be resized. Rows are created
 * only inside the package with the next free index and compare by that index alone. The class also
 * carries a public static flag that every row shares and that loops across the grid package read.
 */
package app.grid;

public class Row implements Comparable {
    private double minHeight;
    private double topInset;
    private double bottomInset;
    private double startPosition;
    private double centerPosition;
    private double weight;
    private double size;
    private double endPosition;
    /**
     * Starts as the number of rows already in the grid. layoutPartitions may reassign it from slot
     * orders.
     */
    private int index;
    /**
     * Defaults to true. A row set to false is sorted ahead of resizable rows when the grid
     * reorders rows.
     */
    private boolean resizable;
    private PartitionGrid grid;
    /**
     * Static, so one value is shared by all rows and grids. Loops in PartitionGrid and CellSet
     * test it to stop early.
     */
    public static boolean breakFlag;

    Row(int index, PartitionGrid grid) {
        this.resizable = true;
        this.index = index;
        this.grid = grid;
    }

    public int getIndex() {
        return this.index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Orders by index only. Size and positions play no part.
     */
    public int compareTo(Object o) {
        Row r = (Row)o;
        if(this.index < r.index) {
            return -1;
        } else {
            return this.index == r.index?0:1;
        }
    }

    public double getMinHeight() {
        return this.minHeight;
    }

    public void setMinHeight(double minHeight) {
        if(minHeight < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.minHeight = minHeight;
        }
    }

    public double getTopInset() {
        return this.topInset;
    }

    public void setTopInset(double topInset) {
        if(topInset < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.topInset = topInset;
        }
    }

    public double getBottomInset() {
        return this.bottomInset;
    }

    public void setBottomInset(double bottomInset) {
        if(bottomInset < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.bottomInset = bottomInset;
        }
    }

    public double getStartPosition() {
        return this.startPosition;
    }

    public void setStartPosition(double yPosition) {
        this.startPosition = yPosition;
    }

    public double getEndPosition() {
        return this.endPosition;
    }

    public void setEndPosition(double endPosition) {
        this.endPosition = endPosition;
    }

    public double getSize() {
        return this.size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getCenterPosition() {
        return this.centerPosition;
    }

    /**
     * The only row position that applyLayout and applyLayoutWithOffsets convert. Start and end
     * positions are plain storage here.
     */
    public void setCenterPosition(double yPosition) {
        this.centerPosition = yPosition;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setWeight(double weight) {
        // Same closed 0 to 1 range as Column.setWeight: 0.5 is stored and -0.1 throws.
        if(!(weight < 0.0D) && !(weight > 1.0D)) {
            this.weight = weight;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public boolean isResizable() {
        return this.resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
