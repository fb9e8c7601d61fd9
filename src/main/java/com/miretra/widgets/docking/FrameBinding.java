package com.miretra.widgets.docking;

/**
 * The link from dockable content to the frame that shows it.
 */
public interface FrameBinding {

  /**
   * Shows the title on the frame, for example on its tab.
   */
  public void setTitle(String title);
}
