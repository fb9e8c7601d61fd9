/*
 * Pushes a node back toward the middle of a rectangle whose corners are rounded with cornerRadius,
 * and can shift all nodes so the layout's center matches the rectangle's center. The bounds
 * setters keep centerX and centerY in step with x, y, width and height, and computeForce measures
 * each node against those centers. Near a corner, computeCornerForce works out the push for one
 * quadrant and computeForce flips its signs for the other three.
 */
package app.layout.force;

import y.graph.NodeCursor;

/**
 * Keeps nodes inside a rectangle with rounded corners.
 */
public class ContainmentForce implements ForceModel, LabelPass {
	private double cushion = 0.5;

	private double cornerRadius = 50;

	private double width;
	private double height;
	private double x;
	private double y;

	/**
	 * These are evaluated while x, y, width and height are still zero, so both centers start at 0
	 * until setBounds or a setter recomputes them.
	 */
	private double centerX = x + width / 2;
	private double centerY = y + height / 2;

	public void setBounds(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		centerX = this.x + this.width / 2;
		centerY = this.y + this.height / 2;
	}

	public double getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(double cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public double getCushion() {
		return cushion;
	}

	public void setCushion(double cushionFactor) {
		this.cushion = cushionFactor;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
		centerY = y + height / 2;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
		centerX = x + width / 2;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
		centerX = x + width / 2;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
		centerY = y + height / 2;
	}

	public ContainmentForce() {
	}

	public ContainmentForce(double x, double y, double width, double height, double cornerRadius) {
		setBounds(x, y, width, height);
		this.cornerRadius = cornerRadius;
	}

	public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {

		boolean debugFlag = ForceLayout.debugFlag;
		if (width <= 0 || height <= 0) {
			return force;
		}

		Vector2 currentNode = node.getPosition();
		// dcx and dcy are the half-extents of the inner box left after taking cornerRadius off
		// each side; with x = y = 0, width 300, height 200 and cornerRadius 50 they are 100 and
		// 50, so the inner box runs from (50, 50) to (250, 150).
		double dcx = (width - 2 * cornerRadius) / 2;
		double dcy = (height - 2 * cornerRadius) / 2;

		double dx = centerX - currentNode.getX();
		double dy = centerY - currentNode.getY();
		// dx and dy point from the node to the center, so a node is in a corner when it lies past
		// the inner box on both axes; the offsets passed on are measured from that inner corner
		// and are positive.
		if (-dx > dcx && -dy > dcy) {
			computeCornerForce(currentNode.getX() - (centerX + dcx), currentNode.getY() - (centerY + dcy), force);
			return force;
		} else if (dx > dcx && -dy > dcy) {
			computeCornerForce(-currentNode.getX() + (centerX - dcx), currentNode.getY() - (centerY + dcy), force);
			force.setX(-force.getX());
			return force;
		} else if (dx > dcx && dy > dcy) {
			computeCornerForce(-currentNode.getX() + (centerX - dcx), -currentNode.getY() + (centerY - dcy), force);
			force.setX(-force.getX());
			force.setY(-force.getY());
			return force;
		} else if (-dx > dcx
				&& dy > dcy) {
			computeCornerForce(currentNode.getX() - (centerX + dcx), -currentNode.getY() + (centerY - dcy), force);
			force.setY(-force.getY());
			return force;
		}
		horizontal:
		{
			// With ForceLayout.debugFlag off, only the axis on which the node is past the inner
			// box gets a push, which is 0 at the inner box and 1 at the outer edge: with the
			// example bounds, x = 20 gives dx = 130 and a push of 30 / 50 = 0.6. The early returns
			// leave y as passed in.
			if (dx > 0) {
				if (dx > dcx) {
					force.setX((dx - dcx) / cornerRadius);
					return force;
				}
				force.setX(0);

				if (!debugFlag) {
					break horizontal;
				}
			}
			if (-dx > dcx) {
				force.setX((dx + dcx) / cornerRadius);

				return force;
			} else {
				force.setX(0);
			}
		}
		if (dy > 0
				) {
			if (dy > dcy) {
				force.setY((dy - dcy) / cornerRadius);

				return force;
			} else {
				force.setY(0);
			}
			if (!debugFlag) {
				return force;
			}
		}
		if (-dy > dcy) {
			force.setY((dy + dcy) / cornerRadius);

			return force;
		}

		force.setY(0);
		return force;
	}

	private void computeCornerForce(double dx, double dy, MutablePoint force) {
		boolean debugFlag = ForceLayout.debugFlag;

		double fx = 0;
		double fy = 0;

		// fr is the cushion radius, 25 for cornerRadius 50 and cushion 0.5. A node far more along
		// one axis than the other is pulled back on that axis only: dx = 40, dy = 10 gives fx =
		// -0.8, fy = 0.
		double fr = cornerRadius * cushion;
		if (dx - fr >= dy) {
			fx = -dx / cornerRadius;
			if(!debugFlag) {
				force.setX(fx);
				force.setY(fy);
				return;
			}
		}

		if (dy - fr >= dx) {
			fy = -dy / cornerRadius;
			if(!debugFlag) {
				force.setX(fx);
				force.setY(fy);
				return;
			}
		}

		if (dx < fr && dy < fr && Math.sqrt(dx * dx + dy * dy) <= fr) {
			fx = -dx / cornerRadius;
			fy = -dy / cornerRadius;
			if(!debugFlag) {
				force.setX(fx);
				force.setY(fy);
				return;
			}
		}

		// (o, o) is the lower point on the diagonal dx = dy at distance fr from the node, and the
		// force points there with length (fr + o) / cornerRadius; the branches above leave |dx -
		// dy| below fr, which keeps the square root's argument positive.
		double p = (dx + dy) / 2;
		double q = Math.sqrt(fr * fr - (dx - dy) * (dx - dy) / 2);
		double o = p - q * 0.7071067811865476;

		double div = (fr + o) / (cornerRadius * fr);
		fx = (o - dx) * div;
		fy = (o - dy) * div;
		force.setX(fx);
		force.setY(fy);
	}

	// Moves all nodes so that the layout's center lies on the rectangle's center.
	public void process(LayoutContext layoutContext, ForceLayout layouter) {
		boolean debugFlag = ForceLayout.debugFlag;

		// mx and my are the offset from the layouter's getX and getY to the rectangle's center,
		// which is added to each node's own center before it is passed on.
		double mx = centerX - layouter.getX();
		double my = centerY - layouter.getY();
		for (NodeCursor nc = layouter.getGraph().nodes(); nc.ok(); nc.next()) {
			ForceLayout.NodeState nodeData = layouter.getNodeState(nc.node());
			nodeData.moveAlongX(mx + nodeData.getCenterX());
			nodeData.moveAlongY(my + nodeData.getCenterY());
			if (debugFlag) {
				break;
			}
		}

	}


}
