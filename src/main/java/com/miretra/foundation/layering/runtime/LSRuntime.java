/*
 * A layering system whose diagrams are LayeringRuntime objects that check dependencies and count
 * violations. Its factory methods build the runtime cell, group, pattern and override types, and
 * checkNotFrozen makes each factory call fail once the instance is a frozen copy. A dependency is
 * checked by offering it, through checkNodeDependency, to each diagram or to one selected diagram.
 * Totals and violation lists are summed over all diagrams. process(Job, EditContext) is refused,
 * so edits go through subclasses via processUnchecked.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.CellList;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.util.job.Job;
import com.miretra.foundation.layering.EditContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LSRuntime extends LayeringSystem implements RuntimeAggregate {

	/**
	 * enabled is reported by allowsEditing; frozen blocks the factory methods.
	 */
	private boolean enabled = true, frozen = false;

	private DependencyPropagator listener;

	public LSRuntime(char c) {
		super(c);
	}

	public LSRuntime(char c, boolean withDepList) {
		super(c, withDepList);
	}

	public LSRuntime(Element e, boolean inherit, boolean enabled) {
		super(e, inherit);
		this.enabled = enabled;
	}

	/**
	 * Creates a frozen copy of the given layering system.
	 */
	public LSRuntime(LayeringSystem lsr, boolean layerEditing) {
		// frozen is set only after copyDiagrams returns, so any factory call made during the copy
		// still passes checkNotFrozen.
		super(lsr.getSeparator());
		LayeringCopier.copyDiagrams(lsr, this);
		this.frozen = true;
		this.enabled = layerEditing;
	}

	public final LayeringRuntime getNode(int i) {
		return (LayeringRuntime) getModel(i);
	}

	/**
	 * Sum over every diagram; zero when there are none.
	 */
	public final int countViolations() {
		int i = 0;
		for (int j = 0; j < models.size(); j++)
			i += getNode(j).countViolations();
		return i;
	}

	public final int countDependencies() {
		int i = 0;
		for (int j = 0; j < models.size(); j++)
			i += getNode(j).getTotalEdgeCount();
		return i;
	}

	public final List getViolations() {

		List t = new ArrayList();

		for (int j = 0; j < models.size(); j++)
			t.addAll(getNode(j).getViolations());

		return t;

	}

	/**
	 * Creates an XML element listing all violations.
	 */
	public Element violationsToElement(boolean requireNavigatable) {

		Element results = new Element("violations");

		Iterator i = getViolations().iterator();

		// Each item of getViolations is cast to LSRDependency and contributes its toElement form,
		// in list order.
		while (i.hasNext())
			results.getChildren().add(((LSRDependency) i.next()).toElement());

		return results;

	}

	public final DependencyPropagator getListener() {
		return listener;
	}

	public final void setListener(DependencyPropagator listener) {
		this.listener = listener;
	}

	/**
	 * Returns whether a listener was there to propagate to.
	 */
	public final boolean notifyListener() {
		if (listener != null) {
			listener.propagate(this);
			return true;
		}
		return false;
	}

	@Override
	public final boolean allowsEditing() {
		return enabled;
	}

	@Override
	public void process(Job job, EditContext ec) {
		// this class is immutable - use some other process method
		throw new UnsupportedOperationException("LSRuntime is immutable. "
				+ "Use MutableRuntime if concurrent model changes are required");
	}

	protected void processUnchecked(Job job, EditContext ec) {
		super.process(job, ec);
	}

	/**
	 * Both propagate methods forward to every diagram; the removal itself is done by
	 * LayeringRuntime.
	 */
	public void propagatePair(Object source, Object target) {
		for (int i = 0; i < getModelCount(); i++)
			getNode(i).removeDependency(source, target);
	}

	public void propagateFlag(Object object, boolean isNew) {
		for (int i = 0; i < getModelCount(); i++)
			getNode(i).removeSource(object, isNew);
	}

	public boolean process(LSRDependency ed) {
		return checkDependency(ed, null);
	}

	public boolean checkDependency(LSRDependency ed, LayerCollection selected) {

		LayeringRuntime lr;
		boolean violation=false;

		for (int i = 0; i < getModelCount(); i++) {

			lr = getNode(i);

			if (selected == null || lr == selected) {

				// checkNodeDependency is evaluated first so that it runs for every diagram, even
				// after an earlier one has reported a violation; swapping the operands would skip
				// the later diagrams.
				violation = checkNodeDependency(ed, lr) || violation;

				// With a selected diagram, only it is checked, and the loop ends as soon as it is
				// reached.
				if (lr == selected && selected != null) // optimisation
					break;

			}

		}

		return violation;

	}

	public String getViolationText(LSRDependency ed, LayerCollection selected) {

		LayeringRuntime lr;
		String viol = null;

		for (int i = 0; i < getModelCount(); i++) {

			lr = getNode(i);

			if (selected == null || lr == selected) {

				// The name is overwritten by each violating diagram, so the last one wins: if
				// diagrams A and B both flag the dependency, "B" is returned. The result is null
				// when none does.
				if (checkNodeDependency(ed, lr))
					viol = lr.getName();

				if (lr == selected && selected != null) // optimisation
					break;

            }

		}

		return viol;

	}

	public boolean checkNodeDependency(LSRDependency ed, LayerCollection lr) {

		// addDependency returns a CellDependency for this dependency in that diagram, or null. A
		// violation is reported only when that cell dependency is not already counted and has
		// violations; the dependency is then told through violates.
		CellDependency cd = ((LayeringRuntime) lr).addDependency(ed);

		if (cd != null
				&& (!cd.isCounted())
				&& cd.countViolations() > 0) {

			ed.violates(cd, (LayeringRuntime)lr);
			return true;

		}

		return false;
	}

	protected void checkNotFrozen() {
		if (frozen)
			throw new IllegalStateException("LSRuntime is frozen");
	}

	@Override
	protected LayerCollection createModel() {
		checkNotFrozen();
		return new LayeringRuntime(this);
	}

	@Override
	protected CellGroup createRow(Grid parent) {
		checkNotFrozen();
		return new RuntimeGroup(parent);
	}

	@Override
	protected Cell createCell(CellGroup parent) {
		checkNotFrozen();
		return new RuntimeCell(this, (RuntimeGroup) parent);
	}

	@Override
	protected CellList createPattern(Cell parent) {
		checkNotFrozen();
		return new LayerNode((RuntimeCell) parent);
	}

	@Override
	protected CellOverride createOverride(Cell from, Cell to) {
		checkNotFrozen();
		return new CellDependency((RuntimeCell) from, (RuntimeCell) to);
	}

	@Override
	protected Cell createDefaultCell() {
		checkNotFrozen();
		return new RuntimeCell(this, null);
	}


	public void refreshAll() {
		invalidateNodes(null);
	}

	public void invalidateNodes(LayerCollection selected) {

		// reset all calculated values
		for (int i = 0; i < getModelCount(); i++) {

			LayeringRuntime lr = getNode(i);

			if (selected == null || selected == lr)
				lr.resetAll();

		}

	}

}
