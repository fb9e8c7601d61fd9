/*
 * A layout stage that runs only when the graph carries a source or target port-candidate map. It
 * then temporarily replaces the maps under the two port-constraint keys with per-edge ArrowEnd
 * sets for the child layouter, and restores or removes them afterwards. The port style comes from
 * the child when that is an AbstractLayouter and otherwise stays 0. Without either candidate map
 * the child runs directly.
 */
package layout.hierarchic;

import java.util.Collection;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import app.geometry.Point2;
import app.layout.AbstractLayoutStage;
import app.layout.AbstractLayouter;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;
import app.layout.PortConstraintKeys;

class PortConstraintAligner extends AbstractLayoutStage {
	private byte portStyle = (byte)0;

	public boolean canLayout(LayoutGraph graph) {
		return true;
	}

	public void doLayout(LayoutGraph graph) {
		if (this.getChild() instanceof AbstractLayouter) {
			this.portStyle = ((AbstractLayouter)this.getChild()).getPortStyle();
		}

		DataMap sourcePortConstraints = graph.getDataMap(PortConstraint2.SOURCE_CANDIDATES_KEY);
		DataMap targetPortConstraints = graph.getDataMap(PortConstraint2.TARGET_CANDIDATES_KEY);

		if (sourcePortConstraints == null && targetPortConstraints == null) {
			this.getChild().doLayout(graph);
			return;
		}

		// Read before setDataMap below overwrites the keys, so they hold the caller's maps and can
		// be put back afterwards.
		DataMap existingSourceArrowEnds = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		DataMap existingTargetArrowEnds = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		EdgeSet sourceEdges = graph.createEdgeSet();
		graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceEdges);
		EdgeSet targetEdges = graph.createEdgeSet();
		graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetEdges);

		for(EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			// Each edge gets the ArrowEnd stored for it in the caller's port-constraint map;
			// failing that, the single candidate from the candidate map; otherwise null.
			ArrowEnd port = this.getPortConstraint(edge, true, sourcePortConstraints, targetPortConstraints, existingSourceArrowEnds, existingTargetArrowEnds, graph);
			sourceEdges.put(edge, port);
			port = this.getPortConstraint(edge, false, sourcePortConstraints, targetPortConstraints, existingSourceArrowEnds, existingTargetArrowEnds, graph);
			targetEdges.put(edge, port);
		}

		// The child must run while the edge sets are registered; the caller's maps are restored
		// only afterwards.
		this.getChild().doLayout(graph);
		if (existingSourceArrowEnds != null) {
			graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, existingSourceArrowEnds);
		} else {
			graph.removeDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		}

		graph.removeEdgeSet(sourceEdges);
		if (existingTargetArrowEnds != null) {
			graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, existingTargetArrowEnds);
		} else {
			graph.removeDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		}

		graph.removeEdgeSet(targetEdges);
	}

	private ArrowEnd getPortConstraint(Edge edge, boolean source, DataMap existingSourceConstraints, DataMap existingTargetConstraints, DataMap sourcePortConstraints, DataMap targetPortConstraints, LayoutGraph graph) {
		ArrowEnd constraint = null;
		// The maps checked first are the fifth and sixth arguments, which doLayout fills with the
		// maps previously registered under the port-constraint keys; an ArrowEnd stored there
		// wins.
		if (source && sourcePortConstraints != null) {
			constraint = (ArrowEnd)sourcePortConstraints.get(edge);
		} else if (!source && targetPortConstraints != null) {
			constraint = (ArrowEnd)targetPortConstraints.get(edge);
		}

		if (constraint == null) {
			if (source && existingSourceConstraints != null) {
				Collection constraints = (Collection)existingSourceConstraints.get(edge);
				// A candidate is applied only when it is the only one; empty or multi-candidate
				// collections leave the result null. Its offset, if any, is written as the edge's
				// source point before the child layout runs.
				if (constraints != null && constraints.size() == 1) {
					PortConstraint2 pc = (PortConstraint2)constraints.iterator().next();
					if (pc.hasOffset()) {
						double offsetX = pc.getOffsetX(this.portStyle);
						double offsetY = pc.getOffsetY(this.portStyle);
						graph.setSourcePoint(edge, new Point2(offsetX, offsetY));
					}

					constraint = pc.getArrowEnd(this.portStyle);
					return constraint;
				}
			}

			if (!source && existingTargetConstraints != null) {
				Collection constraints = (Collection)existingTargetConstraints.get(edge);
				if (constraints != null && constraints.size() == 1) {
					PortConstraint2 pc = (PortConstraint2)constraints.iterator().next();
					if (pc.hasOffset()) {
						double offsetX = pc.getOffsetX(this.portStyle);
						double offsetY = pc.getOffsetY(this.portStyle);
						// Mirrors the source branch but writes the target point.
						graph.setTargetPoint(edge, new Point2(offsetX, offsetY));
					}

					constraint = pc.getArrowEnd(this.portStyle);
				}
			}
		}

		return constraint;
	}
}
