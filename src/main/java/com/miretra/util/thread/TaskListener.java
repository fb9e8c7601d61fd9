package com.miretra.util.thread;

/**
 * Hears how a Task runs. The calls come on the task's own thread.
 */
public interface TaskListener {

  public void threadStarted(Task t);

  public void threadMessage(Task t, String message);

  public void threadCompleted(Task t);

  public void threadCancelled(Task t);

  public void threadFailed(Task t, Throwable throwable);
}
