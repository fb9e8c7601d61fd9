package com.miretra.seaview.browser.windowlets.composition.graphwindowlet;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.jdom.Element;

/**
 * A windowlet showing how the child items of one item depend on each other: a graph of them beside
 * a tree of the item and its children. A navigation to an item shows its children, and a double
 * click on a child opens it in turn.
 */
public class CompositionGraphWindowlet extends AbstractWindowlet implements GraphPanel.Listener {

  /** Moves the nodes of a newly shown graph to their places. */
  protected final GraphPanel.Animator animator;

  /** The item whose children are shown, or null. */
  protected Element2 parentItem = null;

  private final GraphPanel graphPanel = new GraphPanel();

  private final JTree treePanel = new JTree(new DefaultMutableTreeNode());

  private final JSplitPane content;

  public CompositionGraphWindowlet(ModelHub host, Element e) {
    super(host, e);
    animator = graphPanel.animator;
    graphPanel.setListener(this);
    treePanel.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent event) {
        Object node = event.getPath().getLastPathComponent();
        Object item = ((DefaultMutableTreeNode) node).getUserObject();
        graphPanel.select(item instanceof Element2 && item != parentItem ? (Element2) item : null);
      }
    });
    content = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(treePanel), new JScrollPane(graphPanel));
    content.setDividerLocation(180);
    show(null, true);
  }

  public Component getContent() {
    return content;
  }

  public String getDefaultTitle() {
    return "Composition graph";
  }

  /** @return the title naming the item whose children are shown */
  public String getScopedTitle() {
    return parentItem != null ? getDefaultTitle() + " of " + parentItem.getDisplayName(true) : getDefaultTitle();
  }

  /** @return whether a selection in the graph is sent to the other windowlets of the host */
  protected boolean isNavigationAllowed() {
    return true;
  }

  /** @return whether the nodes name how many child items they hold */
  protected boolean showsChildDetails() {
    return true;
  }

  protected String getEmptyMessage() {
    return "Nothing to display";
  }

  protected String getNoChildrenMessage() {
    return "The item has no child items";
  }

  /**
   * Shows the children of the item navigated to; navigations this windowlet sent itself are
   * left alone.
   */
  public void navigated(BrowserEvent event) {
    if (event == null || event.getSource() == graphPanel || event.getSource() == treePanel)
      return;
    show(event.getTarget(), event.getTarget() != parentItem);
  }

  /** Opens the item: shows its children, if it has any. */
  public void handleDoubleClick(Element2 item) {
    if (item.hasChildren())
      show(item, true);
  }

  public void nodeSelected(Element2 item) {
    if (isNavigationAllowed())
      host.select(new BrowserEvent(graphPanel, item));
  }

  public void nodeOpened(Element2 item) {
    handleDoubleClick(item);
  }

  private void show(Element2 item, boolean opening) {
    parentItem = item;
    DefaultMutableTreeNode top = new DefaultMutableTreeNode(item == null ? "" : item.getDisplayName(true));
    if (item == null) {
      graphPanel.setGraph(null, opening, false, getEmptyMessage());
    } else if (!item.hasChildren()) {
      graphPanel.setGraph(null, opening, false, getNoChildrenMessage());
    } else {
      top.setUserObject(item);
      for (Iterator i = item.getChildren().iterator(); i.hasNext();)
        top.add(new DefaultMutableTreeNode(i.next(), false));
      graphPanel.setGraph(item.getGraph(false), opening, showsChildDetails(), null);
    }
    treePanel.setModel(new DefaultTreeModel(top));
    setTitle(getScopedTitle());
  }

  /** @return the panel drawing the graph */
  public GraphPanel getGraphPanel() {
    return graphPanel;
  }

  /** @return the tree of the item and its children */
  public JTree getTreePanel() {
    return treePanel;
  }

  protected void refreshContent(ModelComponent model) {
    show(parentItem, false);
  }

  protected void loadContent(ModelComponent model) {
    show(model == null ? null : model.root, true);
  }

  public Fragment getHiSelection() {
    return null;
  }
}
