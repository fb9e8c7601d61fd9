/*
 * Routes each self-loop of the graph orthogonally around its node once the core layout has placed
 * the nodes. The constructor collects the loops, and removeSelfLoops and reinsertSelfLoops hide
 * them while the core layout runs. Next, assignLanes puts each loop's free ends on the lanes of
 * one SelfLoopLanes.NodeLanes record per source node, and reserveLanes counts how many loops each
 * lane and track must hold. Last, routeSelfLoops lays the lanes out on the node's final box and
 * writes the end points and bends. The calls must come in that order, because a record counts
 * reservations before its layOut and hands out distances only after it; each step derives a loop's
 * sides and turn anew from the port constraint maps.
 */
package y.c.h;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.cursor.ArraySorter2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.PortConstraintKeys;

/**
 * Routes the self-loops found at construction around node sides, using lanes on each
 * node's sides.
 */
class SelfLoopRouter {

	private LayoutGraph graph;
	private y.graph.EdgeList selfLoops;
	/**
	 * Maps each node to its lanes record, filled lazily by getLanes, so hasLanes is true for the
	 * source nodes that assignLanes visited and for any node passed to getLanes.
	 */
	private Map lanesByNode;
	private SelfLoopLanes lanes;
	private double spacing = 20.0;
	/**
	 * Orders each node's loops; routeSelfLoops hands out places and distances as it walks that
	 * list, so earlier loops take the earlier places and inner distances.
	 */
	private Comparator turnOrder = new TurnComparator();
	/**
	 * stepX and stepY give the x and y step per side index 0..3; e.g. side 1 with offset 10 moves x
	 * by +10, side 0 moves y by -10.
	 */
	private static final double stepX[] = { 0.0, 1.0, 0.0, -1.0 };
	private static final double stepY[] = { -1.0, 0.0, 1.0, 0.0 };

	/**
	 * Only the loops present now are handled; the list keeps them in the graph's edge order and is
	 * never refreshed.
	 */
	public SelfLoopRouter(LayoutGraph aGraph, SelfLoopLanes lanes) {
		this.lanes = lanes;
		graph = aGraph;
		selfLoops = new y.graph.EdgeList();
		lanesByNode = new HashMap();
		y.graph.EdgeCursor edgeCursor = graph.edges();
		while(edgeCursor.ok()) {
			if( edgeCursor.edge().isSelfLoop() ) {
				selfLoops.addLast(edgeCursor.edge());
			}
			edgeCursor.next();
		}
	}

	public void setSpacing(double aSpacing) {
		spacing = aSpacing;
	}

	public boolean hasSelfLoops() {
		return selfLoops.size() > 0;
	}

	/**
	 * The edges stay in selfLoops so that reinsertSelfLoops can put them back; the core layout
	 * never sees them.
	 */
	public void removeSelfLoops() {
		y.graph.ListCell cell = selfLoops.firstCell();
		while(cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			graph.removeEdge(edge);
			cell = cell.succ();
		}
	}

	public void reinsertSelfLoops() {
		y.graph.ListCell cell = selfLoops.firstCell();
		while(cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			graph.reInsertEdge(edge);
			// Resets the path before routeSelfLoops adds its points to it.
			graph.getLayoutPath(edge).reset();
			cell = cell.succ();
		}
	}

	/**
	 * Drops all references; methods that read these fields fail after this.
	 */
	public void dispose() {
		graph = null;
		selfLoops = null;
		lanesByNode = null;
		lanes = null;
	}

	/**
	 * Creates the per-node record on first request, so hasLanes turns true after any call to this.
	 */
	public SelfLoopLanes.NodeLanes getLanes(y.graph.Node node) {
		SelfLoopLanes.NodeLanes nodeLanes = (SelfLoopLanes.NodeLanes) lanesByNode.get(node);
		if (nodeLanes == null) {
			// The box is the node layout at creation time; routeSelfLoops sets the node's current
			// box again before layOut.
			nodeLanes = new SelfLoopLanes.NodeLanes(graph.getNodeLayout(node));
			lanesByNode.put(node, nodeLanes);
		}
		return nodeLanes;
	}

	public boolean hasLanes(y.graph.Node node) {
		return lanesByNode.containsKey(node);
	}

	public void assignLanes() {
		y.graph.ListCell cell = selfLoops.firstCell();
		while (cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			// Loops are grouped under their source node, which for a self-loop is also the target.
			SelfLoopLanes.NodeLanes nodeLanes = getLanes(edge.source());
			nodeLanes.loops.add(edge);

			// Detect port side configuration for this edge
			ArrowEnd sideSource = getSourceSide(edge);
			ArrowEnd sideTarget = getTargetSide(edge);
			boolean noneSource = !sideSource.isStrong();
			boolean noneTarget = !sideTarget.isStrong();
			// Sides that match none of the four fall back to south for the source and north for
			// the target. Example: the defaults, source north (0) and target west (3), give orient
			// (4 + 3 - 0) & 3 = 3, a quarter turn counterclockwise; east to west gives (4 + 3 - 1)
			// & 3 = 2, opposite sides.
			int portSource = SelfLoopLanes.sideIndex(sideSource.getSide(), 2);
			int portTarget = SelfLoopLanes.sideIndex(sideTarget.getSide(), 0);
			// Turn from the source side to the target side, in quarter turns
			int orient = 4 + portTarget - portSource & 3;
			// Only ends that are not strong are registered on lanes; the other ends keep their
			// point and are aligned in routeSelfLoops().
			if (noneSource || noneTarget) {
				// Lane choice per turn: 0 uses the same-side lane of each end's side; 1 and 2 put
				// the source end on its side's after lane and the target end on its side's before
				// lane; 3 the other way round, so each end sits next to the corner the loop
				// passes.
				if (noneSource) {
					switch (orient) {
						case 0:
							nodeLanes.sameSideLane(portSource).ends.add(edge);
							break;

						case 1:
						case 2:
							nodeLanes.afterLane(portSource).ends.add(edge);
							break;

						case 3:
							nodeLanes.beforeLane(portSource).ends.add(edge);
							break;

						default:
							break;
					}
				}
				if (noneTarget) {
					switch (orient) {
						case 0:
							nodeLanes.sameSideLane(portTarget).ends.add(edge);
							break;

						case 1:
						case 2:
							nodeLanes.beforeLane(portTarget).ends.add(edge);
							break;

						case 3:
							nodeLanes.afterLane(portTarget).ends.add(edge);
							break;

						default:
							break;
					}
				}
			}
			// Re-sorted after every addition, so the record's loops are in turn order by the time
			// this walk ends.
			nodeLanes.loops.sort(turnOrder);
			cell = cell.succ();
		}
	}

	/**
	 * Reserves lane space in the same per-orientation lane choice that assignLanes used; turn 2 also
	 * reserves a track on the next side clockwise, (portSource + 1) & 3.
	 */
	public void reserveLanes(y.graph.Node node) {
		SelfLoopLanes.NodeLanes nodeLanes = getLanes(node);
		y.graph.ListCell cell = nodeLanes.loops.firstCell();
		while (cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			ArrowEnd sideSource = getSourceSide(edge);
			ArrowEnd sideTarget = getTargetSide(edge);
			int portSource = SelfLoopLanes.sideIndex(sideSource.getSide(), 2);
			int portTarget = SelfLoopLanes.sideIndex(sideTarget.getSide(), 0);
			int orient = 4 + portTarget - portSource & 3;
			// Before layOut, nextDistance and track only count; layOut uses the lane counts to
			// start each side's tracks outside the loops. Unlike assignLanes, every loop reserves
			// here, strong ends included.
			switch (orient) {
				case 0:
					nodeLanes.sameSideLane(portSource).nextDistance();
					break;

				case 1:
					nodeLanes.afterLane(portSource).nextDistance();
					nodeLanes.beforeLane(portTarget).nextDistance();
					break;

				case 2:
					nodeLanes.afterLane(portSource).nextDistance();
					nodeLanes.track(portSource + 1 & 3);
					nodeLanes.beforeLane(portTarget).nextDistance();
					break;

				case 3:
					nodeLanes.beforeLane(portSource).nextDistance();
					nodeLanes.afterLane(portTarget).nextDistance();
					break;

				default:
					break;
			}
			cell = cell.succ();
		}
	}

	public void routeSelfLoops() {
		// Must run after reserveLanes; layOut is what switches each record from counting to
		// handing out distances.
		y.graph.NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			y.graph.Node node = nc.node();
			if (hasLanes(node)) {
				SelfLoopLanes.NodeLanes nodeLanes = getLanes(node);
				nodeLanes.setBox(graph.getNodeLayout(node));
				nodeLanes.layOut();
				y.graph.Config bends = new y.graph.Config();
				y.graph.ListCell cell = nodeLanes.loops.firstCell();
				while (cell != null) {
					y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
					bends.clear();
					ArrowEnd sideSource = getSourceSide(edge);
					ArrowEnd sideTarget = getTargetSide(edge);
					int portSource = SelfLoopLanes.sideIndex(sideSource.getSide(), 2);
					int portTarget = SelfLoopLanes.sideIndex(sideTarget.getSide(), 0);
					app.geometry.Point2 srcPoint = null;
					app.geometry.Point2 tgtPoint = null;
					app.geometry.Point2 srcCorn = null;
					app.geometry.Point2 tgtCorn = null;
					final int orient = 4 + portTarget - portSource & 3;
					// A free end takes the next position on its lane; a fixed end keeps its point
					// and only one coordinate is moved to the lane's sideX or sideY value.
					if (!sideSource.isStrong()) {
						// Example: a north side 60 wide with one end on its before lane and one on
						// its after lane has count 2 and step 60 / 3 = 20; the before end is
						// placed 20 from the side's first corner and the after end at step * count
						// = 40, the after lane counting back toward its corner.
						switch (orient) {
							case 0:
								SelfLoopLanes.Lane lane = nodeLanes.sameSideLane(portSource);
								double position = lane.nextPlace();
								srcPoint = lane.pointAt(position, 0.0);
								break;

							case 3:
								SelfLoopLanes.Lane lane2 = nodeLanes.beforeLane(portSource);
								position = lane2.nextPlace();
								srcPoint = lane2.pointAt(position, 0.0);
								break;

							case 1:
							case 2:
								SelfLoopLanes.Lane lane3 = nodeLanes.afterLane(portSource);
								double position2 = lane3.nextPlace();
								srcPoint = lane3.pointAt(position2, 0.0);
								break;
						}
						graph.setSourcePoint(edge, srcPoint);
					}else {
						srcPoint = graph.getSourcePoint(edge);
						// A strong end's point is only moved onto the side's line: x for east and
						// west, y for north and south; the other coordinate keeps the constrained
						// position.
						if ((portSource & 1) == 1) {
							double laneX = nodeLanes.sameSideLane(portSource).sideX;
							srcPoint = new app.geometry.Point2(laneX, srcPoint.y);
						}else {
							double laneY = nodeLanes.sameSideLane(portSource).sideY;
							srcPoint = new app.geometry.Point2(srcPoint.x, laneY);
						}
					}
					if (!sideTarget.isStrong()) {
						switch (orient) {
							case 0:
								SelfLoopLanes.Lane lane4 = nodeLanes.sameSideLane(portTarget);
								double position3 = lane4.nextPlace();
								tgtPoint = lane4.pointAt(position3, 0.0);
								break;

							case 1:
							case 2:
								SelfLoopLanes.Lane lane5 = nodeLanes.beforeLane(portTarget);
								double position4 = lane5.nextPlace();
								tgtPoint = lane5.pointAt(position4, 0.0);
								break;

							case 3:
								SelfLoopLanes.Lane lane6 = nodeLanes.afterLane(portTarget);
								double position5 = lane6.nextPlace();
								tgtPoint = lane6.pointAt(position5, 0.0);
								break;
						}
						graph.setTargetPoint(edge, tgtPoint);
					}else {
						tgtPoint = graph.getTargetPoint(edge);
						if ((portTarget & 1) == 1) {
							double laneX = nodeLanes.sameSideLane(portTarget).sideX;
							tgtPoint = new app.geometry.Point2(laneX, tgtPoint.y);
						}else {								
							double laneY = nodeLanes.sameSideLane(portTarget).sideY;
							tgtPoint = new app.geometry.Point2(tgtPoint.x, laneY);
						}
					}
					// Each end first steps straight out from its side by its lane distance to a
					// corner point; the cases below then join the two corners.
					switch (orient) {
						case 0:
							SelfLoopLanes.Lane lane7 = nodeLanes.sameSideLane(portSource);
							double offset = lane7.nextDistance();
							// Resetting to the offset just taken makes every same-side loop of
							// this lane run at the first distance, SPACING, instead of nesting;
							// both corners then lie on one line parallel to the side, so no bend
							// is needed.
							lane7.setNextDistance(offset);
							srcCorn = new app.geometry.Point2(srcPoint.x + stepX[portSource] * offset, srcPoint.y + stepY[portSource] * offset);
							tgtCorn = new app.geometry.Point2(tgtPoint.x + stepX[portTarget] * offset, tgtPoint.y + stepY[portTarget] * offset);
							break;

						case 3:
							double so = nodeLanes.beforeLane(portSource).nextDistance();
							srcCorn = new app.geometry.Point2(srcPoint.x + stepX[portSource] * so, srcPoint.y + stepY[portSource] * so);
							double to = nodeLanes.afterLane(portTarget).nextDistance();
							tgtCorn = new app.geometry.Point2(tgtPoint.x + stepX[portTarget] * to, tgtPoint.y + stepY[portTarget] * to);
							// One bend joins the corners: from a north or south source the path
							// runs parallel to that side to the target corner's x, otherwise to
							// its y. For the defaults, the source corner (px, top - 10) and the
							// target corner (left - 10, py) give the bend (left - 10, top - 10).
							if ((portSource & 1) == 0) {
								bends.add(new app.geometry.Point2(tgtCorn.x, srcCorn.y));
							}else {
								bends.add(new app.geometry.Point2(srcCorn.x, tgtCorn.y));
							}
							break;

						case 1:
							double od = nodeLanes.afterLane(portSource).nextDistance();
							srcCorn = new app.geometry.Point2(srcPoint.x + stepX[portSource] * od, srcPoint.y + stepY[portSource] * od);
							od = nodeLanes.beforeLane(portTarget).nextDistance();
							tgtCorn = new app.geometry.Point2(tgtPoint.x + stepX[portTarget] * od, tgtPoint.y + stepY[portTarget] * od);
							if ((portSource & 1) == 0) {
								bends.add(new app.geometry.Point2(tgtCorn.x, srcCorn.y));
							}else {
								bends.add(new app.geometry.Point2(srcCorn.x, tgtCorn.y));
							}
							break;

						case 2:
							// The side passed between source and target, clockwise; for example,
							// east (1) to west (3) runs along south (2).
							int side = portSource + 1 & 3;
							double offsetS = nodeLanes.afterLane(portSource).nextDistance();
							app.geometry.Point2 tmpPoint2 = new app.geometry.Point2(srcPoint.x + stepX[portSource] * offsetS, srcPoint.y + stepY[portSource] * offsetS);
							srcCorn = tmpPoint2;
							double offsetT = nodeLanes.beforeLane(portTarget).nextDistance();
							tmpPoint2 = new app.geometry.Point2(tgtPoint.x + stepX[portTarget] * offsetT, tgtPoint.y + stepY[portTarget] * offsetT);
							tgtCorn = tmpPoint2;
							SelfLoopLanes.Lane l = nodeLanes.beforeLane(side);
							// Tracks start at SPACING times one more than the deepest lane of that
							// side, outside every loop of its lanes, and each further turn-2 loop
							// on the side takes the next track outward.
							double vtrack = nodeLanes.track(side);
							// On a north or south track both bends share the track's y; on an east
							// or west track they share its x.
							if ((side & 1) == 0) {
								double trackY = l.yAt(0.0, vtrack);
								app.geometry.Point2 tmpPoint = new app.geometry.Point2(srcCorn.x, trackY);
								bends.add(tmpPoint);
								tmpPoint = new app.geometry.Point2(tgtCorn.x, trackY);
								bends.add(tmpPoint);
							}else {
								double trackX = l.xAt(0.0, vtrack);
								app.geometry.Point2 tmpPoint = new app.geometry.Point2(trackX, srcCorn.y);
								bends.add(tmpPoint);
								tmpPoint = new app.geometry.Point2(trackX, tgtCorn.y);
								bends.add(tmpPoint);
							}
							break;
					}

					// Corner points go to both ends of the bend list
					bends.addFirst(srcCorn);
					// Path order: source corner, any bends, target corner.
					bends.addLast(tgtCorn);


					// Each point is passed in order to setPosition on the edge's path.
					LayoutPath bis = graph.getLayoutPath(edge);
					y.graph.ListCell cell2 = bends.firstCell();
					while (cell2 != null) {
						app.geometry.Point2 pt = (app.geometry.Point2) cell2.getInfo();
						bis.setPosition(pt.x, pt.y);
						cell2 = cell2.succ();
					}
					cell = cell.succ();
				}
			}
			nc.next();
		}
	}

	/**
	 * Reads the source side from the source port constraint; if missing or at any side, it is
	 * taken from the target port constraint: west gives 8, north 1, east 4, south 2. Without a
	 * usable target constraint it is 1. If none of the four tests match, the
	 * earlier value is returned unchanged.
	 */
	ArrowEnd getSourceSide(y.graph.Edge edge) {
		y.graph.DataMap sideMap = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		ArrowEnd sideSource = null;
		if (sideMap != null) {
			sideSource = (ArrowEnd) sideMap.get(edge);
		}
		// A source constraint that names no side takes the side that the target constraint names,
		// so both ends start on one side and the loop turns 0.
		if (sideSource == null || sideSource.isAtAnySide()) {
			sideMap = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
			if (sideMap == null) {
				sideSource = ArrowEnd.create(ArrowEnd.NORTH);
			}else {
				ArrowEnd sideOpposite = (ArrowEnd) sideMap.get(edge);
				if (sideOpposite == null || sideOpposite.isAtAnySide()) {
					sideSource = ArrowEnd.create(ArrowEnd.NORTH);
				}else {
					if (sideOpposite.isWest()) {
						sideSource = ArrowEnd.create(ArrowEnd.WEST);
					}else {
						if (sideOpposite.isNorth()) {
							sideSource = ArrowEnd.create(ArrowEnd.NORTH);
						}else {
							if (sideOpposite.isEast()) {
								sideSource = ArrowEnd.create(ArrowEnd.EAST);
							}else {
								if (sideOpposite.isSouth()) {
									sideSource = ArrowEnd.create(ArrowEnd.SOUTH);
								}
							}
						}
					}
				}
			}
		}
		return sideSource;
	}

	/**
	 * Mirror of getSourceSide(edge) with the maps swapped; the default is 8, and west also gives 8.
	 */
	ArrowEnd getTargetSide(y.graph.Edge edge) {
		y.graph.DataMap sideMap = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		ArrowEnd sideTarget = null;
		if (sideMap != null) {
			sideTarget = (ArrowEnd) sideMap.get(edge);
		}
		if (sideTarget == null || sideTarget.isAtAnySide()) {
			sideMap = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
			if (sideMap == null) {
				sideTarget = ArrowEnd.create(ArrowEnd.WEST);
			}else {
				ArrowEnd sideOpposite = (ArrowEnd) sideMap.get(edge);
				if (sideOpposite == null || sideOpposite.isAtAnySide()) {
					sideTarget = ArrowEnd.create(ArrowEnd.WEST);
				}else {
					if (sideOpposite.isWest()) {
						sideTarget = ArrowEnd.create(ArrowEnd.WEST);
					}else {
						if (sideOpposite.isNorth()) {
							sideTarget = ArrowEnd.create(ArrowEnd.NORTH);
						}else {
							if (sideOpposite.isEast()) {
								sideTarget = ArrowEnd.create(ArrowEnd.EAST);
							}else {
								if (sideOpposite.isSouth()) {
									sideTarget = ArrowEnd.create(ArrowEnd.SOUTH);
								}
							}
						}
					}
				}
			}
		}
		return sideTarget;
	}

	private double margin;

	public void setMargin(double aMargin) {
		margin = aMargin;
	}

	final class TurnComparator implements Comparator {

		/**
		 * Rank per turn: only opposite-side loops (turn 2) rank 1, so they sort after all others.
		 */
		int turnRank[] = { 0, 0, 1, 0 };

		public int compare(Object o0, Object o1) {
			ArrowEnd sideSource0 = SelfLoopRouter.this.getSourceSide((y.graph.Edge) o0);
			ArrowEnd sideSource1 = SelfLoopRouter.this.getSourceSide((y.graph.Edge) o1);
			ArrowEnd sideTarget0 = SelfLoopRouter.this.getTargetSide((y.graph.Edge) o0);
			ArrowEnd sideTarget1 = SelfLoopRouter.this.getTargetSide((y.graph.Edge) o1);
			int portSource0 = SelfLoopLanes.sideIndex(sideSource0.getSide(), 2);
			int portSource1 = SelfLoopLanes.sideIndex(sideSource1.getSide(), 2);
			int portTarget0 = SelfLoopLanes.sideIndex(sideTarget0.getSide(), 0);
			int portTarget1 = SelfLoopLanes.sideIndex(sideTarget1.getSide(), 0);
			int orient0 = 4 + portTarget0 - portSource0 & 3;
			int orient1 = 4 + portTarget1 - portSource1 & 3;
			// Two opposite-side loops are compared by the lower of their two side indices, with
			// the arguments swapped relative to the other comparisons.
			if (orient0 == 2 && orient1 == 2) {
				int mi0 = Math.min(portSource0, portTarget0);
				int mi1 = Math.min(portSource1, portTarget1);
				return ArraySorter2.compare(mi1, mi0);
			}
			int o0o = turnRank[orient0];
			int o1o = turnRank[orient1];
			// Loops of equal rank are ordered by their source side index.
			if (o0o == o1o) {
				return ArraySorter2.compare(portSource0, portSource1);
			}else {
				return ArraySorter2.compare(o0o, o1o);
			}
		}

		TurnComparator() {
		}
	}

}
