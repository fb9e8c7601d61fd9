/*
 * Holds expand/collapse edits and performs at most one per finished job, cancelled or not, on the
 * layering system of the edit's own selected model; processNextJob takes the same path with no job
 * at all.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.layering.operation.ExpandCollapseAction;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobLifecycleListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Job listener that applies one queued operation, in FIFO order, each time a
 * job finishes.
 */
public class JobResultQueue implements JobLifecycleListener {

	/**
	 * A ConcurrentLinkedQueue lets enqueue and jobFinished be called from different threads
	 * without locking; it is a raw queue, so entries are cast on removal.
	 */
	private Queue pendingJobs = new ConcurrentLinkedQueue();

	public void enqueue(ExpandCollapseAction oper) {
		pendingJobs.add(oper);
	}

	public void jobStarting(Job job) {

	}

	public void jobFinished(Job job, boolean cancelled) {
		// poll returns null on an empty queue, so a finished job with nothing queued does nothing.
		ExpandCollapseAction oper = (ExpandCollapseAction) pendingJobs.poll();
		if (oper != null) {
			oper.getSelectedModel().getLayeringSystem().performEdit(oper);
		}
	}

	public void processNextJob() {
		// Passes no job and cancelled=true; jobFinished ignores both arguments.
		this.jobFinished(null, true);
	}

}
