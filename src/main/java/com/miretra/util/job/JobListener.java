package com.miretra.util.job;

/**
 * Interface for objects that listen for events related to {@link Job} execution.
 */
public interface JobListener {

    /**
     * Called when a {@link Job} has started execution.
     *
     * @param event The {@link Job} on which work has been initiated, and a description of what is beginning.
     */
    public void onStarted(JobEvent event);

    /**
     * Called when a {@link Job} has finished execution.
     *
     * @param event The {@link Job} and a description of what has completed.
     */
    public void onFinished(JobEvent event);

    /**
     * Called when a {@link Job} has begun progress reporting.
     *
     * @param event The {@link Job} and a description of what has happened.
     */
    public void onProgressStart(ProgressJob event);

    /**
     * Called when a {@link Job} has reported progress.
     *
     * @param event The {@link Job} and a description of what has happened.
     */
    public void onProgress(ProgressJob event);

    /**
     * Called when a {@link Job} has ended progress reporting.
     *
     * @param event The {@link Job} and a description of what has happened.
     */
    public void onProgressEnd(ProgressJob event);
}
