/*
 * Unchecked exception thrown by Job.checkInterruptedUnchecked once the job is cancelled.
 */
package com.miretra.util.job;

public class CancelledRuntimeException extends RuntimeException {}
