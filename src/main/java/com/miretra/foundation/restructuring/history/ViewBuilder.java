/*
 * Creates a model component through the given view builder, then applies restructuring to it. A
 * current set that has a view is used when one exists; otherwise an empty temporary set labelled
 * for the view is applied. Only the applySet path calls the view's postProcess.
 */
package com.miretra.foundation.restructuring.history;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.Job;
import com.miretra.util.job.PseudoJob;

public class ViewBuilder {
	/**
	 * With no job, sets or analyzer, only the temporary set is applied.
	 */
	public static final ModelComponent build(XbModel model, com.miretra.foundation.model.ViewBuilder view, ViewSettings settings) throws Exception {
		return build(model, view, settings, null, null, null);
	}

	public static final ModelComponent build(XbModel model, com.miretra.foundation.model.ViewBuilder view, ViewSettings settings, Job job, RestructureSets sets, TangleAnalyzer analyzer) throws Exception {
		// A missing job is replaced by a PseudoJob described from the lowercased view label, so
		// "Classes" gives "Build classes view".
		if (job == null) {
			String desc = "Build " + view.getLabel().toLowerCase() + " view";
			job = new PseudoJob(desc, true, true);
		}

		ModelComponent comp = view.createComponent(model, job, settings);

		applyRestructure(comp, job, sets, analyzer);

		return comp;
	}

	private static void applyRestructure(ModelComponent component, Job job, RestructureSets sets, TangleAnalyzer analyzer) throws Exception {
		if (sets != null && sets.hasCurrentSet()) {
			// only a current set that has a view is applied as is
			ActionSequence rSet = sets.getCurrentSet();
			if (rSet.getView() != null) {
				if (analyzer != null) {
					sets.getCurrentSet().apply(component, analyzer, job);
				} else {
					// Without an analyzer, a copy made by copyAs for this view's label is applied
					// instead of the stored set.
					applySet(component, job, rSet.copyAs(false, component.view.getLabel()));
				}
				return;
			}
		}

		// Reached when there are no sets, no current set, or a current set without a view.
		applySet(component, job, new ActionSequence("temp", component.view.getLabel()));
	}

	private static void applySet(ModelComponent component, Job job, ActionSequence rSet) {
		rSet.applyAll(component, null, job, component.view.getOptions());

		component.view.postProcess(component);
	}
}
