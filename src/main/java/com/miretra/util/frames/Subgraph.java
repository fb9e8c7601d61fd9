package com.miretra.util.frames;

/**
 * The handler that the application's managed windows are attached to.
 */
public interface Subgraph {

  public void attachFrame(ManagedFrame frame);
}
