/*
 * Places the labels of a node's first incoming edge beside an EdgeDataInfo outline and grows that
 * outline to cover them. The same class also adds the node's own labels and its label insets to an
 * outline. placeLabels reads the label array from the layout's edge label data provider and picks
 * a side from the direction byte or the edge's ArrowEnd. It orders the labels through LabelEntry,
 * then stacks them outward from the outline one after another. Each label's location is written
 * relative to the node, and its absolute box is added to the outline. Every method looks things up
 * by the node and LayoutGraph given at construction.
 */
package layout.tree;

import java.util.Iterator;

import app.geometry.Label;
import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LabelInsets;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.MutableBounds;
import app.layout.PortRotation;
import app.layout.PortSide;
import layout.tree.EdgeData.EdgeDataInfo;

class EdgeLabelPlacer {

	/**
	 * Codes for where a label sits against the running anchor, the same values getLabelPosition
	 * returns as literals: 0 above, 1 below, 2 right, 3 left, 4 centred on the anchor.
	 */
	private static final int SIDE_NORTH = 0;
	private static final int SIDE_SOUTH = 1;
	private static final int SIDE_EAST = 2;
	private static final int SIDE_WEST = 3;
	private static final int SIDE_NONE = 4;

	/**
	 * The node whose incoming edge labels, node labels and label insets are handled; every data
	 * provider lookup is keyed by it or its first in-edge.
	 */
	private Node graph;
	private LayoutGraph layout;

	EdgeLabelPlacer(Node graph, LayoutGraph layout) {
		this.graph = graph;
		this.layout = layout;
	}

	/**
	 * portSide 0..3 picks the side of r the labels are stacked against. A negative value derives
	 * the side from the edge's ArrowEnd, and any value above 3 reaches the IllegalStateException
	 * below. modelLabelMargin is the gap kept between r and each label.
	 */
	void placeLabels(EdgeDataInfo r, byte portSide, double modelLabelMargin, PortRotation rotation) {
		boolean trapEnabled = AbstractAligner.trapFlag;
		Edge e = this.graph.firstInEdge();
		if (e == null) {
			return;
		}
		DataMap map = this.layout.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
		if (map == null) {
			return;
		}
		LabelBox[] labels = (LabelBox[]) map.get(e);
		if (labels == null) {
			return;
		}
		if (labels.length == 0) {
			return;
		}
		// A single zero-width label counts as no label, so r is left untouched.
		if (labels.length == 1 && labels[0].getWidth() == 0.0d) {
			return;
		}
		LabelBox label;
		// For a negative portSide, ArrowEnd side 4 gives 1, 2 gives 2, 8 gives 3 and any other
		// side gives 0; a missing ArrowEnd is treated as ArrowEnd.ANY.
		if (portSide < (byte)0) {
			ArrowEnd aEnd = ArrowEnd.get(this.layout, e);
			if (aEnd == null) {
				aEnd = ArrowEnd.create(ArrowEnd.ANY);
			}
			switch (aEnd.getSide()) {
				default:
					portSide = (byte)0;
					if (!trapEnabled) {
						break;
					}
				case 4:
					portSide = (byte)1;
					if (!trapEnabled) {
						break;
					}
				case 2:
					portSide = (byte)2;
					if (!trapEnabled) {
						break;
					}
				case 8:
					portSide = (byte)3;
			}
		}
		// originX/originY is the running anchor that moves outward past each placed label;
		// maxX/maxY keep the starting anchor for the closing setRect call.
		double originX = r.getX();
		double originY = r.getY();
		double maxX = originX;
		double maxY = originY;
		// The node's layout position converts between the absolute label boxes added to r and the
		// node-relative locations stored on the labels.
		MutableBounds originalNodeBounds = this.layout.getNodeLayout(this.graph);
		PortSide ps = getLabelSide(e, portSide);
		Config configuration = new Config();
		int i = 0;
		// Each label is rotated for side ps and wrapped with its index before sorting, so sorting
		// follows LabelEntry's ranking of source, centre and other labels.
		while (true) {
			if (i < labels.length) {
				label = labels[i];
				rotation.rotatePort(this.layout, label, ps);
				configuration.add(new LabelEntry(label, i));
				i++;
				if (trapEnabled) {
					break;
				}
				continue;
			}
			configuration.sort();
			break;
		}
		Iterator iter = configuration.iterator();
		while (iter.hasNext()) {
			double labelWidth;
			double labelHeight;
			double margin;
			int pos;
			label = ((LabelEntry) iter.next()).label;
			boolean isLast = !iter.hasNext();
			labelWidth = label.getWidth();
			labelHeight = label.getHeight();
			// Negative label distances are clamped to 0, so margin can only push a side-aligned
			// label away from the anchor.
			margin = Math.max(0.0d, label.getFlags().getDistance());
			pos = getLabelPosition(label, ps);
			double x;
			double y;
			// Example for side 0 with r.getMinY() 100, label height 20, modelLabelMargin 5 and
			// originX 50: y = 75, a centred 30-wide label gets x = 35, and originY becomes 75
			// before r is translated to the new anchor.
			switch (portSide) {
				case (byte)0:
					y = r.getMinY() - labelHeight - modelLabelMargin;
					if (pos != 3) {
						if (pos != 2) {
							x = originX - labelWidth * 0.5d;
						} else {
							x = originX + margin;
							if (trapEnabled) {
								x = originX - labelWidth * 0.5d;
							}
						}
					} else {
						x = (originX - labelWidth) - margin;
						if (trapEnabled) {
							x = originX - labelWidth * 0.5d;
						}
					}
					originY = r.getMinY() - labelHeight - modelLabelMargin;
					r.translate(originX, originY);
					if (!trapEnabled) {
						break;
					}
				// Side 1 puts the label right of r's max X, centred on originY unless pos is 0
				// (above) or 1 (below), and moves originX to the label's right edge.
				case (byte)1:
					x = r.getMaxX() + modelLabelMargin;
					if (pos != 0) {
						if (pos != 1) {
							y = originY - labelHeight * 0.5d;
						} else {
							y = originY + margin;
							if (trapEnabled) {
								y = originY - labelHeight * 0.5d;
							}
						}
					} else {
						y = (originY - labelHeight) - margin;
						if (trapEnabled) {
							y = originY - labelHeight * 0.5d;
						}
					}
					originX = r.getMaxX() + labelWidth + modelLabelMargin;
					r.translate(originX, originY);
					if (!trapEnabled) {
						break;
					}
				// Side 2 mirrors side 0 below r's max Y: pos 2 places the label right of the
				// anchor, 3 left of it, and originY moves to the label's bottom.
				case (byte)2:
					y = r.getMaxY() + modelLabelMargin;
					if (pos != 2) {
						if (pos != 3) {
							x = originX - labelWidth * 0.5d;
						} else {
							x = (originX - labelWidth) - margin;
							if (trapEnabled) {
								x = originX - labelWidth * 0.5d;
							}
						}
					} else {
						x = originX + margin;
						if (trapEnabled) {
							x = originX - labelWidth * 0.5d;
						}
					}
					originY = r.getMaxY() + labelHeight + modelLabelMargin;
					r.translate(originX, originY);
					if (!trapEnabled) {
						break;
					}
				// Side 3 mirrors side 1 left of r's min X, and originX becomes the label's own
				// left edge.
				case (byte)3:
					x = r.getMinX() - labelWidth - modelLabelMargin;
					if (pos != 1) {
						if (pos != 0) {
							y = originY - labelHeight * 0.5d;
						} else {
							y = (originY - labelHeight) - margin;
							if (trapEnabled) {
								y = originY - labelHeight * 0.5d;
							}
						}
					} else {
						y = originY + margin;
						if (trapEnabled) {
							y = originY - labelHeight * 0.5d;
						}
					}
					originX = r.getMinX() - labelWidth - modelLabelMargin;
					r.translate(originX, originY);
					break;
				default:
					throw new IllegalStateException("Should not reach");
			}
			// The label keeps a location relative to the node's layout position, while r receives
			// the same box in absolute coordinates.
			label.setLocation(x - originalNodeBounds.getX(), y - originalNodeBounds.getY());
			Label labelBounds = new Label(new Rectangle2(label.getX(), label.getY(), label.getWidth(), label.getHeight()));
			labelBounds.moveBy(originalNodeBounds.getX(), originalNodeBounds.getY());
			r.addLabel(labelBounds);
			// After the last label only, one more copy of its box is added, shifted by
			// modelLabelMargin away from r on the chosen side, and the anchor moves by the same
			// amount.
			if (!isLast) {
				continue;
			}
			double xOffset = 0.0d;
			double yOffset = 0.0d;
			if (trapEnabled) {
				return;
			}
			switch (portSide) {
				case (byte)0:
					yOffset = -modelLabelMargin;
					if (!trapEnabled) {
						break;
					}
				case (byte)1:
					xOffset = modelLabelMargin;
					if (!trapEnabled) {
						break;
					}
				case (byte)2:
					yOffset = modelLabelMargin;
					if (!trapEnabled) {
						break;
					}
				case (byte)3:
					xOffset = -modelLabelMargin;
					break;
				default:
					break;
			}
			labelBounds.moveBy(xOffset, yOffset);
			r.addLabel(labelBounds);
			originX += xOffset;
			originY += yOffset;
			if (trapEnabled) {
				break;
			}
		}
		// Receives the starting anchor and the anchor reached after all labels and the final
		// margin.
		r.setRect(maxX, maxY, originX, originY);
	}

	/**
	 * When the EdgeData.DM set has an entry for e, sides 0..3 map to NORTH, EAST, SOUTH, WEST;
	 * otherwise each maps to the opposite side. Any other direction value throws.
	 */
	private PortSide getLabelSide(Edge e, byte portSide) {
		boolean isSelfLoop;
		if (((EdgeSet) this.layout.getDataProvider(EdgeData.DM)).get(e) == null) {
			isSelfLoop = false;
		} else {
			isSelfLoop = true;
		}
		switch (portSide) {
			case (byte)0:
				return isSelfLoop ? PortSide.NORTH : PortSide.SOUTH;
			case (byte)1:
				return isSelfLoop ? PortSide.EAST : PortSide.WEST;
			case (byte)2:
				return isSelfLoop ? PortSide.SOUTH : PortSide.NORTH;
			case (byte)3:
				return isSelfLoop ? PortSide.WEST : PortSide.EAST;
			default:
				throw new IllegalStateException("Unknown node placer direction " + portSide);
		}
	}

	/**
	 * Labels flagged as on the edge get 4 and are centred. For the rest, absolute north/south
	 * labels on a NORTH or SOUTH side go left (3) or right (2) by their left/right flag alone. On
	 * an EAST or WEST side, absolute north with left or south with right gives 0, and the reverse
	 * pairs give 1. A label matching no rule also gets 4.
	 */
	private int getLabelPosition(LabelBox label, PortSide side) {
		LabelFlags labelFlags = label.getFlags();
		if (!labelFlags.isOnEdge()) {
			boolean isVertical;
			boolean isHorizontal;
			if (side != PortSide.WEST) {
				if (side != PortSide.EAST) {
					isVertical = false;
				} else {
					isVertical = true;
				}
			} else {
				isVertical = true;
			}
			if (side != PortSide.NORTH) {
				if (side != PortSide.SOUTH) {
					isHorizontal = false;
				} else {
					isHorizontal = true;
				}
			} else {
				isHorizontal = true;
			}
			// Flow-relative labels change meaning with the side: left of edge gives 3 on NORTH but
			// 2 on SOUTH, and right of edge gives 0 on WEST but 1 on EAST.
			if (labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.NORTH && labelFlags.isLeftOfEdge()
				|| labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.SOUTH && labelFlags.isRightOfEdge()
				|| labelFlags.isSideAbsoluteNorth() && isHorizontal && labelFlags.isLeftOfEdge()
				|| labelFlags.isSideAbsoluteSouth() && isHorizontal && labelFlags.isLeftOfEdge()) {
				return 3;
			}
			if (labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.NORTH && labelFlags.isRightOfEdge()
				|| labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.SOUTH && labelFlags.isLeftOfEdge()
				|| labelFlags.isSideAbsoluteNorth() && isHorizontal && labelFlags.isRightOfEdge()
				|| labelFlags.isSideAbsoluteSouth() && isHorizontal && labelFlags.isRightOfEdge()) {
				return 2;
			}
			if (labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.WEST && labelFlags.isRightOfEdge()
				|| labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.EAST && labelFlags.isLeftOfEdge()
				|| labelFlags.isSideAbsoluteNorth() && isVertical && labelFlags.isLeftOfEdge()
				|| labelFlags.isSideAbsoluteSouth() && isVertical && labelFlags.isRightOfEdge()) {
				return 0;
			}
			if (labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.WEST && labelFlags.isLeftOfEdge()
				|| labelFlags.isSideRelativeToEdgeFlow() && side == PortSide.EAST && labelFlags.isRightOfEdge()
				|| labelFlags.isSideAbsoluteNorth() && isVertical && labelFlags.isRightOfEdge()
				|| labelFlags.isSideAbsoluteSouth() && isVertical && labelFlags.isLeftOfEdge()) {
				return 1;
			}
		}
		return 4;
	}

	/**
	 * Appends one rectangle per node label, reading label coordinates as offsets from the node's
	 * centre. For example, a node at (0,0) sized 40×20 with a label at (-10,15) yields a rectangle
	 * at (10,25). Does nothing when the provider or the label array is missing.
	 */
	void updateNodeLabelBounds(EdgeDataInfo r) {
		boolean trapEnabled = AbstractAligner.trapFlag;
		MutableBounds bounds = this.layout.getNodeLayout(this.graph);
		DataMap map = this.layout.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
		if (map != null) {
			LabelBox[] labels = (LabelBox[]) map.get(this.graph);
			if (labels != null) {
				double gcx = bounds.getX() + bounds.getWidth() / 2.0d;
				double gcy = bounds.getY() + bounds.getHeight() / 2.0d;
				int i = 0;
				do {
					if (i >= labels.length) {
						return;
					}
					Rectangle2 labelBounds = new Rectangle2(labels[i].getX(), labels[i].getY(), labels[i].getWidth(), labels[i].getHeight());
					r.appendRect(labelBounds.x + gcx, labelBounds.y + gcy, labelBounds.width, labelBounds.height);
					i++;
				} while (!trapEnabled);
			}
		}
	}

	/**
	 * Appends the node's rectangle grown by its LabelInsets on every side, e.g. width 100 with
	 * left 5 and right 3 becomes 108 wide starting 5 further left; without insets nothing is
	 * appended.
	 */
	void updateGroupLabelBounds(EdgeDataInfo r) {
		LabelInsets labelInsets = LabelInsets.getInsets(this.layout, this.graph);
		if (labelInsets != null) {
			Rectangle2 bounds = this.layout.getRectangle(this.graph);
			r.appendRect(
				bounds.getX() - labelInsets.left,
				bounds.getY() - labelInsets.top,
				bounds.getWidth() + labelInsets.left + labelInsets.right,
				bounds.getHeight() + labelInsets.top + labelInsets.bottom);
		}
	}

	/**
	 * Sort entry for one label, ranking source labels (-1) before centre labels (0) before all
	 * others (1); labels of equal rank compare as equal.
	 */
	private static final class LabelEntry implements Comparable {
		LabelBox label;
		int index;

		private LabelEntry(LabelBox label, int index) {
			this.label = label;
			this.index = index;
		}

		/**
		 * Ranks lie in -1..1, so their difference stays within -2..2.
		 */
		public int compareTo(Object o) {
			LabelEntry other = (LabelEntry) o;
			LabelFlags f1 = this.label.getFlags();
			LabelFlags f2 = other.label.getFlags();
			int p1 = f1.isAtSource() ? -1 : f1.getAlongEdge() == LabelFlags.AT_CENTER ? 0 : 1;
			int p2 = f2.isAtSource() ? -1 : f2.getAlongEdge() == LabelFlags.AT_CENTER ? 0 : 1;
			return p1 - p2;
		}
	}
}
