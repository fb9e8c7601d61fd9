package com.miretra.foundation.layering;

import org.jdom.Element;

/**
 * An override from one cell to another: when allowed, it lets the source use the target whatever
 * the order of their rows.
 */
public class CellOverride extends LayerRule {

	public final Cell sourceCell;

	public final Cell targetCell;

	protected boolean allowed = true;

	public CellOverride(Cell source, Cell target) {
		this.sourceCell = source;
		this.targetCell = target;
	}

	public Cell getSource() {
		return sourceCell;
	}

	public Cell getTarget() {
		return targetCell;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	/**
	 * An allowed override counts: the dependencies it carries are not violations.
	 */
	public boolean isCounted() {
		return allowed;
	}

	/**
	 * An allowed override is redundant when the rows already let the source use the target.
	 */
	public boolean isRedundant() {
		if (!allowed)
			return false;
		for (Cell s = sourceCell; s != null; s = s.getParent())
			for (Cell t = targetCell; t != null; t = t.getParent())
				if (s.getGroup() != null && t.getGroup() != null
						&& s.getGroup().getGrid() == t.getGroup().getGrid())
					return s.getGroup().getIndex() < t.getGroup().getIndex();
		return false;
	}

	public void copyFrom(CellOverride other) {
		this.allowed = other.allowed;
	}

	@Override
	public String toString() {
		return sourceCell.getName() + " -> " + targetCell.getName();
	}

	@Override
	public Element toElement(int target) {
		Element e = new Element("override");
		e.setAttribute("target", String.valueOf(targetCell.getName()));
		e.setAttribute("allowed", String.valueOf(allowed));
		return e;
	}
}
