package com.miretra.seaview.browser.windowlets.composition.graphwindowlet;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.windowlets.codemap.CodemapView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Draws a graph of items: each node a box with its item's name, in rows by level so that every
 * item stands above the items it depends on, and each dependency an arrow. A click selects a node
 * and a double click opens it; the nodes of a newly shown graph glide to their places.
 */
public class GraphPanel extends JPanel {

  /** Told when the user selects or opens the item of a node. */
  public interface Listener {
    void nodeSelected(Element2 item);

    void nodeOpened(Element2 item);
  }

  static final int WIDTH = 130, HEIGHT = 24, GAP_X = 20, GAP_Y = 40, MARGIN = 20;

  public final Animator animator = new Animator();

  private Graph graph;

  /** The place of each node, by node key, in the current graph. */
  private final Map places = new HashMap();

  /** The place each node moves from while the animator runs, by node key. */
  private Map starts = new HashMap();

  private Node selected;

  private boolean showCounts = true;

  private String message;

  private Listener listener;

  public GraphPanel() {
    setBackground(Color.WHITE);
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        Node node = nodeAt(e.getX(), e.getY());
        if (e.getClickCount() == 2 && node != null) {
          if (listener != null)
            listener.nodeOpened((Element2) node.element);
        } else if (node != selected) {
          selected = node;
          repaint();
          if (listener != null && node != null)
            listener.nodeSelected((Element2) node.element);
        }
      }
    });
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Shows the graph, or the message when it is null or has no nodes. Opening a new item moves
   * the nodes out from the top; otherwise a node moves from where it stood before.
   */
  public void setGraph(Graph graph, boolean opening, boolean showCounts, String message) {
    Map before = new HashMap(places);
    this.graph = graph;
    this.showCounts = showCounts;
    this.message = message;
    selected = null;
    places.clear();
    if (graph != null)
      layout(graph);
    starts = new HashMap();
    Point top = new Point(Math.max(MARGIN, getWidth() / 2 - WIDTH / 2), MARGIN);
    for (Iterator i = places.keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      starts.put(key, !opening && before.containsKey(key) ? before.get(key) : top);
    }
    revalidate();
    animator.start(opening);
  }

  /** Selects the node of the item, or none. */
  public void select(Element2 item) {
    selected = graph == null || item == null ? null : graph.findNode(item.getKey());
    repaint();
  }

  private Node nodeAt(int x, int y) {
    if (graph == null)
      return null;
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node node = (Node) i.next();
      Point p = (Point) places.get(node.getKey());
      if (p != null && x >= p.x && x < p.x + WIDTH && y >= p.y && y < p.y + HEIGHT)
        return node;
    }
    return null;
  }

  /**
   * Puts the nodes in rows by level, the highest level on top, each row in the graph's order.
   */
  private void layout(Graph graph) {
    Map levels = new HashMap();
    List rows = new ArrayList();
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node node = (Node) i.next();
      int level = CodemapView.levelOf(node, levels);
      while (rows.size() <= level)
        rows.add(new ArrayList());
      ((List) rows.get(level)).add(node);
    }
    for (int r = 0; r < rows.size(); r++) {
      List row = (List) rows.get(rows.size() - 1 - r);
      for (int c = 0; c < row.size(); c++)
        places.put(((Node) row.get(c)).getKey(),
            new Point(MARGIN + c * (WIDTH + GAP_X), MARGIN + r * (HEIGHT + GAP_Y)));
    }
  }

  /** @return where the node of the key stands now, between its start and its place */
  private Point positionOf(Object key) {
    Point to = (Point) places.get(key), from = (Point) starts.get(key);
    double t = animator.progress();
    if (from == null || t >= 1)
      return to;
    return new Point((int) (from.x + (to.x - from.x) * t), (int) (from.y + (to.y - from.y) * t));
  }

  public Dimension getPreferredSize() {
    int w = 0, h = 0;
    for (Iterator i = places.values().iterator(); i.hasNext();) {
      Point p = (Point) i.next();
      w = Math.max(w, p.x + WIDTH + MARGIN);
      h = Math.max(h, p.y + HEIGHT + MARGIN);
    }
    return new Dimension(w, h);
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (graph == null || places.isEmpty()) {
      if (message != null)
        g2.drawString(message, MARGIN, MARGIN + HEIGHT / 2);
      return;
    }
    g2.setColor(Color.GRAY);
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node node = (Node) i.next();
      Point from = positionOf(node.getKey());
      for (Iterator e = node.getEdges(Edge.START_SIDE).iterator(); e.hasNext();) {
        Node target = ((Edge) e.next()).to;
        Point to = positionOf(target.getKey());
        if (target == node || to == null)
          continue;
        // arrows go from the bottom of the user to the top of the item it uses; an upward
        // one (in a cycle) from its top to the other's bottom
        boolean down = to.y > from.y;
        int x1 = from.x + WIDTH / 2, y1 = down ? from.y + HEIGHT : from.y;
        int x2 = to.x + WIDTH / 2, y2 = down ? to.y : to.y + HEIGHT;
        g2.drawLine(x1, y1, x2, y2);
        int dy = down ? -6 : 6;
        g2.fillPolygon(new int[] { x2, x2 - 4, x2 + 4 }, new int[] { y2, y2 + dy, y2 + dy }, 3);
      }
    }
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node node = (Node) i.next();
      Element2 item = (Element2) node.element;
      Point p = positionOf(node.getKey());
      g2.setColor(node == selected ? new Color(0xb8cff0) : new Color(0xfff3c4));
      g2.fillRect(p.x, p.y, WIDTH, HEIGHT);
      g2.setColor(Color.DARK_GRAY);
      g2.drawRect(p.x, p.y, WIDTH, HEIGHT);
      String label = item.getName(true);
      if (showCounts && item.hasChildren())
        label += " (" + item.getChildren().size() + ")";
      Shape clip = g2.getClip();
      g2.clipRect(p.x, p.y, WIDTH, HEIGHT);
      g2.drawString(label, p.x + 4, p.y + HEIGHT - 8);
      g2.setClip(clip);
    }
  }

  /**
   * Moves the nodes of a newly shown graph from their starts to their places, over one time for
   * opening another item and another for showing the same one again.
   */
  public class Animator implements ActionListener {

    private int openingMillis = 400, refreshMillis = 200, duration;

    private long start;

    private final Timer timer = new Timer(25, this);

    public void setDuration(boolean opening, int millis) {
      if (opening)
        openingMillis = millis;
      else
        refreshMillis = millis;
    }

    void start(boolean opening) {
      duration = opening ? openingMillis : refreshMillis;
      start = System.currentTimeMillis();
      if (duration > 0)
        timer.restart();
      repaint();
    }

    /** @return how far the nodes have moved, from 0 to 1 */
    double progress() {
      if (!timer.isRunning() || duration <= 0)
        return 1;
      return Math.min(1, (System.currentTimeMillis() - start) / (double) duration);
    }

    public void actionPerformed(ActionEvent e) {
      if (progress() >= 1)
        timer.stop();
      repaint();
    }
  }
}
