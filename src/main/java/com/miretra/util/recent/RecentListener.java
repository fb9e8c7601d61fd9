package com.miretra.util.recent;

/**
 * Listener interface.
 */
public interface RecentListener {

  /**
   * Called when the set of recent items has changed.
   */
  public void onChanged(RecentList list);

}
