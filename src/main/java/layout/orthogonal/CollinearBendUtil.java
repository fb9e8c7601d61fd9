package layout.orthogonal;

import java.util.ArrayList;
import java.util.Collection;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Graph;
import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;

/**
 * Internal helper class for reading and adjusting the port constraints at the
 * source and target end of an edge.
 */
final class CollinearBendUtil {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CollinearBendUtil() {
    }
    
    /**
     * Gets the collection that is stored for the given edge in the source or
     * target port constraint map of the given graph.
     * @param displayGraph the graph whose port constraint map is used.
     * @param edge the edge whose collection is looked up
     * @param forSourceNode specifies whether the source or the target map is used.
     * @return the stored collection, or <code>null</code> if there is no map or no entry.
     */
    public static Collection getBendList(Graph displayGraph, Edge edge, boolean forSourceNode) {
        // The returned collection is the one stored in the map, so changing it changes the edge's
        // constraints. Use copyBendList for a detached list.
        DataMap pcMap = displayGraph.getDataMap(forSourceNode ? PortConstraint2.SOURCE_KEY : PortConstraint2.TARGET_KEY);
        return pcMap != null ? (Collection) pcMap.get(edge) : null;
    }

    /**
     * Gets a copy of the collection that is stored for the given edge in the
     * source or target port constraint map of the given graph.
     * @param displayGraph the graph whose port constraint map is used.
     * @param edge the edge whose collection is looked up
     * @param forSourceNode specifies whether the source or the target map is used.
     * @return a copy of the stored collection, or <code>null</code> if there is no map or no entry.
     */
    public static Collection copyBendList(Graph displayGraph, Edge edge, boolean forSourceNode) {
        DataMap pcMap = displayGraph.getDataMap(forSourceNode ? PortConstraint2.SOURCE_KEY : PortConstraint2.TARGET_KEY);
        if (pcMap != null) {
            Collection bendInfo = (Collection) pcMap.get(edge);
            if (bendInfo != null) {
                // The new ArrayList holds the same constraint objects. Adding or removing elements
                // leaves the map entry untouched, but the elements themselves are shared.
                return new ArrayList(bendInfo);
            }
            return bendInfo;
        }
        return null;
    }

    /**
     * Makes the sides allowed by the source and the target port constraint of
     * a self-loop disjoint, if they have a side in common.
     * <ul>
     * <li>The common sides are removed from the constraint that allows more
     * sides.
     * </li>
     * <li>If that constraint is left without a side, a side next to one of the
     * other constraint's sides is moved over to it.
     * </li>
     * </ul>
     * Afterwards both collections contain only the resulting constraint.
     * @param graph the graph
     * @param bendedEdge the edge currently processed
     * @param atSource the port constraints at the source end of <code>bendedEdge</code>
     * @param atTarget the port constraints at the target end of <code>bendedEdge</code>
     */
    public static void hideCollinearBends(LayoutGraph graph, Edge bendedEdge, Collection atSource, Collection atTarget) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;

        // Only self-loops are adjusted. For any other edge both collections are left exactly as
        // given.
        if (!bendedEdge.isSelfLoop()) {
            return;
        }
        // A null collection is replaced by a local list, so the adjusted constraint for that end
        // never reaches the caller. Pass a collection to receive it.
        if (atSource == null) {
            atSource = new ArrayList(1);
        }
        PortConstraint2 constraintSource;
        if (atSource.isEmpty()) {
            constraintSource = PortConstraint2.forSide(255);
            
            if (anyAborted) {
                constraintSource = (PortConstraint2) atSource.iterator().next();
            }
        } else {
            // Only the first constraint of a non-empty collection is taken into account.
            constraintSource = (PortConstraint2) atSource.iterator().next();
        }

        if (atTarget == null) {
            atTarget = new ArrayList(1);
        }
        PortConstraint2 constraintTarget;
        if (atTarget.isEmpty()) {
            constraintTarget = PortConstraint2.forSide(255);

            if (anyAborted) {
                constraintTarget = (PortConstraint2) atTarget.iterator().next();
            }
        } else {
            constraintTarget = (PortConstraint2) atTarget.iterator().next();
        }
        // Without a common side both constraints are kept as they are. Both collections are still
        // reduced to that single constraint below.
        if (canMerge(constraintSource, constraintTarget)) {
            boolean[] sourcePorts = decodeSides(constraintSource.getSide());
            boolean[] targetPorts = decodeSides(constraintTarget.getSide());
            // On equal counts the target is the one that gives up the common sides. Example:
            // source and target both 1|4, decoded [T,T,F,F], leave the target empty.
            if (countSides(sourcePorts) > countSides(targetPorts)) {
                for (int i = 0; i < targetPorts.length; ++i) {
                    if (sourcePorts[i] && targetPorts[i]) {
                        sourcePorts[i] = false;
                    }
                }
                if (countSides(sourcePorts) == 0) {
                    // the source takes the side preceding the first target side
                    for (int i = 0; i < targetPorts.length; ++i) {
                        boolean bl1 = targetPorts[i];
                        if (anyAborted) {
                            return;
                        }
                        if (!bl1) {
                            continue;
                        }
                        // The four array positions form a cycle, so index 0 wraps to 3.
                        int n = (i + targetPorts.length - 1) % targetPorts.length;
                        sourcePorts[n] = true;
                        targetPorts[n] = false;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < sourcePorts.length; ++i) {
                    if (sourcePorts[i] && targetPorts[i]) {
                        targetPorts[i] = false;
                    }
                }
                if (countSides(targetPorts) == 0) {
                    // the target takes the side following the first source side
                    for (int i = 0; i < sourcePorts.length; ++i) {
                        boolean bl1 = sourcePorts[i];
                        if (anyAborted) {
                            return;
                        }
                        if (!bl1) {
                            continue;
                        }
                        // Continuing the example, the first source side is index 0, so the target
                        // gets index 1 (bit 4) and the source keeps only index 0 (bit 1).
                        int n = (i + 1) % sourcePorts.length;
                        targetPorts[n] = true;
                        sourcePorts[n] = false;
                        break;
                    }
                }
            }

            // withSides keeps the position and strength of the original constraint; only the sides
            // change.
            constraintSource = withSides(constraintSource, encodeSides(sourcePorts));
            constraintTarget = withSides(constraintTarget, encodeSides(targetPorts));
        }

        // Each collection ends with exactly one constraint, and any further entries are dropped.
        atSource.clear();
        atSource.add(constraintSource);
        atTarget.clear();
        atTarget.add(constraintTarget);
    }
    
    /**
     * Array positions map to bits 0->1, 1->4, 2->2, 3->8. This order, not the bit order, decides
     * which sides count as adjacent when a side is moved over. decodeSides uses the same mapping,
     * so a round trip keeps only bits 1, 2, 4 and 8.
     */
    private static int encodeSides(boolean[] sideFlags) {
        int result = 0;
        if (sideFlags[0]) {
            result |= 1;
        }
        if (sideFlags[1]) {
            result |= 4;
        }
        if (sideFlags[2]) {
            result |= 2;
        }
        if (sideFlags[3]) {
            result |= 8;
        }
        return result;
    }

    private static boolean[] decodeSides(int sideFlags) {
        boolean[] result = new boolean[4];
        if ((sideFlags & 1) != 0) {
            result[0] = true;
        }
        if ((sideFlags & 4) != 0) {
            result[1] = true;
        }
        if ((sideFlags & 2) != 0) {
            result[2] = true;
        }
        if ((sideFlags & 8) != 0) {
            result[3] = true;
        }
        return result;
    }

    /**
     * Returns the number of true entries, from 0 to 4.
     */
    private static int countSides(boolean[] sides) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;
        int num = 0;
        for (int i = 0; i < sides.length; ++i) {
            boolean bl = sides[i];
            if (anyAborted) {
                return bl ? 1 : 0;
            }
            if (!bl) {
                continue;
            }
            ++num;
        }
        return num;
    }
    
    /**
     * The side values tested here are the same four bits that encodeSides produces.
     */
    private static boolean canMerge(PortConstraint2 constraint1, PortConstraint2 constraint2) {
        // both constraints allow at least one common side
        return (constraint1.isAtSide(1)
                && constraint2.isAtSide(1)) ||
                (constraint1.isAtSide(2)
                && constraint2.isAtSide(2)) ||
                (constraint1.isAtSide(4)
                && constraint2.isAtSide(4)) ||
                (constraint1.isAtSide(8)
                && constraint2.isAtSide(8));
    }
    
    private static PortConstraint2 withSides(PortConstraint2 pc, int side) {
        if (pc.hasPosition()) {
            return PortConstraint2.create(pc.getX(), pc.getY(), side, pc.isStrong());
        } else {
            return PortConstraint2.create(side, pc.isStrong());
        }
    }


    /**
     * Adds the port constraint of the given edge end, if there is one, to the
     * given collection. A fixed constraint is placed at the current end point.
     * @return the collection, newly created if <code>null</code> was given and a constraint was added.
     */
    public static Collection addBend(LayoutGraph displayGraph, Edge edge, Collection portInfoList, boolean sourceNode) {
        ArrowEnd arrow;
        if (sourceNode) {
            arrow = ArrowEnd.forSource(displayGraph, edge);
            displayGraph.getEdgeLayout(edge).getSourcePoint();
            if (OrthogonalEdgeRouter.aborted) {
                arrow = ArrowEnd.forTarget(displayGraph, edge);
                displayGraph.getEdgeLayout(edge).getTargetPoint();
            }
        } else {
            arrow = ArrowEnd.forTarget(displayGraph, edge);
            displayGraph.getEdgeLayout(edge).getTargetPoint();
        }
        // Without an arrow end the list is returned unchanged, possibly null.
        if (arrow != null) {
            PortConstraint2 pc = PortConstraint2.create(arrow);
            // A fixed arrow end is pinned to the current source or target point of the edge
            // layout. Only the side of the arrow constraint is kept.
            if (arrow.isFixed()) {
                Point2 p = sourceNode ? displayGraph.getEdgeLayout(edge).getSourcePoint() : displayGraph.getEdgeLayout(edge).getTargetPoint();
                pc = PortConstraint2.create(p.x, p.y, pc.getSide());
            }

            // The list is created lazily, so callers must continue with the returned reference.
            if (portInfoList == null) {
                portInfoList = new ArrayList(1);
            }
            portInfoList.add(pc);
        }
        return portInfoList;
    }

}
