package com.miretra.foundation.layering;

import com.miretra.util.ColorParser;
import com.miretra.util.pattern.PatternException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A cell of a diagram. It maps the code items its pattern matches to a place in a row, may hold a
 * nested grid, and keeps the overrides that start from it.
 */
public class Cell extends LayerRule {

	protected final LayeringSystem system;

	private CellGroup group;

	private String name;

	private Layer pattern;

	private final List filters = new ArrayList();

	private boolean invalidPattern = false;

	private CellList nestedGrid;

	/**
	 * Overrides starting here, by target cell, in the order they were added.
	 */
	protected final Map outgoingEdges = new LinkedHashMap();

	/**
	 * Overrides from other cells that end here.
	 */
	protected final List incomingEdges = new ArrayList();

	private boolean expanded = false;

	private boolean transparent = false;

	private boolean pinned = false;

	private boolean inherit = true;

	private boolean explicit = false;

	boolean excluded = false;

	private boolean drillEnabled = true;

	private Color color;

	private Color altColor;

	private String visibility = "public";

	/**
	 * The model element this cell shows in a code map, or null.
	 */
	private com.miretra.foundation.model.Element2 element;

	/**
	 * Overrides read from XML whose targets are resolved once the whole model is loaded.
	 */
	List pendingOverrides;

	public Cell(LayeringSystem system, CellGroup group) {
		this.system = system;
		this.group = group;
	}

	public final com.miretra.foundation.model.Element2 getElement() {
		return element;
	}

	public final void setElement(com.miretra.foundation.model.Element2 element) {
		this.element = element;
	}

	public final LayeringSystem getLayeringSystem() {
		return system;
	}

	public final CellGroup getGroup() {
		return group;
	}

	final void setGroup(CellGroup group) {
		this.group = group;
	}

	/**
	 * The model this cell is in, or null while it is in none.
	 */
	public final LayerCollection getModel() {
		return group != null && group.getGrid() != null ? group.getGrid().getModel() : null;
	}

	/**
	 * The cell whose nested grid holds this one, or null at the top of a model.
	 */
	public final Cell getParent() {
		if (group != null && group.getGrid() instanceof CellList)
			return ((CellList) group.getGrid()).getOwner();
		return null;
	}

	public final boolean isRoot() {
		return getParent() == null;
	}

	public int getDepth() {
		int d = 0;
		for (Cell c = getParent(); c != null; c = c.getParent())
			d++;
		return d;
	}

	/**
	 * The position of this cell in its row.
	 */
	public final int getIndex() {
		return group == null ? -1 : group.indexOfCell(this);
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getShortName() {
		return getDisplayName();
	}

	/**
	 * The name, or the pattern text for a cell without a name.
	 */
	public final String getDisplayName() {
		if (name != null)
			return name;
		return pattern != null ? pattern.toString() : "";
	}

	public final String getDescription() {
		return description;
	}

	/**
	 * The display names from the top of the model down to this cell, joined by "/".
	 */
	public final String getFullName() {
		Cell parent = getParent();
		return parent == null ? getDisplayName() : parent.getFullName() + "/" + getDisplayName();
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	private String description;

	@Override
	public String toString() {
		return getDisplayName();
	}

	/*=========================================================================================*
	 * Pattern
	 *=========================================================================================*/

	public final Layer getPattern() {
		return pattern;
	}

	/**
	 * The pattern as the key of this cell; null when it has none.
	 */
	public final Layer getKey() {
		return pattern;
	}

	public final void setPattern(String text) {
		setPattern(text == null ? null : new Layer(text));
	}

	/**
	 * Sets the pattern and builds one name filter for each comma-separated part of it.
	 */
	public final void setPattern(Identifiable layer) {
		if (layer != null && !(layer instanceof Layer))
			layer = new Layer(layer.getPattern(), layer.getModule());
		this.pattern = (Layer) layer;
		filters.clear();
		invalidPattern = false;
		if (pattern == null)
			return;
		String[] parts = pattern.getPattern().split(",");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() == 0)
				continue;
			try {
				filters.add(new NameFilter(parts[i].trim(), system.getSeparator()));
			} catch (PatternException e) {
				invalidPattern = true;
			}
		}
	}

	public final void clearPattern() {
		setPattern((Identifiable) null);
	}

	public final boolean hasInvalidPattern() {
		return invalidPattern;
	}

	public final int getFilterCount() {
		return filters.size();
	}

	public final Filter getFilter(int i) {
		return (Filter) filters.get(i);
	}

	/**
	 * A matching cell has a pattern of its own that can match code items.
	 */
	public final boolean isMatching() {
		return !filters.isEmpty();
	}

	public final boolean isPointingAtLayer() {
		return pattern != null;
	}

	/*=========================================================================================*
	 * State
	 *=========================================================================================*/

	public final boolean isExpanded() {
		return expanded;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final boolean isTransparent() {
		return transparent;
	}

	public final boolean isPinned() {
		return pinned;
	}

	/**
	 * A pinned cell keeps its pattern when the grid's settings are applied to another cell.
	 */
	public final void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public final void setInherit(boolean inherit) {
		this.inherit = inherit;
	}

	public final boolean isExplicit() {
		return explicit;
	}

	/**
	 * True for the exclusion cell of a model: what it matches is left out of the diagram.
	 */
	public final boolean isExcluded() {
		return excluded;
	}

	/**
	 * Whether the user may drill down into this cell.
	 */
	public final boolean isDrillEnabled() {
		return drillEnabled;
	}

	public final void setDrillEnabled(boolean drillEnabled) {
		this.drillEnabled = drillEnabled;
	}

	/**
	 * The fill colour; with inherited, a cell without one takes its parent's.
	 */
	public final Color getColor(boolean inherited) {
		if (color == null && inherited && getParent() != null)
			return getParent().getColor(true);
		return color;
	}

	public final void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Null: the diagram's style decides.
	 */
	public Color getDefaultColor() {
		return null;
	}

	/**
	 * The text colour; with inherited, a cell without one takes its parent's.
	 */
	public final Color getAltColor(boolean inherited) {
		if (altColor == null && inherited && getParent() != null)
			return getParent().getAltColor(true);
		return altColor;
	}

	public final void setAltColor(Color altColor) {
		this.altColor = altColor;
	}

	public Color getDefaultAltColor() {
		return null;
	}

	/**
	 * "public", or "private" when only cells with the same parent may use this one or be used by
	 * it.
	 */
	public final String getVisibility() {
		return visibility;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isEnabled(boolean filterType) {
		return true;
	}

	/**
	 * A wrapped cell only groups other cells: it has a nested grid and no pattern of its own.
	 */
	public final boolean isWrapped() {
		return pattern == null && hasNestedGrid();
	}

	public final boolean isGroup() {
		return isWrapped();
	}

	/**
	 * A leaf shows no nested cells: it has none, or it is collapsed.
	 */
	public final boolean isLeaf() {
		return !hasNestedGrid() || !expanded;
	}

	/*=========================================================================================*
	 * Nested grid
	 *=========================================================================================*/

	public final boolean hasNestedGrid() {
		return nestedGrid != null && nestedGrid.getRowCount() > 0;
	}

	/**
	 * The nested grid, created empty on first use.
	 */
	public final CellList getNestedGrid() {
		if (nestedGrid == null)
			nestedGrid = system.createPattern(this);
		return nestedGrid;
	}

	public final void removeChildren() {
		if (nestedGrid != null)
			nestedGrid.clearContents();
	}

	/**
	 * True if node lies in this cell's nested grid, at any depth.
	 */
	public final boolean isAncestorOf(Object node) {
		return node instanceof Node && nestedGrid != null && node != nestedGrid
				&& nestedGrid.containsNode((Node) node, true);
	}

	public final boolean containsCell(Cell cell) {
		return isAncestorOf(cell);
	}

	/*=========================================================================================*
	 * Overrides
	 *=========================================================================================*/

	public final Iterator overrideIterator() {
		return outgoingEdges.values().iterator();
	}

	public final CellOverride getEdgeTo(Cell target) {
		return (CellOverride) outgoingEdges.get(target);
	}

	public final List getIncomingEdges() {
		return incomingEdges;
	}

	/**
	 * Adds an override from this cell to target, or returns the one already there.
	 */
	public final CellOverride addDependency(Cell target) {
		CellOverride ov = getEdgeTo(target);
		if (ov == null) {
			ov = system.createOverride(this, target);
			addEdge(ov);
		}
		return ov;
	}

	public final void addEdge(CellOverride ov) {
		outgoingEdges.put(ov.getTarget(), ov);
		ov.getTarget().incomingEdges.add(ov);
	}

	public final void removeOverride(CellOverride ov) {
		if (outgoingEdges.get(ov.getTarget()) == ov)
			outgoingEdges.remove(ov.getTarget());
		ov.getTarget().incomingEdges.remove(ov);
	}

	/**
	 * Cuts every override into and out of this cell and empties it, so nothing still holds it.
	 */
	public final void clearState() {
		for (Iterator it = new ArrayList(outgoingEdges.values()).iterator(); it.hasNext();)
			removeOverride((CellOverride) it.next());
		for (Iterator it = new ArrayList(incomingEdges).iterator(); it.hasNext();) {
			CellOverride ov = (CellOverride) it.next();
			ov.getSource().removeOverride(ov);
		}
		removeChildren();
	}

	/*=========================================================================================*
	 * Copy and XML
	 *=========================================================================================*/

	public void copyFrom(Cell other) {
		this.name = other.name;
		this.description = other.description;
		setPattern(other.pattern);
		this.expanded = other.expanded;
		this.transparent = other.transparent;
		this.pinned = other.pinned;
		this.inherit = other.inherit;
		this.explicit = other.explicit;
		this.drillEnabled = other.drillEnabled;
		this.color = other.color;
		this.altColor = other.altColor;
		this.visibility = other.visibility;
	}

	public void load(Element cellE) {
		name = cellE.getAttributeValue("name");
		description = cellE.getAttributeValue("description");
		setPattern(cellE.getAttributeValue("pattern"));
		expanded = "true".equals(cellE.getAttributeValue("expanded"));
		transparent = "true".equals(cellE.getAttributeValue("transparent"));
		pinned = "true".equals(cellE.getAttributeValue("pinned"));
		explicit = "true".equals(cellE.getAttributeValue("explicit"));
		if (cellE.getAttributeValue("visibility") != null)
			visibility = cellE.getAttributeValue("visibility");
		color = ColorParser.parseColor(cellE.getAttributeValue("color"));
		altColor = ColorParser.parseColor(cellE.getAttributeValue("alt-color"));
		Element gridE = cellE.getChild("grid");
		if (gridE != null)
			getNestedGrid().loadRows(gridE);
		pendingOverrides = new ArrayList(cellE.getChildren("override"));
	}

	/**
	 * Adds the overrides read by load, finding their targets by name in the given model.
	 */
	final void resolveOverrides(Grid model) {
		if (pendingOverrides == null)
			return;
		for (Iterator it = pendingOverrides.iterator(); it.hasNext();) {
			Element ovE = (Element) it.next();
			Cell target = model.findCell(ovE.getAttributeValue("target"));
			if (target != null)
				addDependency(target).setAllowed(!"false".equals(ovE.getAttributeValue("allowed")));
		}
		pendingOverrides = null;
	}

	@Override
	public Element toElement(int target) {
		Element e = new Element("cell");
		if (name != null)
			e.setAttribute("name", name);
		if (description != null)
			e.setAttribute("description", description);
		if (pattern != null)
			e.setAttribute("pattern", pattern.getPattern());
		e.setAttribute("expanded", String.valueOf(expanded));
		if (transparent)
			e.setAttribute("transparent", "true");
		if (pinned)
			e.setAttribute("pinned", "true");
		if (explicit)
			e.setAttribute("explicit", "true");
		if (!"public".equals(visibility))
			e.setAttribute("visibility", visibility);
		if (color != null)
			e.setAttribute("color", ColorParser.toHex(color));
		if (altColor != null)
			e.setAttribute("alt-color", ColorParser.toHex(altColor));
		if (hasNestedGrid())
			e.getChildren().add(nestedGrid.toElement(target));
		for (Iterator it = overrideIterator(); it.hasNext();) {
			Element ovE = ((CellOverride) it.next()).toElement(target);
			if (ovE != null)
				e.getChildren().add(ovE);
		}
		return e;
	}
}
