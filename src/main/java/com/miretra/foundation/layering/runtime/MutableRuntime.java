/*
 * A layering runtime that checks a fixed set of dependencies taken from a graph, either supplied
 * directly or built from a collaboration model by a ModelComponent. Setting either source clears
 * the other. prepareAndRefreshRuntime then rebuilds the graph if needed and rechecks every
 * dependency against the diagrams, and process repeats that after each applicable edit. Ad hoc
 * checks through beforeProcess and process(LSRDependency) are refused.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobEvent;

import java.util.HashMap;

import org.jdom.Element;

public class MutableRuntime extends LSRuntime {

	protected Graph runtimeGraph = null;

	protected LSRDependency dependencies[] = null;

	protected Selector collaborationModel;

	protected ModelComponent collaborationBuilder;

	public MutableRuntime(char sep) {
		super(sep, false);
	}

	public MutableRuntime(Element e) {
		super(e, false, true);
	}

	public void beforeProcess(Object object) {
		throw new UnsupportedOperationException("MutableRuntime assumes a predefined set of dependencies rather than ad hoc calls to beforeProcess() and process()");
	}

	@Override
	public boolean process(LSRDependency dependency) {
		throw new UnsupportedOperationException("MutableRuntime assumes a predefined set of dependencies rather than ad hoc calls to beforeProcess() and process()");
	}

	/**
	 * Sets a pre-processed instance of the collaboration model.
	 *
	 * @param collaborationModel the associated collaboration elements.
	 * @param builder a ModelComponent object which can convert
	 * the above elements into a runtime graph.
	 */
	public void setCollaborationData(Selector collaborationModel,
			ModelComponent builder) {
		this.collaborationModel = collaborationModel;
		this.collaborationBuilder = builder;
		// Clearing the graph forces rebuildGraph to create it from the new model.
		this.runtimeGraph = null;
		this.dependencies = null;

		prepareAndRefreshRuntime();
	}

	/**
	 * A mutable runtime can be configured using a concrete graph,
	 * rather than a collaboration model.
	 *
	 * @param realGraph A runtime Graph object.
	 */
	public void setRuntimeData(Graph realGraph) {
		this.collaborationModel = null;
		this.collaborationBuilder = null;
		this.runtimeGraph = realGraph;
		this.dependencies = EdgeDependency.fromGraph(realGraph);
		// The graph is already set, so rebuildGraph keeps it and only the refresh does work.
		prepareAndRefreshRuntime();
	}

	/**
	 * Overriding methods should call this when system data changes.
	 */
	public final void prepareAndRefreshRuntime() {
		rebuildGraph(null);
		refreshRuntime();
	}

	protected void rebuildGraph(EditContext ec) {

		// Rebuilds when there is no graph or when a trackable edit arrives. With no builder, the
		// graph and dependencies both end up null and refreshRuntime does nothing but notify the
		// listener.
		if (runtimeGraph == null
				|| (ec != null && ec.isTrackable())) {

			Graph real = null;

			if (collaborationBuilder != null) {
				real = collaborationBuilder.createGraph(collaborationModel, true);
			}

			runtimeGraph = real;
			dependencies = real == null ? null : EdgeDependency.fromGraph(real);

		}

	}

	/**
	 * Refreshes all diagrams.
	 */
	public final void refreshRuntime() {
		refreshRuntime(null);
	}

	/**
	 * Recalculates cell associations and violations for the selected
	 * diagram, or for all diagrams when none is selected.
	 * It completes synchronously.
	 */
	public void refreshRuntime(LayerCollection selected) {

		if (runtimeGraph != null) {

			invalidateNodes(selected);

			// Caches each node's element across diagrams, so collaborationBuilder.getElement runs
			// once for each node that has an element.
			HashMap handles = new HashMap();

			for (int i = 0; i < getModelCount(); i++) {
				LayeringRuntime lr = getNode(i);

				if (selected == null || lr == selected) {

					NodeIterator ni = runtimeGraph.nodes();
					Node n;
					Element2 e;

					while (ni.hasNext()) {

						n = ni.next();
						e = (Element2) handles.get(n);
                            if (e == null && collaborationBuilder != null)
                                e = collaborationBuilder.getElement(n);

                        if (e != null)
                            handles.put(n, e);

                        // Without a builder, every node gets a cell lookup; with one, only nodes
                        // whose element is visible and movable do. The result of lr.getCell is not
                        // used here.
                        if (collaborationBuilder == null
								|| e != null && e.isVisible() && e.isMovable())
							lr.getCell(n);

					}

				}

			}

			EdgeDependency ed;

			// With a builder, edges whose ends lack a cached element are skipped by the continue.
			// If the lookup throws, the exception is logged and the edge is still checked.
			for (int i = 0; i < dependencies.length; i++) {
				ed = (EdgeDependency) dependencies[i];

				try {
					if (collaborationBuilder != null) {
						Element2 source = (Element2) handles.get(ed.edge.from),
						        target = (Element2) handles.get(ed.edge.to);

						if (source == null || target == null)
							continue; // no element for an end, ignore
					}

				} catch (Exception e) {
					HeadwayLogger.warning("refreshRuntime threw an exception: " + e);
				}

				super.checkDependency(ed, selected);

			}

		}

		// The listener is told even when no graph is set.
		if (getListener() != null)
			getListener().propagateFrom(this, selected);

	}

	/**
	 * Sets all the model lists to null.
	 *
	 * @see LayeringSystem
	 */
	@Override
	public final void clearModels(boolean clearData) {

		super.clearModels(clearData);

		// Dropping the data as well leaves refreshRuntime with nothing to check until new data is
		// set.
		if (clearData) {
			runtimeGraph = null;
			dependencies = null;
            collaborationBuilder = null;
            collaborationModel = null;
		}

	}

	@Override
	public void process(final Job job, EditContext ec) {

		if (ec.isApplicable()) {

			// Recordable edits also invalidate before the change is applied.
			if (ec.isRecordable())
				invalidateNodes(ec.getSelectedModel());

			try {
				super.processUnchecked(job, ec);
			} finally {
				// Runs even if processing throws, and is skipped only for a locked edit that is
				// not recordable. The recalculation is wrapped in started and finished job events.
				if (!ec.isLocked() || ec.isRecordable()) {

					JobEvent jobStartedEvent = new JobEvent(job,
							getRecalculationLabel());
					job.fireStarted(jobStartedEvent);

					invalidateNodes(ec.getSelectedModel());
					rebuildGraph(ec);
					refreshRuntime(ec.getSelectedModel());

					job.fireFinished(jobStartedEvent);

				}
			}

		} else
			super.processUnchecked(job, ec);

	}

	protected String getRecalculationLabel() {
		return "Recalculating violations";
	}

}
