/*
 * Parses an XML layout of two tabs, each holding one component, and builds it through a RootView.
 * The factory subclass records every frame in creation order. Checks the tabbed pane's tabs and
 * that the tabbed frame is the third frame recorded, after the leaf frames. Toggling
 * prioritization on a leaf puts its component in place of the tabbed pane, and toggling again puts
 * the tabs back. An unknown element name, or an unregistered component id, makes createFrame
 * throw.
 */
package com.miretra.widgets.frames;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.util.xml.binding.XmlBindingException;
import com.miretra.util.xml.binding.XmlNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** A window layout of tabbed frames: built from XML, a tab's frame prioritized and restored. */
class FrameFactoryTest {

  @Test
  void buildsTabsAndTogglesAPrioritizedFrame() throws Exception {
    Element layout = new SAXBuilder().build(new StringReader(
        "<view><tabbed><tab name='One'><component id='a'/></tab>"
        + "<tab name='Two'><component id='b'/></tab></tabbed></view>")).getRootElement();
    final List made = new ArrayList();
    FrameFactory factory = new FrameFactory() {
      public ComponentFrame createFrame(Element element, XmlNode parent) throws XmlBindingException {
        ComponentFrame frame = super.createFrame(element, parent);
        made.add(frame);
        return frame;
      }
    };
    JLabel a = new JLabel("a");
    // Components are registered by id before the RootView is built, because component elements are
    // looked up by id while the tree is made. The last assertion shows that an id with no
    // registration throws.
    factory.addComponent("a", a);
    factory.addComponent("b", new JLabel("b"));

    RootView root = new RootView(layout, factory);
    JPanel panel = (JPanel) root.getComponent();
    JTabbedPane tabs = (JTabbedPane) panel.getComponent(0);
    assertEquals(2, tabs.getTabCount());
    assertEquals("Two", tabs.getTitleAt(1));
    assertTrue(made.get(2) instanceof TabbedFrame, "a tab's frame is made before its tabbed frame");
    assertFalse(((ComponentFrame) made.get(2)).isToggleable(), "only leaf frames toggle");

    LeafFrame leaf = (LeafFrame) made.get(0);
    assertEquals("a", leaf.getFrameId());
    assertSame(root, leaf.getRootView());
    // togglePrioritized returns true both when it swaps the frame's component in for the view's
    // content and when it puts the tabs back.
    assertTrue(leaf.togglePrioritized());
    assertSame(a, panel.getComponent(0), "the prioritized frame fills the view");
    assertTrue(leaf.togglePrioritized());
    assertFalse(leaf.isPrioritized());
    assertSame(tabs, panel.getComponent(0));

    assertThrows(XmlBindingException.class, () -> factory.createFrame(new Element("split"), root));
    assertThrows(XmlBindingException.class,
        () -> factory.createFrame(new Element("component").setAttribute("id", "zz"), root));
  }
}
