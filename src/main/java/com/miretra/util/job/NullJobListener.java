package com.miretra.util.job;

/**
 * Convenience implementation of {@link com.miretra.util.job.JobListener} which does nothing.
 */
public class NullJobListener implements JobListener {
    /**
     * Does nothing.
     *
     * @see com.miretra.util.job.JobListener#onStarted(JobEvent)
     */
    public void onStarted(JobEvent event) {
    }

    /**
     * Does nothing.
     *
     * @see com.miretra.util.job.JobListener#onFinished(JobEvent)
     */
    public void onFinished(JobEvent event) {
    }

    /**
     * Does nothing.
     *
     * @see com.miretra.util.job.JobListener#onProgressStart(ProgressJob)
     */
    public void onProgressStart(ProgressJob event) {
    }

    /**
     * Does nothing.
     *
     * @see com.miretra.util.job.JobListener#onProgress(ProgressJob)
     */
    public void onProgress(ProgressJob event) {
    }

    /**
     * Does nothing.
     *
     * @see com.miretra.util.job.JobListener#onProgressEnd(ProgressJob)
     */
    public void onProgressEnd(ProgressJob event) {
    }
}
