/*
 * Shows child frames as tabs of one JTabbedPane, built from the frame's "tab" child elements.
 * apply is reached through ComponentFrame.configure with the factory. It makes one Tab per element
 * and adds that Tab's frame component under the tab's name attribute, and getComponent returns the
 * pane itself.
 */
package com.miretra.widgets.frames;

import com.miretra.logging.HeadwayLogger;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTabbedPane;

import org.jdom.Element;

public class TabbedFrame extends WidgetFrame {

  /**
   * This is set by the field initializer, which runs before the constructor body, so the pane
   * already exists when initialize runs and tabs are added to it.
   */
  private final JTabbedPane tabbedPane = new JTabbedPane();

  /**
   * Constructor for TabbedFrame.
   * @param content, the inner content for this frame
   */
  public TabbedFrame(Element content, com.miretra.util.xml.binding.XmlNode creator, FrameFactory contentCreator)
      throws com.miretra.util.xml.binding.XmlBindingException {

    super(content, creator);

    tabbedPane.setFocusable(false);

    initialize(contentCreator);
  }

  @Override
  protected void apply(FrameFactory creator) throws com.miretra.util.xml.binding.XmlBindingException {
    checkChildCount("tab", 1, Integer.MAX_VALUE, "TabbedFrame requires at least one child elements");

    List tabs = element.getChildren("tab");

    for(Iterator it = tabs.iterator(); it.hasNext();) {
      Tab tab = new Tab((Element)it.next(), creator);

      tabbedPane.add(tab.content.getComponent(), tab.title);
    }
  }

  @Override
  public Component getComponent() {
    return tabbedPane;
  }

  @Override
  public void addChild(ComponentFrame child) {
  }

  @Override
  public void restore() {
    HeadwayLogger.info("TabbedFrame:restore() not implemented yet!!!");
  }

  @Override
  public void writeXml() {
    super.writeXml();
  }

  //--------------------- tab entry ---------------------//

  private class Tab {

    final String title;
    final ComponentFrame content;

    /**
     * The Element parameter shadows the field of the same name, hence this.content below; a tab
     * element with no child element makes get(0) throw, and any children after the first are never
     * read.
     */
    Tab(Element content, FrameFactory creator) throws com.miretra.util.xml.binding.XmlBindingException {
      title = content.getAttributeValue("name");

      //we only take the first child !!!
      this.content = creator.createFrame((Element)content.getChildren().get(0), TabbedFrame.this);
    }
  }
}
