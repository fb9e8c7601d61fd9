package com.miretra.util.thread;

/**
 * Runs one task at a time: executing a new task cancels the one still running.
 */
public class TaskRunner {

  private Task current;

  public synchronized void execute(Task task) {
    cancel();
    current = task;
    task.start();
  }

  /**
   * Cancels the running task, if any.
   */
  public synchronized void cancel() {
    if (current != null) {
      current.cancel();
      current = null;
    }
  }
}
