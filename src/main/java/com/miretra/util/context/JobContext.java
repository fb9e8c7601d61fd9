package com.miretra.util.context;

/**
 * The context a job runs in. Each job starts with its own, and a caller may give several jobs the
 * same one.
 */
public class JobContext {
}
