package com.miretra.widgets.frames;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds the frames of a window layout from its XML and supplies the components that leaf frames
 * show. The elements are:
 * <pre>
 *   &lt;tabbed&gt; &lt;tab name="Title"&gt; <i>frame</i> &lt;/tab&gt; ... &lt;/tabbed&gt;
 *   &lt;component id="key"/&gt;   (the component added under that key)
 * </pre>
 */
public class FrameFactory {

  private final Map components = new HashMap();

  /**
   * Makes the component available to &lt;component id="key"/&gt; elements.
   */
  public void addComponent(String key, Component component) {
    components.put(key, component);
  }

  public Component getComponent(String key) {
    return (Component) components.get(key);
  }

  /**
   * @return the frame the element describes, built and added below the parent
   */
  public ComponentFrame createFrame(Element element, com.miretra.util.xml.binding.XmlNode parent)
      throws com.miretra.util.xml.binding.XmlBindingException {
    String name = element.getName();
    if ("tabbed".equals(name))
      return new TabbedFrame(element, parent, this);
    if ("component".equals(name))
      return new LeafFrame(element, parent, this);
    throw new com.miretra.util.xml.binding.XmlBindingException("Unknown frame element <" + name + ">");
  }
}
