package com.miretra.util.job;

/**
 * General interface for executing {@link com.miretra.util.job.Job}s. Classes which implement this interface
 * allow people to conveniently execute {@link com.miretra.util.job.Job}s.
 */
public interface JobExecutor {

    /**
     * Executes the given {@link com.miretra.util.job.Job}.
     *
     * @param job The {@link com.miretra.util.job.Job} to be run.
     * @return The result of the {@link com.miretra.util.job.Job}.
     * @throws Exception If some problem occurs executing the {@link com.miretra.util.job.Job}.
     */
    public Object run(Job job) throws Exception;

    /**
     * Adds a {@link com.miretra.util.job.JobLifecycleListener} which receives notifications when Jobs
     * are about to be executed and when they have finished.
     *
     * @param listener The {@link com.miretra.util.job.JobLifecycleListener} to be added.
     */
    public void addJobListener(JobLifecycleListener listener);

    /**
     * Removes a {@link com.miretra.util.job.JobLifecycleListener} which was previously added with a call to {@link #addJobListener}.
     *
     * @param listener The {@link com.miretra.util.job.JobLifecycleListener} to be removed.
     */
    public void removeJobListener(JobLifecycleListener listener);

}
