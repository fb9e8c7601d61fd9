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
 * Routes the edges for which k() was true at construction around node sides, using lanes on each
 * node's sides.
 */
class ak {

	private LayoutGraph if_;
	private y.graph.EdgeList case_;
	private Map do_;
	private r a;
	private double for_ = 20.0;
	private Comparator int_ = new a();
	/**
	 * try_ and byte_ give the x and y step per side index 0..3; e.g. side 1 with offset 10 moves x
	 * by +10, side 0 moves y by -10.
	 */
	private static final double try_[] = { 0.0, 1.0, 0.0, -1.0 };
	private static final double byte_[] = { -1.0, 0.0, 1.0, 0.0 };

	public ak(LayoutGraph aGraph, r strategy) {
		a = strategy;
		if_ = aGraph;
		case_ = new y.graph.EdgeList();
		do_ = new HashMap();
		// The edge set is fixed here; edges added to the graph later are not handled.
		y.graph.EdgeCursor edgeCursor = if_.edges();
		while(edgeCursor.ok()) {
			if( edgeCursor.edge().isSelfLoop() ) {
				case_.addLast(edgeCursor.edge());
			}
			edgeCursor.next();
		}
	}

	public void a(double aSpacing) {
		for_ = aSpacing;
	}

	public boolean new_() {
		return case_.size() > 0;
	}

	public void if_() {
		y.graph.ListCell cell = case_.firstCell();
		while(cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			if_.removeEdge(edge);
			cell = cell.succ();
		}
	}

	public void do_() {
		y.graph.ListCell cell = case_.firstCell();
		while(cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			if_.reInsertEdge(edge);
			if_.getLayoutPath(edge).reset();
			cell = cell.succ();
		}
	}

	/**
	 * Drops all references; the object cannot be used after this.
	 */
	public void for_() {
		if_ = null;
		case_ = null;
		do_ = null;
		a = null;
	}

	/**
	 * Creates the per-node record on first request, so do__2 turns true after any call to this.
	 */
	public r.e if__2(y.graph.Node node) {
		r.e port = (r.e) do_.get(node);
		if (port == null) {
			port = new r.e(if_.getNodeLayout(node));
			do_.put(node, port);
		}
		return port;
	}

	public boolean do__2(y.graph.Node node) {
		return do_.containsKey(node);
	}

	public void int_() {
		y.graph.ListCell cell = case_.firstCell();
		while (cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			r.e pif = if__2(edge.source());
			pif.if_.add(edge);

			// Detect port side configuration for this edge
			ArrowEnd sideSource = a(edge);
			ArrowEnd sideTarget = if__3(edge);
			boolean noneSource = !sideSource.isStrong();
			boolean noneTarget = !sideTarget.isStrong();
			int portSource = r.a(sideSource.getSide(), 2);
			int portTarget = r.a(sideTarget.getSide(), 0);
			// Turn from the source side to the target side, in quarter turns
			int orient = 4 + portTarget - portSource & 3;
			// Only ends where fc() is false are registered on lanes; the other ends keep their
			// point and are aligned in a().
			if (noneSource || noneTarget) {
				if (noneSource) {
					switch (orient) {
						case 0:
							pif.if_(portSource).a.add(edge);
							break;

						case 1:
						case 2:
							pif.do_(portSource).a.add(edge);
							break;

						case 3:
							pif.for_(portSource).a.add(edge);
							break;

						default:
							break;
					}
				}
				if (noneTarget) {
					switch (orient) {
						case 0:
							pif.if_(portTarget).a.add(edge);
							break;

						case 1:
						case 2:
							pif.for_(portTarget).a.add(edge);
							break;

						case 3:
							pif.do_(portTarget).a.add(edge);
							break;

						default:
							break;
					}
				}
			}
			// The list is re-sorted after each addition, so edges are always in comparator order.
			pif.if_.sort(int_);
			cell = cell.succ();
		}
	}

	/**
	 * Reserves lane space in the same per-orientation lane choice that int_ used; turn 2 also
	 * reserves a track on the next side clockwise, (portSource + 1) & 3.
	 */
	public void a(y.graph.Node node) {
		r.e pif = if__2(node);
		y.graph.ListCell cell = pif.if_.firstCell();
		while (cell != null) {
			y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			ArrowEnd sideSource = a(edge);
			ArrowEnd sideTarget = if__3(edge);
			int portSource = r.a(sideSource.getSide(), 2);
			int portTarget = r.a(sideTarget.getSide(), 0);
			int orient = 4 + portTarget - portSource & 3;
			switch (orient) {
				case 0:
					pif.if_(portSource).a();
					break;

				case 1:
					pif.do_(portSource).a();
					pif.for_(portTarget).a();
					break;

				case 2:
					pif.do_(portSource).a();
					pif.int_(portSource + 1 & 3);
					pif.for_(portTarget).a();
					break;

				case 3:
					pif.for_(portSource).a();
					pif.do_(portTarget).a();
					break;

				default:
					break;
			}
			cell = cell.succ();
		}
	}

	public void a() {
		y.graph.NodeCursor nc = if_.nodes();
		while (nc.ok()) {
			y.graph.Node node = nc.node();
			if (do__2(node)) {
				r.e pif = if__2(node);
				pif.a(if_.getNodeLayout(node));
				pif.a();
				y.graph.Config bends = new y.graph.Config();
				y.graph.ListCell cell = pif.if_.firstCell();
				while (cell != null) {
					y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
					bends.clear();
					ArrowEnd sideSource = a(edge);
					ArrowEnd sideTarget = if__3(edge);
					int portSource = r.a(sideSource.getSide(), 2);
					int portTarget = r.a(sideTarget.getSide(), 0);
					app.geometry.Point2 srcPoint = null;
					app.geometry.Point2 tgtPoint = null;
					app.geometry.Point2 srcCorn = null;
					app.geometry.Point2 tgtCorn = null;
					final int orient = 4 + portTarget - portSource & 3;
					// A free end takes the next position on its lane; a fixed end keeps its point
					// and only one coordinate is moved to the lane's case_ or char_ value.
					if (!sideSource.isStrong()) {
						switch (orient) {
							case 0:
								r.d lane = pif.if_(portSource);
								double position = lane.try__2();
								srcPoint = lane.a(position, 0.0);
								break;

							case 3:
								r.d lane2 = pif.for_(portSource);
								position = lane2.try__2();
								srcPoint = lane2.a(position, 0.0);
								break;

							case 1:
							case 2:
								r.d lane3 = pif.do_(portSource);
								double position2 = lane3.try__2();
								srcPoint = lane3.a(position2, 0.0);
								break;
						}
						if_.setSourcePoint(edge, srcPoint);
					}else {
						srcPoint = if_.getSourcePoint(edge);
						if ((portSource & 1) == 1) {
							double tmpPositionY = pif.if_(portSource).case_;
							srcPoint = new app.geometry.Point2(tmpPositionY, srcPoint.y);
						}else {
							double tmpPositionX = pif.if_(portSource).char_;
							srcPoint = new app.geometry.Point2(srcPoint.x, tmpPositionX);
						}
					}
					if (!sideTarget.isStrong()) {
						switch (orient) {
							case 0:
								r.d lane4 = pif.if_(portTarget);
								double position3 = lane4.try__2();
								tgtPoint = lane4.a(position3, 0.0);
								break;

							case 1:
							case 2:
								r.d lane5 = pif.for_(portTarget);
								double position4 = lane5.try__2();
								tgtPoint = lane5.a(position4, 0.0);
								break;

							case 3:
								r.d lane6 = pif.do_(portTarget);
								double position5 = lane6.try__2();
								tgtPoint = lane6.a(position5, 0.0);
								break;
						}
						if_.setTargetPoint(edge, tgtPoint);
					}else {
						tgtPoint = if_.getTargetPoint(edge);
						if ((portTarget & 1) == 1) {
							double tmpPositionY = pif.if_(portTarget).case_;
							tgtPoint = new app.geometry.Point2(tmpPositionY, tgtPoint.y);
						}else {								
							double tmpPositionX = pif.if_(portTarget).char_;
							tgtPoint = new app.geometry.Point2(tgtPoint.x, tmpPositionX);
						}
					}
					switch (orient) {
						case 0:
							r.d lane7 = pif.if_(portSource);
							double offset = lane7.a();
							lane7.int_(offset);
							// In turn 0, both corners use the same offset from one lane.
							srcCorn = new app.geometry.Point2(srcPoint.x + try_[portSource] * offset, srcPoint.y + byte_[portSource] * offset);
							tgtCorn = new app.geometry.Point2(tgtPoint.x + try_[portTarget] * offset, tgtPoint.y + byte_[portTarget] * offset);
							break;

						case 3:
							double so = pif.for_(portSource).a();
							srcCorn = new app.geometry.Point2(srcPoint.x + try_[portSource] * so, srcPoint.y + byte_[portSource] * so);
							double to = pif.do_(portTarget).a();
							tgtCorn = new app.geometry.Point2(tgtPoint.x + try_[portTarget] * to, tgtPoint.y + byte_[portTarget] * to);
							// One bend joins the corners: for an even source side it lies at the
							// target corner's x and the source corner's y.
							if ((portSource & 1) == 0) {
								bends.add(new app.geometry.Point2(tgtCorn.x, srcCorn.y));
							}else {
								bends.add(new app.geometry.Point2(srcCorn.x, tgtCorn.y));
							}
							break;

						case 1:
							double od = pif.do_(portSource).a();
							srcCorn = new app.geometry.Point2(srcPoint.x + try_[portSource] * od, srcPoint.y + byte_[portSource] * od);
							od = pif.for_(portTarget).a();
							tgtCorn = new app.geometry.Point2(tgtPoint.x + try_[portTarget] * od, tgtPoint.y + byte_[portTarget] * od);
							if ((portSource & 1) == 0) {
								bends.add(new app.geometry.Point2(tgtCorn.x, srcCorn.y));
							}else {
								bends.add(new app.geometry.Point2(srcCorn.x, tgtCorn.y));
							}
							break;

						case 2:
							int side = portSource + 1 & 3;
							double offsetS = pif.do_(portSource).a();
							app.geometry.Point2 tmpPoint2 = new app.geometry.Point2(srcPoint.x + try_[portSource] * offsetS, srcPoint.y + byte_[portSource] * offsetS);
							srcCorn = tmpPoint2;
							double offsetT = pif.for_(portTarget).a();
							tmpPoint2 = new app.geometry.Point2(tgtPoint.x + try_[portTarget] * offsetT, tgtPoint.y + byte_[portTarget] * offsetT);
							tgtCorn = tmpPoint2;
							r.d l = pif.for_(side);
							double vtrack = pif.int_(side);
							// Turn 2 needs two bends on a track along the adjacent side, at shared
							// y for even sides, shared x for odd.
							if ((side & 1) == 0) {
								double trackY = l.try__3(0.0, vtrack);
								app.geometry.Point2 tmpPoint = new app.geometry.Point2(srcCorn.x, trackY);
								bends.add(tmpPoint);
								tmpPoint = new app.geometry.Point2(tgtCorn.x, trackY);
								bends.add(tmpPoint);
							}else {
								double trackX = l.for__3(0.0, vtrack);
								app.geometry.Point2 tmpPoint = new app.geometry.Point2(trackX, srcCorn.y);
								bends.add(tmpPoint);
								tmpPoint = new app.geometry.Point2(trackX, tgtCorn.y);
								bends.add(tmpPoint);
							}
							break;
					}

					// Corner points go to both ends of the bend list
					bends.addFirst(srcCorn);
					bends.addLast(tgtCorn);


					// Points are written to the edge only after the list is complete with both
					// corners.
					LayoutPath bis = if_.getLayoutPath(edge);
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
	 * Reads the source side from ld; if missing or fe(), it is taken from the le value: e9 gives
	 * 8, fb 1, e8 4, fa 2. Without a usable le value it is 1. If none of the four tests match, the
	 * earlier value is returned unchanged.
	 */
	ArrowEnd a(y.graph.Edge edge) {
		y.graph.DataMap sideMap = if_.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		ArrowEnd sideSource = null;
		if (sideMap != null) {
			sideSource = (ArrowEnd) sideMap.get(edge);
		}
		if (sideSource == null || sideSource.isAtAnySide()) {
			sideMap = if_.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
			if (sideMap == null) {
				sideSource = ArrowEnd.create((byte) 1);
			}else {
				ArrowEnd sideOpposite = (ArrowEnd) sideMap.get(edge);
				if (sideOpposite == null || sideOpposite.isAtAnySide()) {
					sideSource = ArrowEnd.create((byte) 1);
				}else {
					if (sideOpposite.isWest()) {
						sideSource = ArrowEnd.create((byte) 8);
					}else {
						if (sideOpposite.isNorth()) {
							sideSource = ArrowEnd.create((byte) 1);
						}else {
							if (sideOpposite.isEast()) {
								sideSource = ArrowEnd.create((byte) 4);
							}else {
								if (sideOpposite.isSouth()) {
									sideSource = ArrowEnd.create((byte) 2);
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
	 * Mirror of a(edge) with the maps swapped; the default is 8, and e9 also gives 8.
	 */
	ArrowEnd if__3(y.graph.Edge edge) {
		y.graph.DataMap sideMap = if_.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		ArrowEnd sideTarget = null;
		if (sideMap != null) {
			sideTarget = (ArrowEnd) sideMap.get(edge);
		}
		if (sideTarget == null || sideTarget.isAtAnySide()) {
			sideMap = if_.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
			if (sideMap == null) {
				sideTarget = ArrowEnd.create((byte) 8);
			}else {
				ArrowEnd sideOpposite = (ArrowEnd) sideMap.get(edge);
				if (sideOpposite == null || sideOpposite.isAtAnySide()) {
					sideTarget = ArrowEnd.create((byte) 8);
				}else {
					if (sideOpposite.isWest()) {
						sideTarget = ArrowEnd.create((byte) 8);
					}else {
						if (sideOpposite.isNorth()) {
							sideTarget = ArrowEnd.create((byte) 1);
						}else {
							if (sideOpposite.isEast()) {
								sideTarget = ArrowEnd.create((byte) 4);
							}else {
								if (sideOpposite.isSouth()) {
									sideTarget = ArrowEnd.create((byte) 2);
								}
							}
						}
					}
				}
			}
		}
		return sideTarget;
	}

	private double new_;

	public void if__4(double aMargin) {
		new_ = aMargin;
	}

	final class a implements Comparator {

		/**
		 * Rank by turn: only turn 2 ranks 1, so it sorts apart from the rest.
		 */
		int a[] = { 0, 0, 1, 0 };

		public int compare(Object o0, Object o1) {
			ArrowEnd sideSource0 = ak.this.a((y.graph.Edge) o0);
			ArrowEnd sideSource1 = ak.this.a((y.graph.Edge) o1);
			ArrowEnd sideTarget0 = ak.this.if__3((y.graph.Edge) o0);
			ArrowEnd sideTarget1 = ak.this.if__3((y.graph.Edge) o1);
			int portSource0 = r.a(sideSource0.getSide(), 2);
			int portSource1 = r.a(sideSource1.getSide(), 2);
			int portTarget0 = r.a(sideTarget0.getSide(), 0);
			int portTarget1 = r.a(sideTarget1.getSide(), 0);
			int orient0 = 4 + portTarget0 - portSource0 & 3;
			int orient1 = 4 + portTarget1 - portSource1 & 3;
			if (orient0 == 2 && orient1 == 2) {
				int mi0 = Math.min(portSource0, portTarget0);
				int mi1 = Math.min(portSource1, portTarget1);
				// Two turn-2 edges are ordered by the smaller of their two sides, with arguments
				// reversed compared to the other calls.
				return ArraySorter2.compare(mi1, mi0);
			}
			int o0o = a[orient0];
			int o1o = a[orient1];
			if (o0o == o1o) {
				return ArraySorter2.compare(portSource0, portSource1);
			}else {
				return ArraySorter2.compare(o0o, o1o);
			}
		}

		a() {
		}
	}

}
