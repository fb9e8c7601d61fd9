package com.miretra.util.exec;

import com.miretra.logging.HeadwayLogger;

/**
 * A Runnable whose work may throw: an exception from doRun() is logged.
 */
public abstract class CheckedRunnable implements Runnable {

  protected abstract void doRun() throws Exception;

  public final void run() {
    try {
      doRun();
    }
    catch (Exception ex) {
      HeadwayLogger.logStackTrace(ex);
    }
  }
}
