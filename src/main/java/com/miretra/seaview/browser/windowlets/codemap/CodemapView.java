package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.actions.LayeringViewer;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The code map of a model: its hierarchy as nested cells, the children of each container in rows
 * by level, so that every item stands above the items it depends on. Of items in a cycle, the
 * first reached stands above the others.
 */
public class CodemapView extends LayeringViewer {

	/** The fill of containers, and of the items that stand for code. */
	public static final Color FOLDER_COLOR = new Color(0xdde8f4), ITEM_COLOR = new Color(0xfff3c4);

	public CodemapView(ViewSettings settings) {
		super(settings);
	}

	/**
	 * A code map of the browser, with its mouse handler and popup menu.
	 */
	public CodemapView(com.miretra.widgets.icons.Palette palette, com.miretra.widgets.layering.actions.DiagramCanvasBase cellHandler,
			com.miretra.widgets.popup.PopupMenuBuilder popup, ViewSettings settings, boolean editable,
			com.miretra.widgets.DiagramController controller) {
		super(palette, cellHandler, popup, settings, editable, controller);
	}

	/**
	 * Shows the model's hierarchy, with the containers down to depth levels open.
	 *
	 * @return the layering shown
	 */
	public LayeringSystem showModel(ModelComponent model, int depth) {
		LayeringSystem system = new LayeringSystem(model.view != null ? model.view.getSeparatorChar() : '.');
		LayerCollection layering = system.addModel();
		layering.setName(model.root.getName(true));
		addChildren(layering, model.root, depth);
		setModel(layering);
		return system;
	}

	public static void addChildren(Grid grid, Element2 parent, int depth) {
		List rows = levelize(parent);
		for (int r = rows.size() - 1; r >= 0; r--) {
			CellGroup row = grid.addRow();
			for (Iterator i = ((List) rows.get(r)).iterator(); i.hasNext();) {
				Element2 element = (Element2) i.next();
				Cell cell = row.addCell();
				cell.setName(element.getName(true));
				cell.setElement(element);
				cell.setColor(element.isFolder() ? FOLDER_COLOR : ITEM_COLOR);
				if (element.hasChildren()) {
					addChildren(cell.getNestedGrid(), element, depth - 1);
					cell.setExpanded(depth > 0);
				}
			}
		}
	}

	/**
	 * @return the children of parent by level, the lowest (depending on no sibling) first
	 */
	static List levelize(Element2 parent) {
		Graph graph = parent.getGraph(false);
		Map levels = new HashMap();
		List rows = new ArrayList();
		for (Iterator i = parent.getChildren().iterator(); i.hasNext();) {
			Element2 child = (Element2) i.next();
			Node node = graph.findNode(child.getKey());
			int level = node == null ? 0 : levelOf(node, levels);
			while (rows.size() <= level)
				rows.add(new ArrayList());
			((List) rows.get(level)).add(child);
		}
		return rows;
	}

	/**
	 * One more than the highest level of the nodes this one depends on; a node met again while
	 * its own level is being found (a cycle) adds nothing.
	 */
	public static int levelOf(Node node, Map levels) {
		Integer known = (Integer) levels.get(node);
		if (known != null)
			return known.intValue();
		levels.put(node, Integer.valueOf(-1));
		int level = 0;
		for (Iterator i = node.getEdges(Edge.START_SIDE).iterator(); i.hasNext();) {
			Node target = ((Edge) i.next()).to;
			if (target != node)
				level = Math.max(level, levelOf(target, levels) + 1);
		}
		levels.put(node, Integer.valueOf(level));
		return level;
	}

	/**
	 * @return the part of the diagram the camera shows
	 */
	public PBounds computeViewBounds() {
		return getCamera().getViewBounds();
	}
}
