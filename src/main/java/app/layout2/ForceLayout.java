package app.layout2;

import graph.cursor.NodeQueue;
import app.cursor.SeededRandom;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeMap;
import app.layout.ChainedLayouter;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;
import app.layout.LayoutGraph;

import java.util.ArrayList;

/**
 * Repeatedly runs a {@link StressLayout} on the graph and spreads the
 * node positions around their center until the nodes no longer move
 * too far away from their previous positions.
 */
public class ForceLayout implements ChainedLayouter {
	/**
	 * The delegate.
	 */
	private LayouterKeys delegate;
	
	//
	// Layout-independant structures 
	// and procedures
	//
	
	/**
	 * The random number generator.
	 */
	protected SeededRandom random;
	
	/**
	 * The 2D-coordinates of each node.
	 */
	protected double[] xCoords, yCoords;
	
	/**
	 * The width of each node.
	 */
	protected double[] widths;
	
	/**
	 * The height of each node.
	 */
	protected double[] heights;
	
	//
	// Graph-dependant structures and procedures
	//
	
	/**
	 * The graph on which to run layout.
	 */
	protected LayoutGraph graph;
	
	
	private Graph edgeGraph;
	
	/**
	 * The nodes to examine.
	 */
	protected Node[] nodes;
	
	/**
	 * The sequence in which the nodes are traversed.
	 */
	private Node[] nodeOrder;
	
	/**
	 * Stores the visit stamp of each node, by node index.
	 */
	private int[] visitMarks;

	/**
	 * The tag used to mark visiting of nodes.
	 * Starts at 0.
	 */
	private int visitStamp = 0;

	/**
	 * The queue of nodes still to process.
	 */
	private NodeQueue queue;
	
	private Node[] nodeBuffer;
	
	private double[] weightBuffer;
	
	/**
	 * The distance between nodes.
	 */
	private double nodeSpacing;
	
	//
	// Options
	//
	
	private final static boolean ENABLE_TRACE = true;
	
	private final static boolean ENABLE_DUMP = false;

	/**
	 * Constructs a force layouter with a random source seeded by 42.
	 * 
	 * @param nodeSpacing
	 *            The distance between nodes.
	 */
	public ForceLayout(double nodeSpacing) {
		this(new SeededRandom(42L), nodeSpacing);
	}

	/**
	 * Constructs a force layouter.
	 * 
	 * @param rand
	 *            The random number source; a new one is created if null.
	 * @param nodeSpacing
	 *            The distance between nodes.
	 */
	public ForceLayout(SeededRandom rand, double nodeSpacing) {
		super();
		if (rand == null) rand = new SeededRandom();
		this.random = rand;
		this.nodeSpacing = nodeSpacing;
	}

	public boolean canLayout(LayoutGraph handler) {
		return this.delegate == null ||
				this.delegate.canLayout(handler);
	}
	
	/**
	 * The delegate runs first, so the loop below starts from its output.
	 */
	public void doLayout(LayoutGraph handler) {
		if (this.delegate != null)
			this.delegate.doLayout(handler);
		
		// An empty graph returns before any array is allocated, which also keeps a zero
		// nodes.length out of the divisions below.
		if (handler.getNodeCount() < 1)
			return;
		
		this.graph = handler;
		this.nodes = handler.getNodeArray();
		this.xCoords = new double[this.nodes.length];
		this.yCoords = new double[this.nodes.length];
		this.widths = new double[this.nodes.length];
		this.heights = new double[this.nodes.length];
		
		double cumx = 0d, maxx = -Double.MAX_VALUE, minx = Double.MAX_VALUE;
		double cumy = 0d, maxy = -Double.MAX_VALUE, miny = Double.MAX_VALUE;
		double area = 0d;
		// Caches each node's center and its size, padded by nodeSpacing when that is positive. The
		// bounding box of all nodes uses the unpadded size. Example: x 10 and width 20 give center
		// 20 and extent 10 to 30.
		for (int i = this.nodes.length - 1; i >= 0; --i) {
			// Initialize cached data.
			MutableBounds boundingBox = this.graph.getNodeLayout(nodes[i]);
			// On abort the area falls back to nodeSpacing (at least 0), and the remaining entries
			// stay 0.
			if (OutputRestriction.abortRequested) {
				area = Math.max(this.nodeSpacing, 0d);
				break;
			}
			if (this.nodeSpacing > 0) {
				this.widths[i] = boundingBox.getWidth() + this.nodeSpacing;
				this.heights[i] = boundingBox.getHeight() + this.nodeSpacing;
				// If abort was raised in the meantime, the padding is dropped again.
				if (OutputRestriction.abortRequested) {
					this.widths[i] = boundingBox.getWidth();
					this.heights[i] = boundingBox.getHeight();
				}
			} else {
				this.widths[i] = boundingBox.getWidth();
				this.heights[i] = boundingBox.getHeight();
			}
			
			// Collect together the positions.
			double newx = boundingBox.getX() + boundingBox.getWidth() / 2d;
			double newy = boundingBox.getY() + boundingBox.getHeight() / 2d;
			this.xCoords[i] = newx;
			cumx += newx;
			this.yCoords[i] = newy;
			cumy += newy;
			
			double offsetx = 0.5d * boundingBox.getWidth();
			double offsety = 0.5d * boundingBox.getHeight();
			if (newx + offsetx > maxx) maxx = newx + offsetx;
			if (newy + offsety > maxy) maxy = newy + offsety;
			if (newx - offsetx < minx) minx = newx - offsetx;
			if (newy - offsety < miny) miny = newy - offsety;
		}
		
		if (!OutputRestriction.abortRequested) {
			// Clamped to 1 so that sqrt(area) in the ratio below is never 0, for example with a
			// single node of size 0.
			area = (maxx - minx) * (maxy - miny);
			area = Math.max(area, 1d);
		}
		
		StressLayout sl = new StressLayout();
		sl.setEdgeLength(nodeSpacing);
		sl.setAdaptive(false);
		sl.setPreserveLayout(true);
		sl.setLayoutMode((byte) 2);
		
		// Perform iterations.
		int maxIter = 10; int currIter = 0;
		do {
			sl.doLayout(handler);
			double energy = 0d;
			double maxDisp2 = 0d;
			boolean recompute;
			do {
				int i = this.nodes.length - 1;
				do {
					// This is the displacement between the cached position (from before this
					// route, or after the last spreading) and the position StressLayout produced.
					double dispx = xCoords[i] - graph.getCenterX(nodes[i]);
					double dispy = yCoords[i] - graph.getCenterY(nodes[i]);
					energy += dispx * dispx + dispy * dispy;
					maxDisp2 = Math.max(maxDisp2, 
						dispx * dispx + dispy * dispy);
					if (OutputRestriction.abortRequested) break;
				} while (--i >= 0);
				if (!OutputRestriction.abortRequested) energy /= nodes.length;
				
				// Ratio of the RMS displacement to 2.5% of sqrt(area). Example: area 10000 gives
				// 2.5; an RMS of 5 gives ratio 2 and scale 1.05 + 1.414 * 0.05 ≈ 1.12.
				double ratio = Math.sqrt(energy) / (Math.sqrt(area) * .025);
				double scale;
				if (ratio > 1.01) {
					scale = 1.05d + Math.sqrt(ratio) * .05d;
					// Spreading continues only while passes remain and the largest single move is
					// at least nodeSpacing.
					recompute = (currIter++ < maxIter) && (Math.sqrt(maxDisp2) >= nodeSpacing);
				} else {
					scale = 1d;
					recompute = false;
				}
				
				if (recompute) {
					// Scaling about the centroid keeps the centroid in place, so the sums rebuilt
					// below equal the old ones apart from rounding.
					double centerx = cumx / (double) nodes.length;
					double centery = cumy / (double) nodes.length;
					cumx = cumy = 0d;
					// Scale is capped at 2, and area grows by scale squared to match the enlarged
					// extent.
					scale = Math.min(2d, scale);
					area *= scale * scale;

					int j = this.nodes.length - 1;
					do {
						// The scaled positions come from the cached coordinates, so they replace
						// the positions StressLayout just produced.
						cumx += xCoords[j] = centerx + (xCoords[j] - centerx) * scale;
						cumy += yCoords[j] = centery + (yCoords[j] - centery) * scale;
						// Written back so that the next StressLayout pass starts from the spread
						// positions.
						graph.setCenterCoords(nodes[j], xCoords[j], yCoords[j]);
						if (OutputRestriction.abortRequested) break;
					} while (--j >= 0);
				}
			} while (recompute && OutputRestriction.abortRequested);
			if (!recompute) break;
		} while (true);
	}

	/**
	 * Spreads each connected component around its center according
	 * to the largest edge weight found in it.
	 * @param importance The edge weights to use.
	 */
	private void scaleLayout(final EdgeSet importance) {
		// A fresh stamp marks every node unvisited without clearing visitMarks. visitMarks,
		// nodeOrder and queue must be set, indexed by node index, before this is called.
		this.visitStamp++;

		for (int i = this.nodeOrder.length - 1; i >= 0; --i) {
			Node n = this.nodeOrder[i]; int nid = n.getIndex();
			int mark = this.visitMarks[nid];
			int stamp = this.visitStamp;
			
			// only process unvisited nodes that actually have adjacent edges
			component: while (mark != stamp && n.degree() != 0) {
				queue.add(n);
				visitMarks[nid] = visitStamp;
				
				// The bounding box of the nodes reachable from this node.
				double maxX = xCoords[nid], minX = xCoords[nid],
					maxY = yCoords[nid], minY = yCoords[nid];
				
				// find upscaling factor
				double factor = 1d;
				// Breadth-first search over both out- and in-edges, so edge direction is ignored.
				// factor becomes the largest weight among the edges that reached a new node, and
				// it never drops below 1.
				while (!queue.isEmpty()) {
					Node m = (Node) queue.removeFirst();
					double crtX = xCoords[m.getIndex()];
					double crtY = yCoords[m.getIndex()];
					
					if (crtX > maxX) maxX = crtX;
					if (crtX < minX) minX = crtX; 
					
					if (crtY > maxY) maxY = crtY;
					if (crtY < minY) minY = crtY; 
					
					// iterate over all neighbors
					for (Edge e = m.firstOutEdge(); e != null; e = e.nextOut()) {
						Node o = e.target();
						int oId = o.getIndex();
						mark = visitMarks[oId];
						stamp = visitStamp;
						if (OutputRestriction.abortRequested) continue component;
						if (mark != stamp) {
							// mark node as visited and store as still to process
							visitMarks[oId] = visitStamp;
							queue.add(o);

							// keep the largest edge weight
							double w = importance.getDouble(e);
							if (w > factor) factor = w;
						}
					}
					
					// same for incoming edges
					for (Edge e = m.firstInEdge(); e != null; e = e.nextIn()) {
						Node o = e.source();
						int oId = o.getIndex();
						mark = visitMarks[oId];
						stamp = visitStamp;
						if (OutputRestriction.abortRequested) continue component;
						if (mark != stamp) {
							visitMarks[oId] = visitStamp;
							queue.add(o); // mark node as visited and enqueue it
							
							double w = importance.getDouble(e);
							if (w > factor) factor = w;
						}
					}
				}
				
				// Only components with a weight above 1 are spread.
				if (factor > 1d) {
					double eps = 5d;
			
					// Extents under 5 are widened by 0.5, so the ratio below never divides by 0.
					if (maxX - minX < eps) {
						maxX += 0.25; minX -= 0.25;
					}
					if (maxY - minY < eps) {
						maxY += 0.25; minY -= 0.25;
					}

					// Half the box diagonal: a 30 by 40 box gives 25.
					double avgRadius = .5 * 
						Math.sqrt((maxX - minX) * (maxX - minX) +
							(maxY - minY) * (maxY - minY));
					// bound y/x between [1/5, 5]
					double ratioYX = Math.min(5, Math.max((maxY - minY) / (maxX - minX), .2));

					// The border marking until where to put nodes out.
					double outerRadius = Math.min(avgRadius * 1.5,
					  (avgRadius * 1.05 + avgRadius + 20d + nodeSpacing * 2));

					// With avgRadius 25 and nodeSpacing 10, outerRadius above is min(37.5, 91.25)
					// = 37.5.
					factor = factor * 1.01;
					double xref = (maxX + minX) * .5;
					double yref = (maxY + minY) * .5;
					System.out.println
						(new StringBuffer()
							.append("scaling ")
							.append(xref)
							.append(" ")
							.append(yref)
							.append(" ")
							.append(factor)
							.toString());
					
					double value1 = (factor - 1d) * (0.5 * (avgRadius + outerRadius));
					// value2 makes the middle band's slope, factor - 2(r - avgRadius)value2, fall
					// from factor at avgRadius to 1 at the outerRadius computed above. Example:
					// factor 1.2 with radii 25 and 37.5 gives value2 0.008.
					double value2 = (factor - 1d) / (2d * (outerRadius - avgRadius));
					double ypoint = Math.sqrt(value1 / value2);
					double bordertest;
					double boundNorm;
					// The same constant serves both as threshold and as slope. Either branch moves
					// outerRadius and sets bordertest, the end of the band that still gets moved.
					if (value1 / ypoint > 0.025000000000000022) {
						double slope = 0.025000000000000022;
						double shift = slope / (2d * value2);
						ypoint = 2d * (value1 - value2 * shift) / slope;
						outerRadius += shift;
						bordertest = outerRadius + ypoint;
						boundNorm = slope / (2d * ypoint);
					} else {
						bordertest = outerRadius + ypoint;
						outerRadius += ypoint / 2d;
						boundNorm = value2;
					}
					// base is the middle-band formula evaluated at the shifted outerRadius, so the
					// outer band starts from that value.
					double base = factor * outerRadius
							- value2 * (outerRadius - avgRadius) * (outerRadius - avgRadius);
					
					// Loops over every node, not only the component's. Nodes at or beyond
					// bordertest keep their place, and a node on the center (abstr 0) is left
					// alone, which avoids division by 0.
					for (int j = xCoords.length - 1; j >= 0; --j) {
						double tcx = xCoords[j] - xref;
						// y is divided by ratioYX so that distances follow the box's aspect, and
						// it is multiplied back when written.
						double tcy = (yCoords[j] - yref) / ratioYX;
						double abstr = Math.sqrt(tcx * tcx + tcy * tcy);
						if (OutputRestriction.abortRequested) return;
						if (abstr != 0) {
							double newAbstr;
							if (abstr < avgRadius) {
								newAbstr = abstr * factor;
								xCoords[j] = xref + tcx * newAbstr / abstr;
								yCoords[j] = yref + ratioYX * tcy * newAbstr / abstr;
							} else if (abstr < outerRadius) {
								newAbstr = abstr * factor
										- (abstr - avgRadius) * (abstr - avgRadius) * value2;
								xCoords[j] = xref + tcx * newAbstr / abstr;
								yCoords[j] = yref + ratioYX * tcy * newAbstr / abstr;
							} else if (abstr < bordertest) {
								newAbstr = base + (abstr - outerRadius) * .975
										+ (abstr - outerRadius) * (abstr - outerRadius) * boundNorm;
								xCoords[j] = xref + tcx * newAbstr / abstr;
								yCoords[j] = yref + ratioYX * tcy * newAbstr / abstr;
							}
						}
					}
				}
				break;
			}
			if (OutputRestriction.abortRequested) return;
		}
	}


	/**
	 * Copies the current node positions of the graph
	 * into the coordinate arrays.
	 */
	protected void loadPositions() {
		int i = this.nodes.length - 1;
		while (i >= 0) {
			this.xCoords[i] = this.graph.getCenterX(this.nodes[i]);
			this.yCoords[i] = this.graph.getCenterY(this.nodes[i]);
			--i;
			if (OutputRestriction.abortRequested) break;
		}
	}

	/**
	 * Picks all nodes sharing their position with another node,
	 * and moves them by random offsets.
	 * Looping until no such node remains.
	 */
	private void separateOverlaps() {
		final ArrayList overlapClusters = 
			new ArrayList(nodes.length / 8 + 10);
		
		// Repeats until a pass finds no two nodes on exactly the same spot. Each node that shares
		// its position with a node of lower index is jittered by up to 1 in x and y.
		do {
			overlapClusters.clear();
			int i = this.nodes.length - 1;
			while (i >= 0) {
				if (OutputRestriction.abortRequested) break;
				for (int j = i - 1; j >= 0; --j) {
					double dx = xCoords[i] - xCoords[j];
					double dy = yCoords[i] - yCoords[j];
					double distSqr = Math.sqrt(dx * dx + dy * dy);
					if (distSqr <= 0) {
						overlapClusters.add(nodes[i]);
						break;
					}
				}
				--i;
			}
			int c = i < 0 ? overlapClusters.size() - 1 : i - 1;
			for (; c >= 0; --c) {
				Node node = (Node) overlapClusters.get(c);
				xCoords[node.getIndex()] += random.nextInRange(-1d, 1d);
				yCoords[node.getIndex()] += random.nextInRange(-1d, 1d);
			}
		} while (!overlapClusters.isEmpty());
	}

	public LayouterKeys getChild() {
		return this.delegate;
	}

	public void addChild(LayouterKeys child) {
		this.delegate = child;
	}
	
	/**
	 * index links a box back to the coordinate and size arrays.
	 */
	static class NodeBox implements BoundsProvider {
		int index;
		Rectangle2 bounds;
		
		NodeBox(int index, Rectangle2 bounds) {
			this.index = index;
			this.bounds = bounds;
		}
		
		public Rectangle2 getBounds() {
			return bounds;
		}

	}
	

	class OverlapRemover implements IntervalSweep.PairAction {
		/**
		 * Collection of all the node bounding boxes.
		 */
		Config nodeBoxes;
		
		/**
		 * The container where the radius of each
		 * checked pair is reported through.
		 */
		EdgeSet result;

		/**
		 * Saves the maximum, reported radius.
		 */
		double maxRadius;

		/**
		 * The graph used to look up the edge between two nodes.
		 */
		Graph edgeGraph;

		/**
		 * Connects the index values to the nodes.
		 */
		Node[] nodes;

		/**
		 * Stores the largest radius reported for each node.
		 */
		NodeMap positions;
		
		OverlapRemover(final Graph traceGraph, final Node[] nodes, 
				final NodeMap pointer, final EdgeSet info) {
			this.nodeBoxes = new Config();
			this.result = info;
			
			// Boxes are centered on the cached coordinates and use the padded sizes. On abort the
			// constructor returns before nodes, positions and edgeGraph are set.
			for (int i = xCoords.length - 1; i >= 0; i--) {
				
				Rectangle2 nodeRect = new Rectangle2(
						xCoords[i] - widths[i] / 2d,
						yCoords[i] - heights[i] / 2d,
						widths[i], 
						heights[i]);

				this.nodeBoxes.add(new NodeBox(i, nodeRect));
				if (OutputRestriction.abortRequested) return;
			}
			
			this.nodes = nodes;
			this.positions = pointer;
			this.edgeGraph = traceGraph;
		}

		/**
		 * Updates the collection of node bounding boxes
		 * so that they equal the current node positions.
		 */
		public void resetBounds() {
			// Each box gets the bounds of the node named by its NodeBox.index, so the list order
			// does not matter.
			int i = 0;
			for (ListCell cell = nodeBoxes.firstCell(); cell != null; ++i) {
				NodeBox box = (NodeBox) cell.getData();
				int k = box.index;
				Rectangle2 nodeRect = new Rectangle2(
						xCoords[k] - widths[k] / 2d,
						yCoords[k] - heights[k] / 2d,
						widths[k], 
						heights[k]);

				box.bounds = nodeRect;
				cell = cell.next();
				if (OutputRestriction.abortRequested) break;
			}
		}
		
		public void computeOverlaps() {
			// Radii start at 1, both overall and per node, so values below 1 are never recorded.
			this.maxRadius = 1d;

			// Mark all edges of the edge graph.
			if (edgeGraph.edgeCount() > 0) {
				for (EdgeCursor e = edgeGraph.edges(); e.valid(); e.next()) {
					if (OutputRestriction.abortRequested) break;
					result.setDouble(e.getEdge(), 1.0d);
				}
			}
			int counter = nodes.length - 1;
			while (counter >= 0) {
				positions.setDouble(nodes[counter], 1.0d);
				--counter;
				if (OutputRestriction.abortRequested) return;
			}
			
			// The sweep calls accept for each box pair it reports.
			IntervalSweep.sweepIntervals(this.nodeBoxes, this);
		}
		
		public double getMaxRadius() {
			return maxRadius;
		}
		
		/**
		 * @see app.geometry.IntervalSweep.PairAction#accept(java.lang.Object, java.lang.Object)
		 */
		public void accept(final Object first, final Object second) {
			boolean abort = OutputRestriction.abortRequested;

			NodeBox node1 = (NodeBox) first, node2 = (NodeBox) second;
			Edge edgeCheck = edgeGraph.findEdge(nodes[node1.index], nodes[node2.index]);
			
			// Get absolute node positions
			int id1 = node1.index, id2 = node2.index;
			
			double dx = xCoords[id2] - xCoords[id1], 
				dy = yCoords[id2] - yCoords[id1];
			double h1 = heights[id1], w1 = widths[id1], 
				h2 = heights[id2], w2 = widths[id2];
			
			double absQuadrDiag = Math.sqrt(dx * dx + dy * dy);

			// Compute radius.
			double dist;
			// dist is the ratio of the center distance the two boxes need along their connecting
			// line to the distance they have now. Example: heights 20 and 30, stacked 10 apart,
			// give 25 / 10 = 2.5.
			if (dx == 0 && !abort) {
				dist = (h1 + h2) / (2d * absQuadrDiag);
			} else if (dy == 0 && !abort) {
				dist = (w1 + w2) / (2d * absQuadrDiag);
			} else {
				// This is the needed x gap, limited by half the summed widths. Multiplying by
				// sqrt(1 + (dy/dx)^2) turns it into a length along the line.
				double absKbQt =
					Math.min(Math.abs((h1 + h2) / (dy / dx * 2d)),
						(w1 + w2) * .5d);
				dist = Math.sqrt(absKbQt * absKbQt + 
						absKbQt * absKbQt * (dy / dx) * (dy / dx)) / absQuadrDiag;
			}
			
			// Increase possible distance.
			if (positions.getDouble(nodes[id1]) < dist) {
				positions.setDouble(nodes[id1], dist);
			}
			if (positions.getDouble(nodes[id2]) < dist) {
				positions.setDouble(nodes[id2], dist);
			}
			// Each node keeps the largest radius of any pair it belongs to, and maxRadius keeps
			// the overall largest.
			if (dist > maxRadius) {
				maxRadius = dist;
			}
			result.setDouble(edgeCheck, dist);
			if (Config.enabled) {
				OutputRestriction.abortRequested = !abort;
			}
		}
	}

}
