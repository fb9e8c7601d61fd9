/*
 * Runs a Job between lifecycle notifications. Listeners get jobStarting, the executor's progress
 * listeners are attached to the job, and the job runs. Listeners then get jobFinished with a
 * success flag, and only after that is any failure rethrown. currentJob names the running job only
 * while run is active and is cleared in a finally block. backgroundOnly marks executors whose jobs
 * are expected to run off the Swing event thread.
 */
package com.miretra.util.job;

import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class AbstractJobExecutor implements JobExecutor {
    
    private final List jobListeners = new ArrayList(), progressListeners = new ArrayList();
    private final boolean backgroundOnly;
    protected Job currentJob = null;
    
    public AbstractJobExecutor(boolean backgroundOnly) {
        this.backgroundOnly = backgroundOnly;
    }
    
    public final void addJobListener(JobLifecycleListener listener) {
        jobListeners.add(listener);
    }
    
    public final void removeJobListener(JobLifecycleListener listener) {
        jobListeners.remove(listener);
    }
    
    public void addProgressListener(JobListener listener) {
        progressListeners.add(listener);
    }
    
    public void removeProgressListener(JobListener listener) {
        progressListeners.remove(listener);
    }
    
    public final Object run(Job job) throws Exception {
        
        try {
            currentJob = job;
            
            // For background-only executors, running on the event dispatch thread only logs a
            // warning and still proceeds. On any other thread, the calling thread's priority is
            // set to normal.
            if (backgroundOnly)
                // if the Job we're executing is supposed to be non-blocking in nature
                // make sure assumptions surrounding this are verified
                
            	if (SwingUtilities.isEventDispatchThread())
                    HeadwayLogger.warning("Warning: Running a Job on the AWT event thread!");
                else
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            
            
            // notify all Job listeners that the Job is about to execute
            for(int i = 0; i < jobListeners.size(); i++)
                ((JobLifecycleListener)jobListeners.get(i)).jobStarting(job);
            
            // Progress listeners are added to the job here and not removed. Job.run rejects a
            // second run, so a job gets them once.
            for(Iterator it = progressListeners.iterator(); it.hasNext(); )
                job.addListener((JobListener)it.next());
            
            // run the Job
            Object result = null;
            Exception err = null;
            
            // The failure is held rather than thrown at once, so jobFinished(job, false) still
            // reaches every lifecycle listener before it is rethrown.
            try {
                result = job.run();
            } catch (Exception e) {
                HeadwayLogger.logStackTrace(e);
                err = e;
            }
            
            // notify all Job listeners that the Job has finished
            for(int i = 0; i < jobListeners.size(); i++)
                ((JobLifecycleListener)jobListeners.get(i)).jobFinished(job, err == null);
            
            if (err != null)
                throw err;
            else
                return result;
            
        } finally {
            // Cleared even when a listener or the job throws, so currentJob never outlives the
            // call.
            currentJob = null;
        }
        
    }
    
}
