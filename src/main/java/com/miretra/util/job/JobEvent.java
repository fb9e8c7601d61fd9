package com.miretra.util.job;

/**
 * Event generated to indicate a change in the status of a {@link Job}.
 */
public class JobEvent {

    /**
     * The job and description are fixed for the lifetime of the event.
     */
    private final Job job;
    private final String description;


    // -----------------------------------------------------

    /**
     * Constructs a new {@link JobEvent}, associating it with the {@link Job} which it represents.
     * A {@link Job} description must also be supplied.
     *
     * @param job         The underlying {@link Job}.
     * @param description The {@link Job}'s human-readable description.
     */
    public JobEvent(Job job, String description) {
        this.job = job;
        this.description = description;
    }

    /**
     * @return The underlying {@link Job}.
     */
    public Job getJob() {
        return job;
    }

    /**
     * @return The underlying {@link Job}'s description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Whether this event is a progress event or not.
     * @see com.miretra.util.job.ProgressJob
     */
    public boolean isProgress() {
        // ProgressJob overrides this to return true.
        return false;
    }

    /**
     * Check whether the underlying job has been cancelled. This method never
     * returns if the underlying job has been cancelled
     * (the value returned is always <code>false</code>).
     *
     * @throws JobCancelledException If the underlying {@link Job} reports itself as cancelled.
     */
    public final boolean checkInterrupted() throws JobCancelledException {
        // Delegates to the job, so cancelling the job is seen through any of its events.
        return job.checkInterrupted();
    }

    public String toString() {
        // Displays as its description alone.
        return description;
    }

}
