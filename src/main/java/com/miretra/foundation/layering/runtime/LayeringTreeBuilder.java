/*
 * Builds a tree under the collaboration model's root that mirrors a diagram's cells. Each cell
 * becomes a CellMetaNode, the cells of its nested grid become child meta nodes, and its source
 * nodes become CellEntityNode leaves. The loader, title, description, attributes and
 * model-building methods of the builder contract throw UnsupportedOperationException.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.filter.Applicable;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.xb.TreeHandler;
import com.miretra.foundation.xb.TreeLoader;
import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.job.Job;

import java.util.List;
import java.util.Set;

public class LayeringTreeBuilder extends ViewBuilder implements TreeHandler {

	private final TreeLoader loader;
	private final ModelComponent collaboration;

	private final boolean warnOnMissing = false;

	public LayeringTreeBuilder(Graph graph) throws Exception {
		// The loader and the collaboration model are built over the same graph, with this object
		// as the tree handler.
		this.loader = new TreeLoader(graph, this);
		this.collaboration = new ModelComponent(loader, this);
	}

	public void buildForLayering(Grid grid) {
		// Adds one subtree for each cell that grid.getCells(false) returns, all under the same
		// collaboration root.
		for (RuntimeCell cell : (List<RuntimeCell>) grid.getCells(false))
			buildNodes(cell, collaboration.root, "");
	}

	public CellMetaNode buildTree(RuntimeCell cell) {
		return buildNodes(cell, collaboration.root, "");
	}

	/**
	 * Recursive: a nested grid holding cells B and C under cell A yields A's meta node with B's
	 * and C's meta nodes as children. pad grows by four spaces per level to indent the warnings.
	 */
	private CellMetaNode buildNodes(RuntimeCell cell, Element2 parent, String pad) {

		CellMetaNode root = new CellMetaNode(cell);
		parent.addChild(root);

		Element2 e;

		for (Node node : (Set<Node>) cell.getSources()) {

            if (node.element instanceof Assembly) {

                Assembly assembly = (Assembly) node.element;

                e = collaboration.getElement(node);

                // An entity leaf is added only when the collaboration model has no element for the
                // node yet; nodes whose element is not an Assembly are only logged.
                if (e == null)
                    root.addChild(new CellEntityNode(node, assembly));

            } else if (node.element != null)
                HeadwayLogger.warning(pad
                        + "    No EntityNode instance found: " + node.element.getClass().getName());
            else
                HeadwayLogger.warning(pad
                        + "    No EntityNode found: node.object is NULL");

		}

		if (cell.hasNestedGrid())
			for (RuntimeCell rc : (List<RuntimeCell>) cell.getNestedGrid().getCells(false))
				buildNodes(rc, root, pad + "    ");

		return root;

	}

	public ModelComponent getCollaboration() {
		return this.collaboration;
	}

	public TreeLoader createLoader(Job job) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The name of the tree's root.
	 */
	public String getLabel() {
		return "Layering";
	}

	public String getTitle() {
		throw new UnsupportedOperationException();
	}

	public String getDescription() {
		throw new UnsupportedOperationException();
	}

	public Measure getAttributes() {
		throw new UnsupportedOperationException();
	}

	public Applicable getApplicable() {
		return null;
	}

	@Override
	protected ModelComponent buildModel(XbModel loader, Job job,
			ViewSettings context) {

		// settings is stored before the exception is thrown.
		this.settings = context;
		throw new UnsupportedOperationException();

	}

	public boolean isAutoExpanded() {
		return false;
	}

	public boolean isSortable() {
		return false;
	}

	public boolean isFiltered() {
		return false;
	}
}
