package com.miretra.util.job;

/**
 * Represents a {@link Job} which knows its progress.
 */
public class ProgressJob extends JobEvent {

    private final int total;
    private int completed;

    private int stepSize, milestones;

    /**
     * Constructs a new {@link ProgressJob}, associating it with the {@link Job} it represents.
     * The {@link Job} description, and the total number of steps must be supplied as well.
     *
     * @param job         The underlying {@link Job}.
     * @param description The {@link Job}'s human-readable description.
     * @param total       The total number of steps in the {@link Job}.
     */
    public ProgressJob(Job job, String description, int total) {
        // Always ten milestones here; the four-argument constructor is private.
        this(job, description, total, 10);
    }

    /**
     * Constructs a new {@link ProgressJob}, associating it with the {@link Job} it represents.
     * The {@link Job} description, the total number of steps, and the number of milestones
     * must be supplied as well.
     *
     * @param job         The underlying {@link Job}.
     * @param description The {@link Job}'s human-readable description.
     * @param total       The total number of steps in the {@link Job}.
     * @param milestones  Step size will be total / milestones instead of 1
     */
    private ProgressJob(Job job, String description, int total, int milestones) {
        super(job, description);
        this.total = total;
        this.milestones = milestones;
        // Integer division: total 95 gives 9. Below 10 steps it is 0, which is reported as 1.
        this.stepSize = total / milestones;
        completed = 0;
    }

    /**
     * Increments the number of completed steps in the underlying {@link Job}.
     */
    public void increment() {
        // Not bounded by total; callers decide when to stop.
        completed++;
    }

    /**
     * @return The number of milestones to report.
     */
    public int getMilestones() {
        // Never below one, so Milestones accepts it.
        return (milestones <= 0) ? 1 : milestones;
    }

    /**
     * @return The number of steps between reports.
     */
    public int getStepSize() {
        // Never zero, so the modulo in Job.fireProgress cannot divide by zero.
        return (stepSize <= 0) ? 1 : stepSize;
    }

    /**
     * @return The total number of steps in the underlying {@link Job}.
     */
    public int getTotal() {
        return total;
    }

    /**
     * @return The number of completed steps in the underlying {@link Job}.
     */
    public int getCompleted() {
        return completed;
    }

    public boolean isProgress() {
        // Lets listeners tell progress events from plain JobEvents.
        return true;
    }

    /**
     * @return The percentage completed in the underlying {@link Job}.
     */
    public double getPercent() {
        // A total of 0 gives NaN at zero completed and infinity after that.
        return 100.0d * ((double) completed / (double) total);
    }

}
