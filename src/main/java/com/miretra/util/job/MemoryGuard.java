/*
 * Watches memory use during jobs that report progress. At each of the job's milestones it divides
 * the share of starting free memory now used by the share of work done. While that ratio exceeds
 * the threshold, it requests garbage collection, and past the GC limit it calls the limits'
 * onProgressStart once. Each guard holds one monitor, created by onProgressStart and cleared by
 * onProgressEnd.
 */
package com.miretra.util.job;

public class MemoryGuard implements JobListener {

    private class MonitoredJob extends Milestones {
        final long startMemory;
        private int gcCount = 0;
        private boolean aborted = false;

        MonitoredJob(ProgressJob job) {
            super(job, job.getMilestones());
            startMemory = getFreeMemory();
        }

        void check() {
            if (advance()) {

                // only now do we check memory consumption

                double t = getFraction();
                // Example: 1000 MB free at start and 600 MB free at fraction 0.2 gives (1 - 0.6) /
                // 0.2 = 2.0, so memory is used twice as fast as work progresses.
                double ratio = (1 - (double) getFreeMemory() / (double) startMemory) / t;

                if (!aborted && (ratio > limits.getThreshold())) {
                    gcCount++;
                    // The GC limit counts requested collections. With a limit of 3, the fourth
                    // milestone over the threshold aborts, and aborted then blocks further action
                    // for this job.
                    if (gcCount > limits.getGcLimit()) {
                        // too many collections already, give up on this job
                        aborted = true;
                        limits.onProgressStart(job);
                    } else
                        System.gc();

                }

            }
        }

    }

    // ---------------------------------------------------------
    private class DefaultLimits implements Limits {
        public double getThreshold() {
            return Double.MAX_VALUE;
        }

        public int getGcLimit() {
            return Integer.MAX_VALUE;
        }

        public void onProgressStart(ProgressJob job) {
        }
    }

    // ---------------------------------------------------------

    public static long getFreeMemory() {
        Runtime r = Runtime.getRuntime();
        // Headroom the heap can still use: the unused part of the current heap plus the room left
        // up to the maximum heap size.
        return r.maxMemory() - r.totalMemory() + r.freeMemory();
    }

    private final Limits limits;

    public MemoryGuard(Limits limits) {
        // With null limits, the threshold and GC limit are both set to their maximum values.
        this.limits = (limits != null) ? limits : new DefaultLimits();
    }

    // ---------------------------------------------------------
    private MonitoredJob monitor = null;

    public void onStarted(JobEvent event) {
    }

    public void onFinished(JobEvent event) {
    }

    public void onProgressStart(ProgressJob job) {
        monitor = new MonitoredJob(job);
    }

    public void onProgressEnd(ProgressJob job) {
        monitor = null;
    }

    public void onProgress(ProgressJob event) {
        monitor.check();
    }
}
