package com.miretra.widgets.docking;

/**
 * Content that can be placed in a window layout's frames; the frame that shows it binds itself to
 * the content while it does so.
 */
public interface DockableContent {

  public void setFrameBinding(FrameBinding binding);

  public void clearFrameBinding(FrameBinding binding);
}
