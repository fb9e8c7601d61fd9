/*
 * Progress callback for Graph.diff: set a maximum, report progress, poll cancellation, close.
 */
package com.miretra.foundation.graph.vol;

public interface IRefreshMonitor {
  public abstract void show(int maximum);

  public abstract void setProgress(int value);

  public abstract boolean isCanceled();

  public abstract void close();
}
