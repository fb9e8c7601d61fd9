package com.miretra.util.job;

/**
 * Tuning read by MemoryGuard at each milestone of a monitored job.
 */
public interface Limits {

    // threshold for the ratio of memory consumed to the fraction
    // of the task completed
    public double getThreshold();

    // limit on how many times we may explicitly call GC
    public int getGcLimit();

    // called when limits exceeded, and must abort
    public void onProgressStart(ProgressJob job);

}
