/*
 * Looks up the component registered with the FrameFactory under the element's key and shows it as
 * this frame's content, also using that key as the frame id.
 */
package com.miretra.widgets.frames;

import java.awt.Component;

import org.jdom.Element;

/**
 * A frame around one component that the {@link FrameFactory} provides under the element's id.
 */
public class LeafFrame extends ComponentFrame {

  private Component component;

  public LeafFrame(Element content, com.miretra.util.xml.binding.XmlNode parent, FrameFactory creator)
      throws com.miretra.util.xml.binding.XmlBindingException {
    super(content, parent, false);
    initialize(creator);
  }

  @Override
  protected void apply(FrameFactory creator) throws com.miretra.util.xml.binding.XmlBindingException {
    component = creator.getComponent(getKey());
    // A missing key stops the layout build with a binding exception instead of leaving a frame
    // with no component.
    if (component == null)
      throw new com.miretra.util.xml.binding.XmlBindingException("No component for frame id '" + getKey() + "'");
    setFrameId(getKey());
  }

  @Override
  public Component getComponent() {
    return component;
  }
}
