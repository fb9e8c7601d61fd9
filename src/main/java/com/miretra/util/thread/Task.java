package com.miretra.util.thread;

/**
 * A piece of work that reports to a listener: started, then completed, cancelled or failed.
 * start() runs it on a thread of its own; run() runs it in place, as the Swing event queue does.
 */
public abstract class Task extends Thread {

  private final TaskListener listener;
  private volatile boolean cancelled = false;

  public Task() {
    this(null);
  }

  /**
   * @param listener hears of the task's progress; may be null
   */
  public Task(TaskListener listener) {
    this.listener = listener;
    setDaemon(true);
  }

  protected abstract void perform() throws Exception;

  public final void run() {
    if (listener != null)
      listener.threadStarted(this);
    try {
      perform();
      if (listener != null) {
        if (cancelled)
          listener.threadCancelled(this);
        else
          listener.threadCompleted(this);
      }
    }
    catch (Throwable t) {
      if (listener != null)
        listener.threadFailed(this, t);
      else
        t.printStackTrace();
    }
  }

  /**
   * Marks the task cancelled; perform() should stop when it sees isCancelled(), and the listener
   * then hears threadCancelled instead of threadCompleted.
   */
  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
