package com.miretra.util.job;

/**
 * Exception thrown to indicate that a {@link com.miretra.util.job.Job} has been cancelled.
 */
public class JobCancelledException extends Exception {
}
