package com.miretra.widgets.graphview;

/**
 * Callbacks from one ViewOptions. When a graph is replaced, onGraphRemoved for the old one always
 * comes before onGraphAdded for the new one.
 */
public interface ViewListener {
  
  /**
   * Invoked when the current graph has been removed by the ViewOptions instance 
   * that this listener is registered to.
   */
  public void onGraphRemoved(PathFinder pathFinder);

  /**
   * Invoked when a graph has been added to the ViewOptions instance that
   * this listener is registered to.
   */
  public void onGraphAdded(PathFinder pathFinder);

  /**
   * Invoked when the ViewOptions instance that this listener is registered to
   * has been refreshed.
   */
  public void onGraphUpdated(PathFinder pathFinder);

  /**
   * Invoked when a selection is propagated by the ViewOptions instance that this
   * listener is registered to.
   */
  public void onSelectionChanged(Selection selection);
  
  /**
   * Invoked when an option in a ViewOptions instance, that this listener is
   * registered to, has changed.
   */
  public void onOptionChanged(OptionChangedEvent event);

}
