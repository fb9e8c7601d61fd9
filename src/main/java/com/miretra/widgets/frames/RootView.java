package com.miretra.widgets.frames;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.Element;

/**
 * The top frame of a window's layout. It shows its one child frame, or a prioritized frame alone
 * in its place until that is restored.
 */
public class RootView extends WidgetFrame {

  private final JPanel panel = new JPanel(new BorderLayout());

  private ComponentFrame content;

  public RootView(Element layout, FrameFactory creator) throws com.miretra.util.xml.binding.XmlBindingException {
    super(layout, null, true);
    initialize(creator);
  }

  @Override
  protected void apply(FrameFactory creator) throws com.miretra.util.xml.binding.XmlBindingException {
    List children = element.getChildren();
    if (children.size() != 1)
      throw new com.miretra.util.xml.binding.XmlBindingException("A root view needs exactly one frame element, found " + children.size());
    addChild(creator.createFrame((Element) children.get(0), this));
  }

  @Override
  public Component getComponent() {
    return panel;
  }

  /**
   * @return the widgets of this layout
   */
  public com.miretra.widgets.model.WidgetModel getModel() {
    return new com.miretra.widgets.model.WidgetModel(panel);
  }

  @Override
  public void addChild(ComponentFrame child) {
    if (content == null) {
      content = child;
      show(child.getComponent());
    }
  }

  /**
   * Shows the frame's component alone in place of the whole layout.
   */
  public void showPrioritized(ComponentFrame frame) {
    show(frame.getComponent());
  }

  @Override
  public void restore() {
    if (content != null) show(content.getComponent());
  }

  private void show(Component c) {
    panel.removeAll();
    panel.add(c, BorderLayout.CENTER);
    panel.revalidate();
    panel.repaint();
  }
}
