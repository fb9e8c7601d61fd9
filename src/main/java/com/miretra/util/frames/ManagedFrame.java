package com.miretra.util.frames;

import javax.swing.JFrame;

/**
 * A top-level window that a frame handler looks after once it is attached to it.
 */
public class ManagedFrame extends JFrame {

  public ManagedFrame(String title) {
    super(title);
  }
}
