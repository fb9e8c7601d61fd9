package com.miretra.seaview.browser.windowlets.composition;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemSorterFactory;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ListHiSelection;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.common.ElementTreeNode;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.seaview.browser.common.TreeNodeRegistry;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.panels.CardPanel;
import com.miretra.widgets.relations.RelationBuilder;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;

/**
 * A windowlet that breaks a relation out into its two ends: the items at each end, side by side in
 * a tree each, or a message while there is none. Subclasses make the relation from the event
 * navigated to.
 */
public abstract class BreakoutWindowlet extends AbstractWindowlet {

  /**
   * One end of the relation: the tree of its items. Its element is the item selected, else the
   * nearest item above them all.
   */
  public class SideView extends JTree {

    private Element2 top;

    SideView() {
      super(new DefaultTreeModel(null));
      setCellRenderer(new TextProviderRenderer(new NodeLabelProvider(browser)));
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      addTreeSelectionListener(new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
          if (!isSelectionEmpty())
            lastSelected = SideView.this;
          if (isSelectionEnabled() && !isSelectionEmpty())
            registerWithBrowser();
        }
      });
    }

    public Element2 getElement() {
      return getSelectionPath() != null
          ? ((ElementTreeNode) getSelectionPath().getLastPathComponent()).getElement() : top;
    }

    void show(RelationBuilder relation, byte end) {
      top = null;
      if (relation == null || relation.getEndpoints(end).isEmpty()) {
        setModel(new DefaultTreeModel(null));
        return;
      }
      top = relation.getEndpoints(end).getRoot();
      ElementTreeNode root;
      if (isDetailEnabled()) {
        TreeNodeRegistry nodes = new TreeNodeRegistry(top, ItemSorterFactory.createSorter(false, false), null);
        nodes.ensureNodes(relation.getEndpoints(end));
        root = nodes.getRoot();
      } else {
        // the items alone, under the item above them all
        root = new ElementTreeNode(top);
        for (Object item : ItemSorterFactory.createSorter(false, false).sort(relation.getEndpoints(end)))
          if (item != top)
            root.add(new ElementTreeNode((Element2) item));
      }
      setModel(new DefaultTreeModel(root));
      for (int row = 0; row < getRowCount(); row++)
        expandRow(row);
    }
  }

  /**
   * The two ends of the relation shown.
   */
  public class BreakoutView extends JPanel {

    private final SideView[] sides = { new SideView(), new SideView() };

    BreakoutView() {
      super(new GridLayout(1, 2, 4, 0));
      String[] titles = { "From", "To" };
      for (int i = 0; i < 2; i++) {
        JScrollPane scroll = new JScrollPane(sides[i]);
        scroll.setBorder(BorderFactory.createTitledBorder(titles[i]));
        add(scroll);
      }
    }

    public SideView getSideView(int side) {
      return sides[side];
    }
  }

  protected final BreakoutView breakoutView;

  private final CardPanel content = new CardPanel();

  private final JLabel emptyLabel = new JLabel("", SwingConstants.CENTER);

  /** The side whose selection changed last. */
  private SideView lastSelected;

  public BreakoutWindowlet(ModelHub host, Element config) {
    super(host, config, false);
    breakoutView = new BreakoutView();
    show(null);
  }

  public Component getContent() {
    return content;
  }

  public String getDefaultTitle() {
    return "Breakout";
  }

  /** @return the text shown while there is no relation to break out */
  protected abstract String getEmptyMessage();

  /** @return whether a selection in a side makes this windowlet the browser's selection source */
  protected boolean isSelectionEnabled() {
    return true;
  }

  /** @return whether the sides show the items under the items above them, else the items alone */
  protected boolean isDetailEnabled() {
    return true;
  }

  /** @return the relation to break out for the event */
  protected abstract RelationBuilder createViewer(BrowserEvent e);

  public void navigated(BrowserEvent e) {
    show(createViewer(e));
  }

  private void show(RelationBuilder relation) {
    boolean empty = relation == null || relation.isEmpty();
    for (byte end = 0; end < 2; end++)
      breakoutView.getSideView(end).show(empty ? null : relation, end);
    emptyLabel.setText(getEmptyMessage());
    content.show(empty ? (Component) emptyLabel : breakoutView);
  }

  /** A model is shown: nothing is broken out yet. */
  protected void attach(ModelComponent model) {
    show(null);
  }

  /** The model goes away. */
  protected void detach(ModelComponent model) {
    show(null);
  }

  private ModelComponent attached;

  protected void loadContent(ModelComponent model) {
    if (attached != null)
      detach(attached);
    attached = model;
    attach(model);
  }

  protected void refreshContent(ModelComponent model) {
  }

  public Fragment getHiSelection() {
    if (lastSelected != null && lastSelected.getSelectionPath() != null)
      return new ListHiSelection(Collections.singletonList(lastSelected.getElement()));
    for (int i = 0; i < 2; i++)
      if (breakoutView.getSideView(i).getSelectionPath() != null)
        return new ListHiSelection(Collections.singletonList(breakoutView.getSideView(i).getElement()));
    return new ListHiSelection(Collections.EMPTY_LIST);
  }
}
