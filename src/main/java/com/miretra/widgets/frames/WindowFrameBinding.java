package com.miretra.widgets.frames;

import com.miretra.widgets.docking.FrameBinding;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Binds dockable content to the frame of the window layout that shows it.
 */
public class WindowFrameBinding implements FrameBinding {

  private final ComponentFrame frame;

  public WindowFrameBinding(ComponentFrame frame) {
    this.frame = frame;
  }

  public ComponentFrame getWindowFrame() {
    return frame;
  }

  /**
   * Sets the title of the tab that shows the frame, when it is shown in a tab.
   */
  public void setTitle(String title) {
    Component c = frame.getComponent();
    if (c != null && c.getParent() instanceof JTabbedPane) {
      JTabbedPane tabs = (JTabbedPane) c.getParent();
      int index = tabs.indexOfComponent(c);
      if (index >= 0) tabs.setTitleAt(index, title);
    }
  }

  /**
   * Lays the frame's component out again, and repaints it if asked.
   */
  public void refresh(boolean repaint) {
    Component c = frame.getComponent();
    if (c instanceof JComponent) ((JComponent) c).revalidate();
    if (repaint && c != null) c.repaint();
  }
}
