/*
 * Selects the code-base items of a graph to show for an architecture diagram, relative to an
 * optional selected cell. collect walks every graph node, asks the diagram for that node's cell,
 * and keeps the node's element when matches accepts the pair. Subclasses supply matches along with
 * the title, hint and label texts. UnassociatedGlobalFilter replaces collect so that it looks
 * across every diagram of the layering system instead of one.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeSet;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;

public abstract class AssociationFilter {

	public abstract boolean matches(RuntimeCell cell, RuntimeCell selected);

	public abstract String getTitle();

	public abstract String getHint();

	public abstract String getLabel(RuntimeCell selected);

	/**
	 * True when the filter has a hint; the unassociated and excluded filters return null and so
	 * have none.
	 */
	public final boolean hasHint() {
		return getHint() != null;
	}

	/**
	 * Overridden to true by UnassociatedGlobalFilter.
	 */
	public boolean isGlobal() {
		return false;
	}

	/**
	 * The cell passed to matches is whatever lr.getCell gives for the node, which may be null when
	 * the node has no cell in this diagram. Each kept node's element must be an Element2 or the
	 * cast fails.
	 */
	public NodeSet collect(Graph graph, LayeringRuntime lr, RuntimeCell selected) {

		NodeSet ns = new NodeSet();

		NodeIterator ni = graph.nodes();

		Node n;

		while (ni.hasNext()) {

			n = ni.next();

			if (matches(lr.getCell(n), selected))
				ns.add((Element2) n.element);

		}

		return ns;

	}

	public static class IndirectFilter extends AssociationFilter {

		@Override
		public String getTitle() {
			return "Items indirectly associated with the selected cell";
		}

		@Override
		public String getHint() {
			return "<html>Select a cell in an architecture diagram to view its indirectly associated code-base items.";
		}

		@Override
		public boolean matches(RuntimeCell cell, RuntimeCell selected) {

			// Accepts the selected cell itself and every cell it is an ancestor of; nothing
			// matches when no cell is selected.
			return selected != null
					&& (selected == cell || selected.isAncestorOf(cell));

		}

		@Override
		public String getLabel(RuntimeCell selected) {

			return selected == null ? "Indirectly associated items (this diagram)"
					: "Items indirectly associated with '"+selected.getDisplayName()+"' (this diagram)";

		}

	}

	public static class DirectFilter extends AssociationFilter {

		@Override
		public String getTitle() {
			return "Items directly associated with the selected cell";
		}

		@Override
		public String getHint() {
			return "<html>Select a cell in an architecture diagram to view its directly associated code-base items.";
		}

		@Override
		public boolean matches(RuntimeCell cell, RuntimeCell selected) {

			// Identity comparison: only the selected cell itself matches, not its descendants.
			return selected != null
					&& selected == cell;

		}

		@Override
		public String getLabel(RuntimeCell selected) {

			return selected == null ? "Directly associated items (this diagram)"
					: "Items directly associated with '"+selected.getDisplayName()+"' (this diagram)";

		}

	}

	public static class UnassociatedGlobalFilter extends AssociationFilter {

		@Override
		public String getTitle() {
			return "Items not associated with a cell in any diagram";
		}

		@Override
		public String getHint() {
			// no hint
			return null;
		}

		@Override
		public final NodeSet collect(Graph graph, LayeringRuntime lr, RuntimeCell selected) {

			NodeSet ns = new NodeSet();

			NodeIterator ni = graph.nodes();

			Node n;
			boolean foundElsewhere;

			while (ni.hasNext()) {

				n = ni.next();

				foundElsewhere = false;

				for (int i = 0; (!foundElsewhere) && i < lr.getLayeringSystem().getModelCount(); i++)
					if (((LayeringRuntime)lr.getLayeringSystem().getModel(i)).getCell(n) != null)
						foundElsewhere = true;

				if (! foundElsewhere)
					ns.add((Element2) n.element);

			}

			return ns;

		}

		@Override
		public boolean matches(RuntimeCell cell, RuntimeCell selected) {
			// not applicable
			return false;
		}

		@Override
		public boolean isGlobal() {
			return true;
		}

		@Override
		public String getLabel(RuntimeCell selected) {
			return "Unassociated items (all diagrams)";
		}
	}

	public static class UnassociatedLocalFilter extends AssociationFilter {

		@Override
		public String getTitle() {
			return "Items not associated with any cells in this diagram";
		}

		@Override
		public String getHint() {
			// no hint
			return null;
		}

		@Override
		public boolean matches(RuntimeCell cell, RuntimeCell selected) {
			// A null cell means the node has no cell in this diagram.
			return cell == null;
		}

		@Override
		public String getLabel(RuntimeCell selected) {
			return "Unassociated items (this diagram)";
		}
	}

	public static class ExcludedFilter extends AssociationFilter {

		@Override
		public String getTitle() {
			return "Items explicitly excluded from this diagram";
		}

		@Override
		public String getHint() {
			// no hint
			return null;
		}

		@Override
		public boolean matches(RuntimeCell cell, RuntimeCell selected) {
			// Nodes without a cell in this diagram are never reported as excluded.
			return cell != null && cell.isExcluded();
		}

		@Override
		public String getLabel(RuntimeCell selected) {
			return "Excluded items (this diagram)";
		}

	}

}
