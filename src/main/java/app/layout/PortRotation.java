/*
 * Moves edge-label orientation flags and label positions between the graph's stored partition
 * orientation and the unrotated frame. The orientation is a quarter-turn count, handled for 0 to
 * 3, plus a mirror flag read from the graph's data map. When that map is absent it is treated as 0
 * and unmirrored. Two pairs of calls run in order on one instance. rotateAndSave and then
 * restoreSavedOrientations swap the flags of every edge label through originalOrientations.
 * rotatePort and then restorePort handle one label at a time, keeping its original flags and
 * rotated side in savedPorts.
 */
package app.layout;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Label;
import app.geometry.Offset;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.Graph;

public class PortRotation {
    /**
     * Name of the graph data map that holds the PartitionOrientation, looked up with the graph
     * itself as key.
     */
    private static final String orientationKey = "PARTITION_ORIENTATION_DPKEY";
    /**
     * Per label: the original flags and the rotated port side. An entry exists only between
     * rotatePort and restorePort.
     */
    private final Map savedPorts = new HashMap();
    /**
     * Maps each flags object set by rotateAndSave to the flags it replaced.
     */
    private final Map originalOrientations = new HashMap();

    /**
     * Returns 0 when the data map is absent, which rotatePoint and rotateSide treat as no
     * rotation.
     */
    private static byte readOrientation(Graph graph) {
        DataMap dataMap = graph.getDataMap(orientationKey);
        return dataMap != null ? ((PartitionOrientation) dataMap.get(graph)).getOrientation() : 0;
    }

    /**
     * Mirrored only if the stored orientation's own flag is set. It is false without the data map.
     */
    static boolean isFlipped(Graph graph) {
        DataMap dataMap = graph.getDataMap(orientationKey);
        if (dataMap != null) {
            PartitionOrientation partitionOrientation = (PartitionOrientation) dataMap.get(graph);
            return partitionOrientation.isFlagSet(partitionOrientation.getOrientation());
        }
        return false;
    }

    /**
     * Does nothing if the graph has no edge label layout map. Edges mapped to null are skipped.
     */
    public void rotateAndSave(Graph graph) {
        boolean z = LayoutGraph.enabled;
        DataMap dataMap = graph.getDataMap(LayoutKeys.edgeLabelLayoutKey);
        if (dataMap == null) {
            return;
        }
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.ok()) {
            LabelBox[] labelBoxArr = (LabelBox[]) dataMap.get(edgeCursor.edge());
            if (labelBoxArr != null) {
                for (LabelBox labelBox : labelBoxArr) {
                    LabelFlags orientationFlags = labelBox.getFlags();
                    LabelFlags copyRotated = copyRotated(orientationFlags);
                    // Keyed by the new flags object, so restoreSavedOrientations can find the
                    // original through the flags each label now holds.
                    this.originalOrientations.put(copyRotated, orientationFlags);
                    labelBox.setFlags(copyRotated);
                    if (z) {
                        return;
                    }
                }
            }
            edgeCursor.next();
            if (z) {
                return;
            }
        }
    }

    /**
     * Must follow rotateAndSave on the same instance. Each label's current flags are looked up in
     * the map that call filled, and the result is set back on the label.
     */
    public void restoreSavedOrientations(Graph graph) {
        boolean z = LayoutGraph.enabled;
        DataMap dataMap = graph.getDataMap(LayoutKeys.edgeLabelLayoutKey);
        if (dataMap == null) {
            return;
        }
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.ok()) {
            LabelBox[] labelBoxArr = (LabelBox[]) dataMap.get(edgeCursor.edge());
            if (labelBoxArr != null) {
                for (LabelBox labelBox : labelBoxArr) {
                    LabelFlags orientationFlags = labelBox.getFlags();
                    LabelFlags orientationFlags2 = (LabelFlags) this.originalOrientations.get(orientationFlags);
                    labelBox.setFlags(orientationFlags2);
                    if (z) {
                        return;
                    }
                }
            }
            edgeCursor.next();
            if (z) {
                return;
            }
        }
    }

    /**
     * Rotates one label's flags and sets its up vector. A label already in savedPorts is left
     * alone, so repeated calls before restorePort change nothing.
     */
    public void rotatePort(Graph graph, LabelBox labelBox, PortSide portSide) {
        if (this.savedPorts.containsKey(labelBox)) {
            return;
        }
        LabelFlags orientationFlags = labelBox.getFlags();
        // The saved side is the port side as rotated into the graph's orientation, and restorePort
        // places the label with it.
        PortSide rotateSide = rotateSide(graph, portSide);
        SavedPort savedPort = new SavedPort(orientationFlags, rotateSide);
        this.savedPorts.put(labelBox, savedPort);
        labelBox.setFlags(computeRotatedOrientation(graph, copyRotated(orientationFlags), rotateSide));
        // Placement uses the unrotated side passed in, together with the freshly rotated flags.
        placeLabel(labelBox, portSide);
    }

    /**
     * Builds new flags from the given ones and rewrites six properties. For each property, the
     * predicates are tested in order, a fixed byte is written for the first that holds, and the
     * last byte is the fallback.
     */
    private LabelFlags copyRotated(LabelFlags labelFlags) {
        boolean z = LayoutGraph.enabled;
        LabelFlags labelFlags2 = new LabelFlags(labelFlags);
        if (labelFlags.isAtTarget()) {
            labelFlags2.setAlongEdge((byte) 4);
            if (z) {
                labelFlags2.setAlongEdge((byte) 1);
            }
        } else if (labelFlags.isAtSource()) {
            labelFlags2.setAlongEdge((byte) 1);
            if (z) {
                labelFlags2.setAlongEdge((byte) 2);
            }
        } else {
            labelFlags2.setAlongEdge((byte) 2);
        }
        if (labelFlags.isOnEdge()) {
            labelFlags2.setSideOfEdge((byte) 8);
            if (z) {
                labelFlags2.setSideOfEdge((byte) 16);
            }
        } else if (labelFlags.isLeftOfEdge()) {
            labelFlags2.setSideOfEdge((byte) 16);
            if (z) {
                labelFlags2.setSideOfEdge((byte) 32);
            }
        } else {
            labelFlags2.setSideOfEdge((byte) 32);
        }
        if (labelFlags.isSideRelativeToEdgeFlow()) {
            labelFlags2.setSideReference((byte) 1);
            if (z) {
                labelFlags2.setSideReference((byte) 2);
            }
        } else if (labelFlags.isSideAbsoluteNorth()) {
            labelFlags2.setSideReference((byte) 2);
            if (z) {
                labelFlags2.setSideReference((byte) 4);
            }
        } else {
            labelFlags2.setSideReference((byte) 4);
        }
        if (labelFlags.isAngleRelativeToEdgeFlow()) {
            labelFlags2.setAngleReference((byte) 2);
            if (z) {
                labelFlags2.setAngleReference((byte) 1);
            }
        } else {
            labelFlags2.setAngleReference((byte) 1);
        }
        if (labelFlags.isAngleCoRotating()) {
            labelFlags2.setAngleRotation((byte) 1);
            if (z) {
                labelFlags2.setAngleRotation((byte) 2);
            }
        } else {
            labelFlags2.setAngleRotation((byte) 2);
        }
        if (labelFlags.isAngleOffsetZero()) {
            labelFlags2.setAngleOffset((byte) 1);
            if (z) {
                labelFlags2.setAngleOffset((byte) 2);
            }
        } else {
            labelFlags2.setAngleOffset((byte) 2);
        }
        return labelFlags2;
    }

    /**
     * The center is read and mapped before any flags change, and is set after placement. A label
     * without a saved entry still has its center moved.
     */
    public void restorePort(Graph graph, LabelBox labelBox) {
        Point2 rotatePoint = rotatePoint(graph, labelBox.getLabel().getCenter());
        SavedPort savedPort = (SavedPort) this.savedPorts.get(labelBox);
        if (savedPort != null) {
            // Places with the converted form of the original flags and the saved side, then puts
            // the very original flags object back and forgets the entry.
            labelBox.setFlags(copyRotated(savedPort.orientation));
            placeLabel(labelBox, savedPort.side);
            labelBox.setFlags(savedPort.orientation);
            this.savedPorts.remove(labelBox);
        }
        labelBox.getLabel().setCenter(rotatePoint);
    }

    /**
     * Derives the side from computeRotatedSide, forces side reference 1, and adjusts the angle. It
     * then fixes angle reference 2, rotation 1 and offset 1 on the result.
     */
    private LabelFlags computeRotatedOrientation(Graph graph, LabelFlags labelFlags, PortSide portSide) {
        LabelFlags labelFlags2 = new LabelFlags(labelFlags);
        labelFlags2.setSideOfEdge(computeRotatedSide(graph, labelFlags, portSide));
        labelFlags2.setSideReference((byte) 1);
        double computeRotatedAngle = computeRotatedAngle(graph, labelFlags, portSide);
        // The counter-rotating and half-turn tests read the copied flags before the setters below
        // overwrite those properties.
        if (labelFlags.isRightOfEdge()) {
            if (labelFlags2.isAngleCounterRotating()) {
                // Example: an angle of 0.5 becomes -0.5.
                computeRotatedAngle = -computeRotatedAngle;
            }
            // Example: an angle of 0.5 with a half-turn offset becomes 0.5 + pi, about 3.6416.
            if (labelFlags2.isAngleOffsetHalfTurn()) {
                computeRotatedAngle += 3.141592653589793d;
            }
        }
        labelFlags2.setAngle(computeRotatedAngle);
        labelFlags2.setAngleReference((byte) 2);
        labelFlags2.setAngleRotation((byte) 1);
        labelFlags2.setAngleOffset((byte) 1);
        return labelFlags2;
    }

    /**
     * North-absolute labels swap sides for east or south ports, and south-absolute labels for west
     * or north ports. Mirroring swaps once more, so both together cancel.
     */
    private byte computeRotatedSide(Graph graph, LabelFlags labelFlags, PortSide portSide) {
        byte y = labelFlags.getSideOfEdge();
        if (labelFlags.isSideAbsoluteNorth() && (portSide == PortSide.EAST || portSide == PortSide.SOUTH)) {
            y = flipSide(y);
        } else if (labelFlags.isSideAbsoluteSouth() && (portSide == PortSide.WEST || portSide == PortSide.NORTH)) {
            y = flipSide(y);
        }
        if (isFlipped(graph)) {
            y = flipSide(y);
        }
        return y;
    }

    /**
     * Angles relative to edge flow keep their value. Otherwise the port side adds a quarter-turn
     * multiple: NORTH 0, WEST pi/2, SOUTH pi, EAST 3pi/2, and any other side nothing.
     */
    private double computeRotatedAngle(Graph graph, LabelFlags labelFlags, PortSide portSide) {
        double d = labelFlags.getAngle();
        if (labelFlags.isAngleRelativeToEdgeFlow()) {
            d += 0.0d;
        } else if (portSide == PortSide.NORTH) {
            d += 0.0d;
        } else if (portSide == PortSide.WEST) {
            d += 1.5707963267948966d;
        } else if (portSide == PortSide.SOUTH) {
            d += 3.141592653589793d;
        } else if (portSide == PortSide.EAST) {
            d += 4.71238898038469d;
        }
        // Mirroring reflects the angle as pi - d. Example: WEST with 0.25 gives 0.25 + pi/2 ≈
        // 1.8208, then pi - 1.8208 ≈ 1.3208.
        if (isFlipped(graph)) {
            d = 3.141592653589793d - d;
        }
        return d;
    }

    /**
     * Maps a point by the stored orientation. Example: (3, 4) with orientation 1 and no mirror
     * becomes (4, -3).
     */
    private Point2 rotatePoint(Graph graph, Point2 point2) {
        byte readOrientation = readOrientation(graph);
        // The mirrored cases combine the reflection with the rotation. A mirrored orientation
        // outside 0 to 3 falls through to the plain switch and is returned unchanged.
        if (isFlipped(graph)) {
            switch (readOrientation) {
                case 0:
                    return new Point2(-point2.getX(), point2.getY());
                case 1:
                    return new Point2(point2.getY(), point2.getX());
                case 2:
                    return new Point2(point2.getX(), -point2.getY());
                case 3:
                    return new Point2(-point2.getY(), -point2.getX());
            }
        }
        switch (readOrientation) {
            case 1:
                return new Point2(point2.getY(), -point2.getX());
            case 2:
                return new Point2(-point2.getX(), -point2.getY());
            case 3:
                return new Point2(-point2.getY(), point2.getX());
            default:
                return point2;
        }
    }

    /**
     * Mirroring swaps EAST and WEST first, then the side is turned by the orientation. An
     * orientation outside 0 to 3 yields null.
     */
    private static PortSide rotateSide(Graph graph, PortSide portSide) {
        if (isFlipped(graph) && portSide.isEastOrWest()) {
            portSide = portSide.opposite();
        }
        switch (readOrientation(graph)) {
            case 0:
                return portSide;
            case 1:
                return portSide.rotateClockwise();
            case 2:
                return portSide.opposite();
            case 3:
                return portSide.rotateCounterClockwise();
            default:
                return null;
        }
    }

    /**
     * Same as rotateSide, but the orientation and mirror state come from the caller: b is the
     * orientation and i a bit mask tested by hasSideBit. Example: b = 1 and i = 8 turn EAST into
     * WEST, then rotate it clockwise.
     */
    public static PortSide rotateSideBy(PortSide portSide, byte b, int i) {
        if (hasSideBit(b, i) && portSide.isEastOrWest()) {
            portSide = portSide.opposite();
        }
        switch (b) {
            case 0:
                return portSide;
            case 1:
                return portSide.rotateClockwise();
            case 2:
                return portSide.opposite();
            case 3:
                return portSide.rotateCounterClockwise();
            default:
                return null;
        }
    }

    /**
     * Each orientation 0, 1, 2, 3 tests its own bit of i: 1, 8, 4 and 2 respectively. Any other
     * orientation reports false.
     */
    public static boolean hasSideBit(byte b, int i) {
        switch (b) {
            case 0:
                return (1 & i) != 0;
            case 1:
                return (8 & i) != 0;
            case 2:
                return (4 & i) != 0;
            case 3:
                return (2 & i) != 0;
            default:
                return false;
        }
    }

    /**
     * Swaps 16 and 32. Every other value, including 8, maps to 8.
     */
    private byte flipSide(byte b) {
        switch (b) {
            case 16:
                return (byte) 32;
            case 32:
                return (byte) 16;
            default:
                return (byte) 8;
        }
    }

    /**
     * Writes the offset from labelOffset as the label's up vector, then stores the label back on
     * the box.
     */
    public static void placeLabel(LabelBox labelBox, PortSide portSide) {
        Offset labelOffset = labelOffset(labelBox.getFlags(), portSide);
        Label label = labelBox.getLabel();
        label.setUpVector(labelOffset.getX(), labelOffset.getY());
        labelBox.setLabel(label);
    }

    /**
     * The base angle is 0 for absolute-angle flags, and otherwise NORTH 0, EAST pi/2, SOUTH pi,
     * WEST 3pi/2. A null or other side leaves it 0. The label's own angle is added to the base.
     */
    public static Offset labelOffset(LabelFlags labelFlags, PortSide portSide) {
        double d = 0.0d;
        if (labelFlags.hasAbsoluteAngle()) {
            d = 0.0d;
        } else if (PortSide.NORTH.equals(portSide)) {
            d = 0.0d;
        } else if (PortSide.EAST.equals(portSide)) {
            d = 1.5707963267948966d;
        } else if (PortSide.SOUTH.equals(portSide)) {
            d = 3.141592653589793d;
        } else if (PortSide.WEST.equals(portSide)) {
            d = 4.71238898038469d;
        }
        double d2 = labelFlags.getAngle();
        // Only right-of-edge labels are adjusted: the angle is negated when counter-rotating, and
        // pi is subtracted for a half-turn offset.
        if (labelFlags.isRightOfEdge()) {
            if (labelFlags.isAngleCounterRotating()) {
                d2 = -d2;
            }
            if (labelFlags.isAngleOffsetHalfTurn()) {
                d2 -= 3.141592653589793d;
            }
        }
        return polarOffset(d + d2);
    }

    /**
     * Unit vector for an angle measured clockwise from straight up: 0 gives (0, -1), and pi/2
     * gives (1, about 0).
     */
    public static Offset polarOffset(double d) {
        return new Offset(Math.sin(d), -Math.cos(d));
    }

    /**
     * What restorePort needs for one label: the flags it had before rotatePort and the rotated
     * port side.
     */
    private static class SavedPort {
        private final LabelFlags orientation;
        private final PortSide side;

        private SavedPort(LabelFlags labelFlags, PortSide portSide) {
            this.orientation = labelFlags;
            this.side = portSide;
        }
    }
}
