package layout.orthogonal;

import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.NodeIterator;

/**
 * Segment node with left and right neighbours and a path of side bends
 * ordered by their coordinate.
 */
class BendNode extends OrthogonalSegment {
    protected boolean selected;
    protected double lowerBound;
    protected double upperBound;
    protected double minCoord;
    protected double maxCoord;
    /**
     * removeCrossings treats these lists as mutual. It looks for this node in the right list of
     * each left neighbour, and in the left list of each right neighbour.
     */
    public Config leftNeighbours = new Config();  //list of type BendNode
    public Config rightNeighbours = new Config(); //list of type BendNode
    public Config leftSideBends;
    public Config rightSideBends;

    /**
     * Kept sorted by SideEntry.coord in ascending order. It stays null until the first side bend
     * inside the node's coordinate range is added.
     */
    protected Config path;
    private int bendIndex;

    public BendNode(double minBound, double maxBound, double maxCoord, double minCoord, boolean isHorizontal) {
        super(minBound, maxBound, maxCoord, minCoord, isHorizontal);
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setLowerBound(double value) {
        lowerBound = value;
    }

    public void setUpperBound(double value) {
        upperBound = value;
    }

    public void setLeftSideBends(Config value) {
        leftSideBends = value;
    }

    public void setRightSideBends(Config value) {
        rightSideBends = value;
    }

    public void setMinCoord(double value) {
        minCoord = value;
    }

    public void setMaxCoord(double value) {
        maxCoord = value;
    }

    public void setBendIndex(int value) {
        bendIndex = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public double getMinCoord() {
        return minCoord;
    }

    public double getMaxCoord() {
        return maxCoord;
    }

    public int getBendIndex() {
        return bendIndex;
    }

    /**
     * Returns the side-bend-sequence of this node.
     * @return the side-bend-sequence of this node, or <tt>null</tt> if there is none.
     */
    public Config getPath() {
        return path;
    }

    /**
     * Returns <tt>true</tt> if a side-bend-sequence of this node exists, <tt>false</tt> otherwise.
     * @return <tt>true</tt> if a side-bend-sequence of this node exists, <tt>false</tt> otherwise.
     */
    public boolean hasPath() {
        return path != null;
    }

    /**
     * Adds neighbours (of type BendNode) to this node.
     * The neighbours are added to the left- or right-neighbourhood.
     * @param left flag indicating whether neighbours should be added to the left-neighbourhood
     * @param neighbours list of neighbours to be added (elements of type BendNode)
     */
    public void addNeighbours(boolean left, Config neighbours) {
        if (left) {
            // Appended without a duplicate check, so a neighbour can be listed more than once.
            leftNeighbours.appendAll(neighbours);
            if (!OrthogonalEdgeRouter.aborted) {
                return;
            }
        }
        rightNeighbours.appendAll(neighbours);
    }

    /**
     * Adds neighbour (of type BendNode) to this node.
     * The neighbour is added to the left- or right-neighbourhood.
     * @param left flag indicating whether neighbour should be added to the left-neighbourhood
     * @param neighbour neighbour to be added (of type BendNode)
     */
    public void addNeighbour(boolean left, BendNode neighbour) {
        if (left) {
            // No duplicate check is made, so calling this twice lists the neighbour twice.
            leftNeighbours.add(neighbour);
            if (!OrthogonalEdgeRouter.aborted) {
                return;
            }
        }
        rightNeighbours.add(neighbour);
    }

    /**
     * Removes neighbour from left- or right- neighbourhood of the node.
     * @param left flag indicating whether neighbour should be removed from the left-neighbourhood
     * @param neighbour neighbour to remove
     */
    public void removeNeighbour(boolean left, BendNode neighbour) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        Config neighbours = left ? leftNeighbours : rightNeighbours;
        // Only the first occurrence is removed; a node listed twice stays listed once.
        for (NodeIterator iter = neighbours.cursor(); iter.isValid(); iter.next()) {
            if (neighbour == (BendNode) iter.current()) {
                neighbours.removeAt(iter);
                if (!anyAborted) {
                    break;
                }
            }
            if (anyAborted) {
                return;
            }
        }
    }

    /**
     * Removes all neighbours from left- or right- neighbourhood of the node.
     * @param left flag indicating whether left-neighbourhood should be cleared
     */
    public void clearNeighbours(boolean left) {
        Config neighbours = left ? leftNeighbours : rightNeighbours;
        neighbours.clear();
    }

    /**
     * Removes this node from the opposite neighbourhood of each neighbour on the given side,
     * or replaces it there by the given node.
     * @param left flag indicating whether left-neighbourhood should be considered
     * @param subList node that replaces this node, if <tt>null</tt> this node is removed
     */
    public void removeCrossings(boolean left, BendNode subList) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        Config neighbours = left ? leftNeighbours : rightNeighbours;

        // A left neighbour records this node in its right list and vice versa, so each neighbour's
        // opposite list is searched.
        if (subList == null) {
            for (NodeIterator iter = neighbours.cursor(); iter.isValid(); iter.next()) {
                for (BendNode curr = (BendNode) iter.current(); true; curr = curr) {
                    Config crosslist = left ? curr.rightNeighbours : curr.leftNeighbours;
                    for (NodeIterator iter2 = crosslist.cursor(); iter2.isValid(); iter2.next()) {
                        if (this == (BendNode) iter2.current()) {
                            // Every occurrence of this node is removed, not only the first.
                            crosslist.removeAt(iter2);
                        }
                        if (anyAborted) {
                            return;
                        }
                    }
                    break;
                }
                if (anyAborted) {
                    return;
                }
            }
        } else {
            for (NodeIterator iter = neighbours.cursor(); iter.isValid(); iter.next()) {
                for (BendNode curr = (BendNode) iter.current(); true; curr = curr) {
                    Config crosslist = left ? curr.rightNeighbours : curr.leftNeighbours;
                    for (ListCell cell = crosslist.firstCell(); cell != null; cell = crosslist.nextCell(cell)) {
                        if (this == (BendNode) cell.getValue()) {
                            // replace keeps the cell's position, so the neighbour's list keeps its
                            // order.
                            crosslist.setValue(cell, subList);
                        }
                        if (anyAborted) {
                            return;
                        }
                    }
                    break;
                }
                if (anyAborted) {
                    return;
                }
            }
        }
    }

    /**
     * Resets the lower bound to the first coordinate or the upper bound to the second coordinate.
     * @param min resets lowerBound, if true, upperBound otherwise
     */
    public void resetBound(boolean min) {
        if (min) {
            lowerBound = getFirstCoord();
            if (!OrthogonalEdgeRouter.aborted) {
                return;
            }
        }
        upperBound = getSecondCoord();
    }

    /**
     * Adds a side bend to this node, unless its coordinate lies outside the node's coordinates.
     * @param e edge to which the side bend corresponds
     * @param eCoord the coordinate (fixed coordinate of the side segment of the path)
     * @param eSide the side to add (right or left)
     * @param atSource indicates whether the edge is incident to the source node
     */
    public void addSide(Edge e, double eCoord, byte eSide, boolean atSource) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        // The range check is inclusive. Coordinates equal to the first or second coordinate are
        // accepted; anything outside is ignored without notice.
        if ((eCoord < getFirstCoord()) || (eCoord > getSecondCoord())) {
            return;
        }

        SideEntry newSide = null;
        if (path != null) {
            boolean added = false;
            for (ListCell cell = path.firstCell(); cell != null; cell = path.nextCell(cell)) {
                if (anyAborted) {
                    break;
                }
                SideEntry se = (SideEntry) cell.getValue();
                // Entries with an equal coordinate are passed over, so a new entry goes after
                // existing ones at that coordinate. Example: coords 2, 5, 5, 9 with eCoord 5
                // insert before 9.
                if (se.coord <= eCoord) {
                    continue;
                }
                newSide = new SideEntry(e, eCoord, eSide, atSource);
                path.insertBefore(newSide, cell);
                added = true;
                break;
            }
            // No larger coordinate was found, so the entry is appended at the end.
            if (!added) {
                newSide = new SideEntry(e, eCoord, eSide, atSource);
                path.add(newSide);
            }
        } else {
            path = new Config();
            newSide = new SideEntry(e, eCoord, eSide, atSource);
            path.add(newSide);
        }
    }

    /**
     * Adds a side bend to this node, unless its coordinate lies outside the node's coordinates
     * or an entry of the same edge end with the same coordinate exists.
     * @param side the side to add
     */
    public void addSideEntry(SideEntry side) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        if ((side.coord < getFirstCoord()) || (side.coord > getSecondCoord())) {
            return;
        }

        if (path == null) {
            path = new Config();
            // The entry object itself is stored, which lets removeSideEntry find it by identity.
            path.add(side);
            if (!anyAborted) {
                return;
            }
        }
        boolean added = false;
        // Uses the same ordering as addSide. An existing entry with an equal coordinate, the same
        // edge and the same end counts as already present, and nothing is inserted.
        for (ListCell cell = path.firstCell(); cell != null; cell = path.nextCell(cell)) {
            if (anyAborted) {
                break;
            }
            if (!added) {
                double coord = ((SideEntry) cell.getValue()).coord;
                if (coord < side.coord) {
                    continue;
                }
                if (coord > side.coord) {
                    path.insertBefore(side, cell);
                    added = true;
                    // Once added is set, the rest of the loop makes no further changes.
                    continue;
                }
                SideEntry se = (SideEntry) cell.getValue();
                if (se.edge == side.edge && se.sourceEnd == side.sourceEnd) {
                    added = true;
                }
            }
        }
        if (!added) {
            path.add(side);
        }
    }

    /**
     * Removes the side bend correspondig to edge e from the path
     */
    public void removeSide(Edge e, double eCoord, boolean eSource) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        if (path == null) {
            return;
        }

        boolean removed = false;
        for (NodeIterator iter = path.cursor(); iter.isValid() && !removed; iter.next()) {
            SideEntry se = (SideEntry) iter.current();
            // Coordinates are compared with ==, so eCoord must be exactly the stored value. Only
            // the first match is removed.
            if (e == se.edge && eCoord == se.coord && eSource == se.sourceEnd) {
                path.removeAt(iter);
                removed = true;
            }
            if (anyAborted) {
                break;
            }
        }
    }

    /**
     * Removes the side bend from the path
     * @param side side bend to remove
     */
    public void removeSideEntry(SideEntry side) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        if (path == null) {
            return;
        }
        boolean removed = false;
        for (NodeIterator iter = path.cursor(); iter.isValid() && !removed; iter.next()) {
            // Matches by reference, not by field values.
            if (side == (SideEntry) iter.current()) {
                path.removeAt(iter);
                removed = true;
            }
            if (anyAborted) {
                break;
            }
        }
    }

    /**
     * Records one side bend: the edge, the fixed coordinate of its side segment, its side and
     * whether it belongs to the source end.
     */
    static class SideEntry {
        public Edge edge;
        public double coord;
        public byte side;
        public boolean sourceEnd;

        SideEntry(Edge e, double eCoord, byte eSide, boolean e_source) {
            edge = e;
            coord = eCoord;
            side = eSide;
            sourceEnd = e_source;
        }

        public String toString() {
            return "[e=" + edge + "; coord=" + coord + "; side=" + side + "; sourceEnd=" + sourceEnd + "]";
        }
    }
}
