package com.miretra.util.job;

/**
 * Utility class for determining when certain milestones have been reached
 * during a job. For example, rather than updating information every single time
 * job &quot;progress&quot; occurs (indicated by {@link com.miretra.util.job.JobListener#onProgress(com.miretra.util.job.ProgressJob)}
 * being invoked), it generally works better to only update displays or perform
 * other actions every once in a while (rather than on every single progress
 * event).
 */
public class Milestones {

    protected final ProgressJob job;
    private final int count;
    /**
     * Steps between milestones, which may be fractional: total 25 with 10 milestones gives 2.5.
     */
    private final double step;

    private int reached = 0;
    private int next;

    public Milestones(ProgressJob job, int count) {
        if (count < 1)
            throw new IllegalArgumentException("There must be at least one milestone!");

        this.job = job;
        this.count = count;

        step = (double) job.getTotal() / (double) count;
        // Rounding picks the nearest step, so total 25 gives milestones at 3, 5, 8, 10 and so on.
        next = (int) Math.round(step);
    }

    /**
     * When some progress has been made during a job, you should call this
     * method to determine whether the next milestone has been reached. If it
     * has been reached, <code>true</code> is returned and the reached count is
     * bumped.
     *
     * @return <code>true</code> when the next milestone has been reached
     */
    public boolean advance() {
        // One milestone per call, even if completed jumped past several.
        final boolean hitMilestone = (job.getCompleted() >= next);
        if (hitMilestone) {
            reached++;
            next = (int) Math.round(step * (reached + 1));
            // Capping at total means every call after completion hits, so reached can exceed
            // count. With total 0, every call hits.
            if (next > job.getTotal())
                next = job.getTotal();
        }
        return hitMilestone;
    }

    /**
     * @return how many milestones have been reached
     */
    public double getReached() {
        return reached;
    }

    /**
     * Returns the fraction of the milestones that have been reached, e.g. 0.35
     * would be returned if the job is 35% complete.
     *
     * @return the fraction of expected milestones that have been reached
     */
    public double getFraction() {
        return (double) reached / (double) count;
    }

}
