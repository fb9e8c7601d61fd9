/*
 * Callbacks an executor sends before a job runs and after it ends, with whether it ended without
 * an exception.
 */
package com.miretra.util.job;

public interface JobLifecycleListener {
    
    public void jobStarting(Job j);
    public void jobFinished(Job j, boolean successful);
    
}
