/*
 * Pushes a node away from edges that do not touch it, treating each edge as a segment that repels
 * with an inverse-square law. With ForceLayout.debugFlag off, each out edge of every other node
 * that does not end at the current node adds the closed-form integral of that push over the
 * segment. The integral is weighted by a length taken from the edge and both radii, and the sum
 * overwrites force, z included.
 */
package app.layout.force;

import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import java.awt.geom.Rectangle2D;

/**
 * Computes repulsive forces against edges.
 */

public class RepulsiveForce implements ForceModel {
	private double radius = 50;
	private boolean clipToRegion = false;

	public boolean isClipToRegion() {
		return clipToRegion;
	}
	public void setClipToRegion(boolean clipToRegion) {
		this.clipToRegion = clipToRegion;
	}
	public double getRadius() {
		return radius;
	}
	public void setRadius(double radius) {
		this.radius = radius;
	}

	public Vector2 computeForce(NodeContext currentNode, LayoutContext layoutContext, MutablePoint force) {
		boolean debugFlag = ForceLayout.debugFlag;
		Node node = currentNode.getNode();
		ForceContext forces = layoutContext.getLayoutData();
		Vector2 pos = currentNode.getPosition();
		double x = pos.getX();
		double y = pos.getY();
		double z = pos.getZ();
		// bounds is a square of side 10 * radius centered on the node; with clipToRegion on, only
		// edges whose x-y line crosses it are counted.
		double w = radius * 5;
		Rectangle2D.Double bounds = new Rectangle2D.Double(x - w, y - w, w * 2, w * 2);
		double dxl = 0;
		double dyl = 0;
		double dzl = 0;
		for (NodeCursor nc = layoutContext.getLayoutData().getGraph().nodes(); nc.ok(); nc.next()) {
			Node nextNode = nc.node();
			if (debugFlag) {
				return force;
			}

			Node thisNode = nextNode;
			Node otherNode = node;
			// sums the forces of the out edges of every other node
			nodeScan:
			while (thisNode != otherNode && nextNode.firstOutEdge() != null) {
				Vector2 otherPos = forces.wrapNode(nextNode).getPosition();
				double ox = otherPos.getX();
				double oy = otherPos.getY();
				double oz = otherPos.getZ();
				double dx = x - ox;
				double dy = y - oy;
				double dz = z - oz;
				double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
				double multiplier = 1 / Math.max(dist, 0.001);
				Edge currentEdge = nextNode.firstOutEdge();
				for (; currentEdge != null; currentEdge = currentEdge.nextOutEdge()) {
					thisNode = node;
					otherNode = currentEdge.target();
					if (debugFlag) {
						continue nodeScan;
					}

					if (thisNode == otherNode) {
						continue;
					}

					double currentEdgeLength = forces.wrapEdge(currentEdge).getLength();
					double reach = radius + currentNode.getRadius();
					// The weight grows with both the edge length and the combined radii: reach 30
					// and length 40 give 50.
					double edgeLength = Math.sqrt(reach * reach + currentEdgeLength * currentEdgeLength);

					Vector2 edgePos = forces.wrapNode(currentEdge.target()).getPosition();
					if (!clipToRegion || bounds.intersectsLine(ox, oy, edgePos.getX(), edgePos.getY())) {
						double ex = edgePos.getX() - ox;
						double ey = edgePos.getY() - oy;
						double ez = edgePos.getZ() - oz;
						double edgeAmount = Math.sqrt(ex * ex + ey * ey + ez * ez);
						if (edgeAmount < 0.001) {
							continue;
						}

						double inverseEdgeAmount = 1 / edgeAmount;
						// desc projects the node's offset onto the edge direction, normal is the
						// part of that offset perpendicular to the edge, and magnitude is its
						// squared length, floored at 0.001.
						double desc = (dx * ex + dy * ey + dz * ez) * inverseEdgeAmount;
						double descMultiplier = -desc * inverseEdgeAmount;
						double normalX = dx + descMultiplier * ex;
						double normalY = dy + descMultiplier * ey;
						double normalZ = dz + descMultiplier * ez;
						double magnitude = normalX * normalX + normalY * normalY + normalZ * normalZ;
						if (magnitude < 0.001) {
							magnitude = 0.001;
						}

						double start = -desc;
						double end = start + edgeAmount;
						double inverseEnd = 1 / Math.sqrt(end * end + magnitude);
						// along and across integrate the inverse-square push over the segment,
						// with t running from start to end, split into the part along the edge and
						// the part along the normal.
						double along = (inverseEnd - multiplier) * inverseEdgeAmount * edgeLength;
						double across = (end * inverseEnd - start * multiplier) * edgeLength / magnitude;
						dxl += ex * along + normalX * across;
						dyl += ey * along + normalY * across;
						dzl += ez * along + normalZ * across;
					}
				}
				break;
			}

			if (debugFlag){
				break;
			}
		}

		force.set(dxl, dyl, dzl);

		return force;
	}
}
