package com.miretra.seaview;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Edges;
import com.miretra.foundation.xb.XbModel;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.util.dirty.DirtyState;
import com.miretra.util.dirty.StateListener;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the model of a project comes from: a project file ({@link FileSource}), a snapshot in a
 * repository ({@link Snapshot}) or a model already built ({@link ModelSource}).
 */
public abstract class ProjectSource implements DirtyState {

	private final boolean publishable;
	protected final SeaviewApplication application;

	/**
	 * @param publishable whether the model may be published in part into a repository
	 * @param application the language pack that reads the model
	 */
	protected ProjectSource(boolean publishable, SeaviewApplication application) {
		this.publishable = publishable;
		this.application = application;
	}

	public boolean canPublish() {
		return publishable;
	}

	/**
	 * @return the language pack that reads and dices this source's model
	 */
	public final SeaviewApplication getModelSpace() {
		return application;
	}

	public abstract String getDisplayName();

	public abstract String getShortName();

	protected abstract XbModel loadModel(Job task) throws Exception;

	/**
	 * Loads the model and returns its graph of items, the primitive graph that the dicer cuts
	 * into levels.
	 */
	public abstract Graph getGraph(Dicer dicer) throws Exception;

	public abstract ProjectSettings getSettings() throws Exception;

	public abstract boolean isLiteView();

	/**
	 * @return a proxy that finds this source again, for the recent-projects list
	 */
	public abstract ProjectProxy getProxy();

	@Override
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Loads the model of this source.
	 */
	public class Loader {

		public XbModel load() throws Exception {
			return loadModel(null);
		}
	}

	// ------------------------------------------------------------------
	// The model as the browser holds it: built into the views of the language pack by a
	// LoadJob, reset or destroyed before a reload, and marked dirty when its settings change.

	private final List stateListeners = new ArrayList();
	private boolean dirty = false;
	private Builder builder = null;
	private ModelComponent selected = null;

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		for (int i = 0; i < stateListeners.size(); i++)
			((StateListener)stateListeners.get(i)).statusChanged(this);
	}

	public void addListener(StateListener sl) {
		stateListeners.add(sl);
	}

	public void removeListener(StateListener sl) {
		stateListeners.remove(sl);
	}

	/**
	 * @return the builder of the loaded model's views, or null until it is loaded
	 */
	public Builder getBuilder() {
		return builder;
	}

	/**
	 * @return the views of the loaded model, one for each view builder; empty until it is loaded
	 */
	public ModelComponent[] getComponents() {
		return builder == null ? new ModelComponent[0] : builder.components;
	}

	/**
	 * @return the loaded model, whose graph holds the items and their tags; null until it is loaded
	 */
	public XbModel getGraphHolder() {
		return builder == null ? null : builder.getModel();
	}

	public ModelComponent getSelectedComponent() {
		return selected;
	}

	public void setSelectedComponent(ModelComponent selected) {
		this.selected = selected;
	}

	/**
	 * Readies the model for a reload.
	 * @param recalc drop the loaded model, so that it is read again; otherwise only the views are
	 *        built again from it
	 */
	public void reset(boolean recalc) {
		if (recalc || builder == null)
			builder = null;
		else
			builder.components = new ModelComponent[0];
	}

	/** Releases the loaded model. */
	public void destroy() {
		builder = null;
		selected = null;
	}

	/**
	 * Builds the views of a loaded model, and compares it with a snapshot.
	 */
	public class Builder {

		final XbModel model;
		ModelComponent[] components = new ModelComponent[0];

		Builder(XbModel model) {
			this.model = model;
		}

		void build(Job job) throws Exception {
			ViewBuilder[] views = application.getViewBuilders();
			List built = new ArrayList();
			for (int i = 0; views != null && i < views.length; i++)
				built.add(views[i].createComponent(model, job, views[i].getSettings()));
			components = (ModelComponent[])built.toArray(new ModelComponent[built.size()]);
		}

		public XbModel getModel() {
			return model;
		}

		/**
		 * @param comparing false to drop the comparison: no dependency stays marked new
		 */
		public void setComparing(boolean comparing) {
			if (!comparing)
				compareWith(null);
		}

		/**
		 * Compares the model with the snapshot's graph: each dependency of the model between two
		 * items that the snapshot has no dependency between is marked {@link Edges#NEW}, and no
		 * other. The views' graphs take the mark from the model's edges.
		 */
		public void compareWith(Graph snapshotGraph) {
			for (EdgeIterator i = model.graph.edges(); i.hasNext();) {
				Edge e = i.next();
				Node from = snapshotGraph == null ? null : snapshotGraph.findNode(e.from.getKey());
				Node to = snapshotGraph == null ? null : snapshotGraph.findNode(e.to.getKey());
				e.setFlag(Edges.NEW, snapshotGraph != null && (from == null || to == null || from.getEdgeTo(to) == null));
			}
		}
	}

	/**
	 * Loads the model, unless it is loaded, and builds its views.
	 */
	public class LoadJob extends Job {

		public LoadJob() {
			super("Load " + getShortName(), true, true);
		}

		@Override
		protected Object execute() throws Exception {
			JobEvent event = new JobEvent(this, "Loading " + getDisplayName());
			fireStarted(event);
			Builder b = builder;
			if (b == null)
				b = new Builder(loadModel(this));
			b.build(this);
			builder = b;
			fireFinished(event);
			return b;
		}
	}
}
