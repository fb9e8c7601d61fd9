package com.miretra.seaview.browser;

import com.miretra.foundation.hierarchy.composition.Composition;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.partitioning.Partitioner;

import java.util.ArrayList;
import java.util.List;

/**
 * The code map's layering: its runtimes are {@link Session}s, and it keeps the composition,
 * partitioner, slicing and filter chosen in the map's options bar.
 */
public class RoutingConstants extends MutableRuntime {

	/**
	 * The filter of the map: active while some items are filtered out of it.
	 */
	public static class Filter {
		public boolean active = false;
	}

	/**
	 * A runtime of the code map, with the history of the edits made in it.
	 */
	public class Session extends LayeringRuntime {

		private final List history = new ArrayList();

		Session() {
			super(RoutingConstants.this);
		}

		public List getHistory() {
			return history;
		}
	}

	private final Filter filter = new Filter();
	private Composition composition;
	private Partitioner partitioner;
	private boolean slicing = false;

	public RoutingConstants(char separator) {
		super(separator);
	}

	@Override
	protected LayerCollection createModel() {
		return new Session();
	}

	/** @return the runtime shown, or null before one is built */
	public LayeringRuntime getActiveModel() {
		return getModelCount() == 0 ? null : (LayeringRuntime) getModel(0);
	}

	public Filter getFilter() {
		return filter;
	}

	public Composition getComposition() {
		return composition;
	}

	public void setComposition(Composition composition) {
		this.composition = composition;
	}

	public Partitioner getPartitioner() {
		return partitioner;
	}

	public void setPartitioner(Partitioner partitioner) {
		this.partitioner = partitioner;
	}

	public void setSlicing(boolean slicing) {
		this.slicing = slicing;
	}

	public boolean isSlicingOn() {
		return slicing;
	}
}
