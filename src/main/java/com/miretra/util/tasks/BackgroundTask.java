package com.miretra.util.tasks;

import com.miretra.logging.HeadwayLogger;

/**
 * A piece of work run off the caller's thread: start() runs execute() on a thread of its own.
 * It is also a Runnable, so it can be handed to the Swing event queue, where run() executes it
 * in place. An exception from execute() is logged. A cancelled task carries on until execute()
 * checks isCancelled().
 */
public abstract class BackgroundTask extends Thread {

  private volatile boolean cancelled = false;

  public BackgroundTask() {
    setDaemon(true);
  }

  protected abstract void execute() throws Exception;

  public final void run() {
    try {
      execute();
    }
    catch (Exception ex) {
      HeadwayLogger.logStackTrace(ex);
    }
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
