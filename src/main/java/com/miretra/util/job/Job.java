/*
 * Base class for work that runs at most once. run moves the state from new to running to completed
 * and calls the subclass's execute in between. cancel can switch an interruptible job to cancelled
 * at any point. Code inside execute polls checkInterrupted or checkInterruptedUnchecked so that a
 * cancellation stops it. The job also holds a listener list with fire methods that relay start,
 * finish and progress events, plus a name, description and context.
 */
package com.miretra.util.job;

import com.miretra.util.context.JobContext;

import java.util.ArrayList;
import java.util.List;

public abstract class Job {
	
	private static final int STATE_NEW = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_COMPLETED = 2;
	private static final int STATE_CANCELLED = 3;
	
	// ----------------------------------------------------------
	
	private final String name;
	private final boolean interruptible, repeatable;
	private final List listeners = new ArrayList();
	private int state = STATE_NEW;
	private JobContext context = new JobContext();
    
	protected abstract Object execute() throws Exception;
	
	private String description;
	
	public Job(String name, boolean interruptible, boolean repeatable) {
		this.name = name;
		this.interruptible = interruptible;
		this.repeatable = repeatable;
	}
	
	public final Object run() throws Exception {
		
		// Any state other than new rejects the run, including a job that was cancelled before it
		// started.
		if (state != STATE_NEW)
			throw new IllegalStateException("Jobs can only be executed once!");
		
		state = STATE_RUNNING;
		
		Object result = execute();
		// Checked after execute returns, so a cancellation during execution ends in
		// JobCancelledException instead of a result. The state then stays cancelled.
		checkInterrupted();
		state = STATE_COMPLETED;
		
		return result;
	}
	
	public final void cancel() {
		// Cancelling only changes the state. Running code notices it at its next interrupt check.
		if (!isInterruptible())
			throw new UnsupportedOperationException("This job is not interruptible!");
		else
			state = STATE_CANCELLED;
	}
	
	public final boolean isDone() {
		return (state == STATE_CANCELLED) || (state == STATE_COMPLETED);
	}
	
	public final boolean isCancelled() {
		return (state == STATE_CANCELLED);
	}
	
	public final String getName() {
		return name;
	}
	
	public final boolean isInterruptible() {
		return interruptible;
	}
	
	public final boolean isRepeatable() {
		return repeatable;
	}
	
	public final void setContext(JobContext context) {
		this.context = context;
	}
	
	public final JobContext getContext() {
		return context;
	}
	
	public void addListener(JobListener listener) {
		listeners.add(listener);
	}
	
	public List getListeners() {
		return listeners;
	}
	
	public void removeListener(JobListener listener) {
		listeners.remove(listener);
	}
	
	public void fireStarted(JobEvent event) {
		for(int i = 0; i < listeners.size(); i++)
			((JobListener)listeners.get(i)).onStarted(event);
	}
	
	public void fireFinished(JobEvent event) {
		for(int i = 0; i < listeners.size(); i++)
			((JobListener)listeners.get(i)).onFinished(event);
	}
	
	public void fireProgressStart(ProgressJob event) {
		for(int i = 0; i < listeners.size(); i++)
			((JobListener)listeners.get(i)).onProgressStart(event);
	}
	
	public void fireProgress(ProgressJob event, boolean wasStep) {
		
		if (wasStep)
			event.increment();
		
		// Listeners hear only every stepSize-th step. With total 100 and the default 10
		// milestones, the step size is 10, so onProgress fires at 10, 20 and so on up to 100. A
		// call without a step at completed 0 also fires, since 0 % 10 is 0.
		if ((event.getCompleted() % event.getStepSize()) == 0)
			for(int i = 0; i < listeners.size(); i++)
				((JobListener)listeners.get(i)).onProgress(event);
	}
	
	public void fireProgressEnd(ProgressJob event) {
		for(int i = 0; i < listeners.size(); i++)
			((JobListener)listeners.get(i)).onProgressEnd(event);
	}
	
	/**
	 * Never returns true: it either returns false or throws.
	 */
	public boolean checkInterrupted() throws JobCancelledException {
		if (isCancelled())
			throw new JobCancelledException();
		return false;
	}
	
	public boolean checkInterruptedUnchecked() throws CancelledRuntimeException {
		if (isCancelled())
			throw new CancelledRuntimeException();
		return false;
	}

	public String getDescription() {
		return(description);
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
