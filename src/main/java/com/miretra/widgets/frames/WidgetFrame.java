package com.miretra.widgets.frames;

import org.jdom.Element;

/**
 * A frame that holds other frames, such as a tabbed frame.
 */
public abstract class WidgetFrame extends ComponentFrame {

  public WidgetFrame(Element content, com.miretra.util.xml.binding.XmlNode parent) {
    super(content, parent, false);
  }

  protected WidgetFrame(Element content, com.miretra.util.xml.binding.XmlNode parent, boolean root) {
    super(content, parent, root);
  }

  /**
   * Called when a child frame is given to this widget to show, for example when it is
   * prioritized.
   */
  public abstract void addChild(ComponentFrame child);

  /**
   * Shows the children as they were before a child was prioritized.
   */
  public abstract void restore();
}
