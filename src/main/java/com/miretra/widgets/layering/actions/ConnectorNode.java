package com.miretra.widgets.layering.actions;

import com.miretra.widgets.layering.HitArea;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.geometry.LineIntersector;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;

/**
 * A line on the layered diagram from the border of a start rectangle to the border of an end
 * rectangle, with an arrow head at the end. It is its own hit area: the line, widened, is the
 * shape a pointer hits.
 */
public abstract class ConnectorNode extends PNode implements HitArea {

  /** Width of the band around the line that counts as a hit. */
  static final float HIT_WIDTH = 6f;

  static final float[] FINE_DASH = {2f, 2f}, DOT = {1f, 3f}, DASH = {6f, 4f};

  /** Each set: index 0 for plain connectors, index 1 for dependencies and violations. */
  protected static final Stroke[] plainStrokes = {new BasicStroke(1f), new BasicStroke(1.5f)};

  protected static final Stroke[] fineDashStrokes = {dashed(1f, FINE_DASH), dashed(1.5f, FINE_DASH)};

  protected static final Stroke[] dotStrokes = {dashed(1f, DOT), dashed(1.5f, DOT)};

  protected static final Stroke[] fatSolidStrokes = {new BasicStroke(2f), new BasicStroke(3f)};

  protected static final Stroke[] fatDashStrokes = {dashed(2f, DASH), dashed(3f, DASH)};

  protected static final Color defaultColor = Color.DARK_GRAY, overrideColor = new Color(0, 128, 0),
      syntheticDependencyColor = Color.GRAY, syntheticViolationColor = new Color(255, 128, 128);

  protected final ViewSettings settings;

  private final Line2D.Double line = new Line2D.Double();

  private Point2D.Double anchor;

  private Shape[] shapes;

  protected ConnectorNode(ViewSettings settings) {
    this.settings = settings;
  }

  private static Stroke dashed(float width, float[] dash) {
    return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
  }

  protected abstract Rectangle getStartBounds();

  protected abstract Rectangle getEndBounds();

  /**
   * Sets the stroke and colour; focus is true for a pinned connector.
   */
  protected abstract void applyStyle(Graphics2D g2, boolean focus);

  protected ImageIcon getIcon() {
    return null;
  }

  protected boolean isPinned() {
    return false;
  }

  protected boolean isSuppressed() {
    return false;
  }

  protected boolean hasEndpoints() {
    return getStartBounds() != null && getEndBounds() != null;
  }

  protected boolean shouldPaint(PPaintContext paintContext) {
    return getVisible() && hasEndpoints() && !isSuppressed();
  }

  /**
   * Recomputes the line between the two rectangles: it runs from centre to centre and is cut at
   * each border.
   */
  public void updatePath() {
    Rectangle from = getStartBounds(), to = getEndBounds();
    if (from == null || to == null)
      return;
    Line2D.Double centres = new Line2D.Double(from.getCenterX(), from.getCenterY(),
        to.getCenterX(), to.getCenterY());
    Point start = LineIntersector.intersectPath(centres, from.getPathIterator(null));
    Line2D.Double back = new Line2D.Double(centres.getP2(), centres.getP1());
    Point end = LineIntersector.intersectPath(back, to.getPathIterator(null));
    line.setLine(start != null ? start : centres.getP1(), end != null ? end : centres.getP2());
    anchor = new Point2D.Double(line.x1, line.y1);
    shapes = null;
    Rectangle2D b = line.getBounds2D();
    setBounds(b.getX() - HIT_WIDTH, b.getY() - HIT_WIDTH, b.getWidth() + 2 * HIT_WIDTH,
        b.getHeight() + 2 * HIT_WIDTH);
  }

  public Line2D getLine() {
    return line;
  }

  public void paint(PPaintContext paintContext) {
    if (!shouldPaint(paintContext))
      return;
    updatePath();
    Graphics2D g2 = paintContext.getGraphics();
    applyStyle(g2, isPinned());
    g2.draw(line);
    g2.setStroke(plainStrokes[0]);
    g2.fill(arrowHead());
    ImageIcon icon = getIcon();
    if (icon != null && settings != null && settings.isShowIcons())
      icon.paintIcon(null, g2, (int) ((line.x1 + line.x2 - icon.getIconWidth()) / 2),
          (int) ((line.y1 + line.y2 - icon.getIconHeight()) / 2));
  }

  private Shape arrowHead() {
    double angle = Math.atan2(line.y2 - line.y1, line.x2 - line.x1);
    GeneralPath head = new GeneralPath();
    head.moveTo((float) line.x2, (float) line.y2);
    head.lineTo((float) (line.x2 - 8 * Math.cos(angle - 0.4)), (float) (line.y2 - 8 * Math.sin(angle - 0.4)));
    head.lineTo((float) (line.x2 - 8 * Math.cos(angle + 0.4)), (float) (line.y2 - 8 * Math.sin(angle + 0.4)));
    head.closePath();
    return head;
  }

  /**
   * A connector is hit where the widened line crosses the rectangle, not anywhere in its bounds.
   */
  public boolean intersects(Rectangle2D localBounds) {
    Shape[] s = getShapes();
    for (int i = 0; i < s.length; i++)
      if (s[i].intersects(localBounds))
        return true;
    return false;
  }

  //-- HitArea ----------------------------------------------------------------

  public void reset() {
    shapes = null;
    anchor = null;
  }

  public Object getOwner() {
    return this;
  }

  public Shape[] getShapes() {
    if (shapes == null) {
      if (anchor == null)
        updatePath();
      shapes = hasEndpoints() ? new Shape[] {new BasicStroke(HIT_WIDTH).createStrokedShape(line)}
          : new Shape[0];
    }
    return shapes;
  }

  public Point2D.Double getAnchor() {
    if (anchor == null)
      updatePath();
    return anchor;
  }
}
