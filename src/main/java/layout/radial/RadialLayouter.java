package layout.radial;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import app.geometry.GeometryUtils;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.layout.AbstractLayoutStage;
import app.layout.AbstractLayouter;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;
import layout.grouping.ContainmentMap;
import layout.grouping.RecursiveGroupLayouter;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;

/**
 * This is a stage that allows the main layout to be adjusted after it has
 * been calculated, either flipping the main layout
 * (see {@link #setMode(int) setMode(int mode)}),
 * or by rotating it around geometric centre
 * (see {@link #setAutoFit(boolean b)}),
 * or by applying a scaling factor to the layout
 * (see {@link #setScaleNodes(boolean b)}),
 * or by translating it.
 */
public class RadialLayouter extends AbstractLayouter implements ChainedLayouter {

  // ===========================================================================
  // CONFIG
  // ===========================================================================

  public static boolean trace;

  // ===========================================================================
  // PUBLIC FIELDS
  // ===========================================================================

  /** Tranformation mode: reflect across a horizontal axis. */
  public static final int MODE_FLIP_VERTICAL = 0;
  /** Tranformation mode: reflect across a vertical axis. */
  public static final int MODE_FLIP_HORIZONTAL = 1;
  /** Tranformation mode: rotate about the centre of the layout bounding box */
  public static final int MODE_ROTATE = 2;
  /** Tranformation mode: scale about the centre of the layout bounding box */
  public static final int MODE_SCALE_ONLY= 3;
  /** Tranformation mode: the nodes and their edges are moved by the offsets */
  public static final int MODE_TRANSLATE= 4;

  // ===========================================================================
  // PRIVATE FIELDS
  // ===========================================================================

  private int mode= MODE_SCALE_ONLY;
  private double rotationAngle= 0; //in degrees
  private boolean scaleNodes= false;
  private double scaleX= 1.0, scaleY= 1.0;
  private double offsetX= 0.0, offsetY= 0.0;
  private boolean autoFit= false; //mode must be MODE_ROTATE to have any effect
  private double ratioWidth= 1.41, ratioHeight= 1.0;

  private LayouterKeys listener;

  // ===========================================================================
  // CONSTRUCTORS
  // ===========================================================================

  /**
   * Creates a layouter with a default configuration.
   */
  public RadialLayouter() {
    final boolean traceOn= trace;
    super.setLabelingEnabled(false);
    super.setComponentLayouterEnabled(false);
    super.setOrientationLayouterEnabled(false);
    super.setSelfLoopLayouterEnabled(false);
    setLayoutStage(new LayoutStage());
    if (traceOn) {
      Config.toggle= !Config.toggle;
    }
  } //endproc

  // ===========================================================================
  // PUBLIC METHODS
  // ===========================================================================

  public void addChild(LayouterKeys l) {
    // Only one child is kept, and a later call replaces the earlier one.
    listener= l;
  } //endproc

  public LayouterKeys getChild() {
    return listener;
  } //endproc

  /**
   * Specifies the transformation mode. The transformation modes are defined
   * in this class:
   * <br>
   * <code>MODE_FLIP_VERTICAL</code><br>
   * <code>MODE_FLIP_HORIZONTAL</code><br>
   * <code>MODE_ROTATE</code><br>
   * <code>MODE_SCALE_ONLY</code><br>
   * <code>MODE_TRANSLATE</code>
   */
  public void setMode(int m) {
    mode= m;
    // Leaving rotate mode clears autoFit, so returning to MODE_ROTATE needs setAutoFit(true)
    // again. setAutoFit itself does not check the mode.
    if (mode != MODE_ROTATE) { //(sub)mode of rotate only
      autoFit= false;
    }
  } //endproc

  /**
   * Retrieves the transformation mode.
   * @see #setMode
   */
  public int getMode() {
    return mode;
  } //endproc

  /**
   * Specifies the angle about which the rotation is performed.
   * This only applies to the <code>MODE_ROTATE</code> mode.
   * @param	d	angle of transformation in degrees (DEFAULT= 0)
   */
  public void setRotationAngle(double d) {
    rotationAngle= d;
  } //endmeth

  /**
   * Retrieves hte current rotation angle.
   * @see #setRotationAngle
   */
  public double getRotationAngle() {
    return rotationAngle;
  } //endmeth

  /**
   * If this switch is on, then the system calculates the rotation for which the
   * bounding box of the node centres and edge bends best matches the ratio
   * given by {@link #setRatio}.
   * This switch is only used if mode= {@link #MODE_ROTATE}
   */
  public void setAutoFit(boolean b) {
    autoFit= b;
  } //endmeth

  public boolean isAutoFit() {
    return autoFit;
  } //endmeth

  public void setRatio(double rw, double rh) {
    ratioWidth= rw;
    ratioHeight= rh;
  } //endmeth

  /**
   * If this switch is on, then the node sizes and the port offsets of their
   * edges are scaled along with the layout.
   * <p>This switch is only used if mode= {@link #MODE_SCALE_ONLY}
   */
  public void setScaleNodes(boolean b) {
    scaleNodes= b;
  } //endmeth

  public boolean isScaleNodes() {
    return scaleNodes;
  } //endproc

  /**
   * Sets the same scale factor for both axes.
   */
  public void setUniformScale(double d) {
    scaleX= scaleY= d;
  } //endmeth

  public void setScaleXY(double dx, double dy) {
    this.scaleX= dx;
    this.scaleY= dy;
  }

  public double getScaleY() {
    return scaleY;
  }

  public double getScaleX() {
    return scaleX;
  }

  public double getOffsetX() { return offsetX; }
  public void setOffsetX(double offsetX) { this.offsetX= offsetX; }

  public double getOffsetY() { return offsetY; }
  public void setOffsetY(double offsetY) { this.offsetY= offsetY; }

  // ===========================================================================
  // ===========================================================================

  /**
   * Returns true.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * Runs the child layouter, if any, and then applies the transformation
   * selected by the current mode to the graph.
   */
  public void doLayoutCore(LayoutGraph graph) {
    // When trace is set, the loops in this class stop after their first element. Each method reads
    // the flag once, so a change during a call has no effect on that call.
    final boolean traceOn= trace;

    // The child runs first so the transformation applies to its finished layout.
    if (getChild() != null) {
      getChild().doLayout(graph);
    }

    Rectangle bounds= graph.getBounds();
    // The child has already run, so these bounds are its result. A zero-width or zero-height box
    // makes every mode a no-op, including translation. One example is all nodes on one horizontal
    // line.
    if (bounds.width <= 0 || bounds.height <= 0) {
      return;
    }

    switch (mode) {
      case MODE_TRANSLATE: {
        // The offsets are applied as given, not relative to the bounds.
        EdgeRouteUtils.moveInnerEdges(graph, graph.nodes(), getOffsetX(), getOffsetY());
        break;
      }
      case MODE_FLIP_VERTICAL: {
        for (NodeCursor nc= graph.nodes(); nc.valid(); nc.next()) {
          Node n= nc.node();
          graph.setCenter(n, flipVertically(graph.getCenter(n), bounds));
          if (traceOn) break;
        } //endfor
        for (EdgeCursor ec= graph.edgeCursor(); ec.valid(); ec.next()) {
          Edge e= ec.edge();
          {
            Point2 p= graph.getSourcePortOffset(e);
            // Port offsets are relative to the node centre, so a flip only negates the y offset.
            // The centre itself was already reflected in the node loop above.
            graph.setPortOffset(e, new Point2(p.getX(), -p.getY()));
          }
          {
            Point2 p= graph.getTargetPortOffset(e);
            graph.setTargetPortOffset(e, new Point2(p.getX(), -p.getY()));
          }
          {
            ArrayList points= new ArrayList();
            PointIterator pit= graph.getLabelList(e).pointIterator();
            for (; pit.valid(); pit.next()) {
              Point2 p= pit.currentPoint();
              points.add(flipVertically(p, bounds));
              if (traceOn) break;
            }
            graph.setEdgeBends(e, new PointPath(points));
          }
          if (traceOn) break;
        } //endfor
        break;
      } //endblock
      case MODE_FLIP_HORIZONTAL: {
        for (NodeCursor nc= graph.nodes(); nc.valid(); nc.next()) {
          Node n= nc.node();
          graph.setCenter(n, flipHorizontally(graph.getCenter(n), bounds));
          if (traceOn) break;
        } //endfor
        ArrayList points= new ArrayList();
        for (EdgeCursor ec= graph.edgeCursor(); ec.valid(); ec.next()) {
          Edge e= ec.edge();
          {
            Point2 p= graph.getSourcePortOffset(e);
            // Same as the vertical case, but only the x offset of the port is negated.
            graph.setPortOffset(e, new Point2(-p.getX(), p.getY()));
          }
          {
            Point2 p= graph.getTargetPortOffset(e);
            graph.setTargetPortOffset(e, new Point2(-p.getX(), p.getY()));
          }
          {
            points.clear();
            PointIterator pit= graph.getLabelList(e).pointIterator();
            for (; pit.valid(); pit.next()) {
              Point2 p= pit.currentPoint();
              points.add(flipHorizontally(p, bounds));
              if (traceOn) break;
            }
            graph.setEdgeBends(e, new PointPath(points));
          }
          if (traceOn) break;
        } //endfor
        break;
      } //endblock
      case MODE_ROTATE: {
        if (autoFit) {
          fitRotation(graph, ratioWidth, ratioHeight);
          if (traceOn) break;
        } else {
          rotateGraph(graph, rotationAngle, bounds);
          if (traceOn) break;
        }
        break;
      } //endblock
      case MODE_SCALE_ONLY: {
        AffineTransform tt;
        double xscale= scaleX;
        double yscale= scaleY;
        // Rectangle fields are int, so width/2 is integer division. With x=0 and width=101, xmid
        // is 50, not 50.5.
        double xmid= bounds.x+bounds.width/2;
        double ymid= bounds.y+bounds.height/2;

        tt = new AffineTransform();
        Point2D mp = new Point2D.Double();

        // AffineTransform concatenates, so the last translate acts first. Points move to the
        // origin, are scaled, then move back, and the centre stays fixed. With xmid=50 and scale
        // 2, x=60 becomes 70.
        tt.translate(xmid,ymid);
        tt.scale(xscale,yscale);
        tt.translate(-xmid,-ymid);

        for (NodeCursor nc= graph.nodes(); nc.valid(); nc.next()) {
          Node n= nc.node();
          // The node centre is transformed and later written back with setCenterCoords. The node
          // size is handled separately.
          mp.setLocation(graph.getCenterX(n),graph.getCenterY(n));
          tt.transform(mp,mp);

          //scale the node sizes and the port offsets of their edges
          if (scaleNodes) {
            // Port offsets are scaled by the same factors as the node, so each port keeps its
            // relative place on the node.
            graph.setSize(n,graph.getWidth(n)*xscale,graph.getHeight(n)*yscale);
            for (EdgeCursor ec= n.edges(); ec.valid(); ec.next()) {
              final Edge e= ec.edge();
              if (traceOn) break;
              Node n2= e.source();
              // For a self-loop both checks hold, so both of its ports are scaled on the one
              // visit. An ordinary edge is seen from each endpoint, and each visit scales only
              // that endpoint's port.
              if (n2 == n) {
                Point2 p= graph.getSourcePortOffset(e);
                graph.setPortOffset(e, new Point2(p.x*xscale, p.y*yscale));
              }
              Node n3= e.target();
              if (n3== n) {
                Point2 p= graph.getTargetPortOffset(e);
                graph.setTargetPortOffset(e, new Point2(p.x*xscale, p.y*yscale));
              }
              if (traceOn) break;
            } //endfor
          }

          graph.setCenterCoords(n,mp.getX(),mp.getY());
          if (traceOn) break;
        } //endfor

        //recalculate edge paths
        ArrayList points= new ArrayList();
        // Bend points use the same transform as the nodes. Ports are relative offsets, so they are
        // not transformed here.
        for (EdgeCursor ec= graph.edgeCursor(); ec.valid(); ec.next()) {
          Edge e= ec.edge();
          points.clear();
          PointIterator pit= graph.getLabelList(e).pointIterator();
          for (; pit.valid(); pit.next()) {
            Point2 p= pit.currentPoint();
            mp.setLocation(p.getX(), p.getY());
            tt.transform(mp, mp);
            points.add(new Point2(mp.getX(), mp.getY()));
            if (traceOn) break;
          }
          graph.setEdgeBends(e, new PointPath(points));
          if (traceOn) break;
        } //endfor
        break;
      } //endblock
    } //endswitch

  } //endproc

  // ===========================================================================
  // STATIC METHODS
  // ===========================================================================

  /**
   * Rotate graph about centre of bounds.
   */
  private static void rotateGraph(LayoutGraph graph, double rotationAngle, Rectangle bounds) {
    final boolean traceOn= trace;
    //rotate graph through the rotationAngle (degrees)
    AffineTransform tt;
    // Integer division as in scale mode: the centre is rounded down when the width or height is
    // odd.
    double xmid = bounds.x+bounds.width/2;
    double ymid = bounds.y+bounds.height/2;

    tt = new AffineTransform();
    Point2D mp = new Point2D.Double();

    tt.translate(xmid,ymid);
    tt.rotate(GeometryUtils.toRadians(rotationAngle));
    tt.translate(-xmid,-ymid);

    for (NodeCursor nc= graph.nodes(); nc.valid(); nc.next()) {
      Node n= nc.node();
      mp.setLocation(graph.getCenterX(n),graph.getCenterY(n));
      tt.transform(mp,mp);
      graph.setCenterCoords(n,mp.getX(),mp.getY());
      if (traceOn) break;
    } //endfor

    //edge bend points
    {
      ArrayList points= new ArrayList();
      for (EdgeCursor ec= graph.edgeCursor(); ec.valid(); ec.next()) {
        final Edge e= ec.edge();
        if (traceOn) break;
        points.clear();
        PointIterator pit= graph.getLabelList(e).pointIterator();
        for (; pit.valid(); pit.next()) {
          Point2 p= pit.currentPoint();
          {
            mp.setLocation(p.getX(), p.getY());
            tt.transform(mp, mp);
            points.add(new Point2(mp.getX(), mp.getY()));
            if (traceOn) break;
          }
        }
        graph.setEdgeBends(e, new PointPath(points));
        if (traceOn) break;
      } //endfor
    }
  } //endproc

  //--------------------------------------------------------------------------------
  //ROTATION
  //--------------------------------------------------------------------------------

  /**
   * Applies the autofit rotation transformation to graph
   * and returns the result (rotation angle).
   * The rotation selects the best matching bounding box.
   */
  public static double fitRotation(LayoutGraph g, double rw, double rh) {
    double deg= findBestRotation(g, rw, rh);
    // rotateGraph and computeBoundingBox use the same rotation matrix, so the angle picked by the
    // search is the one applied here.
    rotateGraph(g, deg, g.getBounds());
    return deg;
  } //endproc

  /**
   * Calculates the rotation that aligns the bounding box with the
   * RW:RH ratio (ie. if rw = rh, then the boundbox should be as close to a square
   * as possible).
   * Returns found rotation angle.
   * The rotation selects the bounding box based on the criterion
   * Delta= abs(W*rh - H*rw), which represents the difference in RW/RH ratios of
   * the resulting bounding box.
   */
  public static double findBestRotation(LayoutGraph g, double rw, double rh) {
    final boolean traceOn= trace;
    // With zero or one node no points are collected and the angle is 0.
    if (g.nodeCount() > 1) {
      Config points= collectPoints(g);

      double mind= Double.MAX_VALUE;
      double mira= 0; //min. rotation
      // Coarse search in 10-degree steps over 36 angles, 0 to 350. The strict < keeps the earliest
      // angle on a tie. An angle and that angle plus 180 give boxes of the same size.
      for (double a= 0; a<360; a+=10) {
        // Rotation about the origin rather than the layout centre is enough, because only the
        // width and height of the box are compared.
        NodeSize bb= computeBoundingBox(points, a);
        // Example: with rw=1.41 and rh=1, a 141x100 box gives |141*1 - 100*1.41| = 0, a perfect
        // match.
        double d= Math.abs(bb.getWidth()*rh - bb.getHeight()*rw);
        if (traceOn) break;
        if (d < mind) {
          mind= d;
          mira= a;
        }
      }
      return mira;
    } //endif
    return 0.0;
  } //endproc

  //--------------------------------------------------------------------------------
  //SCALE-TO-FIT
  //--------------------------------------------------------------------------------

  /**
   * Calculates and applies a scaling transformation to graph such that the
   * graph occupies the bounding rectangle bounds.
   * @return	Returns the applied x and y scales.
   */
  public static double[] scaleToFit(LayoutGraph g, Rectangle bounds) {
    final boolean traceOn= trace;
    double[] p= new double[2];
    // An empty graph returns {0, 0}, while the degenerate branch below reports unit scale.
    if (g.nodeCount() == 0) {
      return p;
    }

    Node la= null, ra= null, ta= null, ba= null;
    double lx, ty, rx, by; //left, top, right, bot
    lx= ty= Double.MAX_VALUE;
    rx= by= -Double.MAX_VALUE;
    for (NodeCursor nc= g.nodes(); nc.valid(); nc.next()) {
      Node n= nc.node();
      MutableBounds box= g.getNodeLayout(n);

      if (box.getX() < lx) {
        la= n;
        lx= box.getX();
      }
      if (box.getX() + box.getWidth() > rx) {
        ra= n;
        rx= box.getX() + box.getWidth();
      }
      if (box.getY() < ty) {
        ta= n;
        ty= box.getY();
      }
      if (box.getY() + box.getHeight() > by) {
        ba= n;
        by= box.getY() + box.getHeight();
      }

      if (traceOn) break;
    }

    // r1 spans the extreme node locations, truncated to int. Node sizes are accounted for in r2.
    Rectangle r1= new Rectangle((int)g.getX(la), (int)g.getY(ta),
      (int)(g.getX(ra) - g.getX(la)), (int)(g.getY(ba) - g.getY(ta)));

    double rw= g.getWidth(la)/2;
    double tw= g.getWidth(ra)/2;
    double lh= g.getHeight(ta)/2;
    double bh= g.getHeight(ba)/2;
    // r2 is the target rectangle inset by half-extents of the extreme nodes.
    Rectangle r2= new Rectangle((int)(bounds.x + rw), (int)(bounds.y + tw),
                                (int)(bounds.width - rw - tw), (int)(bounds.height - lh - bh));

    // Needs r1 wider and taller than one unit, which keeps the divisors away from zero.
    if (r1.width > 1 && r1.height > 1) {
      double sx= (double)(r2.width) / (double)(r1.width);
      double sy= (double)(r2.height) / (double)(r1.height);
      p[0]= sx;
      p[1]= sy;

      //Apply node scale
      for (NodeCursor nc= g.nodes(); nc.valid(); nc.next()) {
        Node n= nc.node();
        // Scaling is about the origin (0,0), not about the layout centre. The translation below
        // restores the position.
        g.setLocationCoords(n, g.getX(n) * sx, g.getY(n) * sy);
        if (traceOn) break;
      } //endfor

      //Apply edge scale
      {
        ArrayList points= new ArrayList();
        for (EdgeCursor ec= g.edgeCursor(); ec.valid(); ec.next()) {
          final Edge e= ec.edge();
          if (traceOn) break;
          points.clear();
          PointIterator pit= g.getLabelList(e).pointIterator();
          for (; pit.valid(); pit.next()) {
            Point2 p1= pit.currentPoint();
            points.add(new Point2(p1.x * sx, p1.y * sy));
            if (traceOn) break;
          }
          g.setEdgeBends(e, new PointPath(points));
          if (traceOn) break;
        } //endfor
      }

      //Move to left-top corner
      {
        // The bounds are re-read after scaling, and the graph is moved so its top-left corner
        // meets the top-left of the target.
        Rectangle gbs= g.getBounds();
        translateGraph(g, bounds.x - gbs.x, bounds.y - gbs.y);
      }
    } else {
      //degenerate layout: report unit scale
      p[0]= p[1]= 1.0;
    }

    return p;
  } //endproc

  /**
   * Translates g to lie in the given rectangle.
   * Scales the graph down in order to fit in rectangle, if required
   * (there is no upscaling).
   * Nothing is done if a node is larger than the rectangle.
   */
  public static void fitInRectangle(LayoutGraph g, double x, double y, double w, double h) {
    final boolean traceOn= trace;

    Rectangle2D.Double bounds = new Rectangle2D.Double(x, y, w, h);

    //Scaling
    //===================================================================================
    if (g.size() == 0) {
      return;
    }

    double l, r, t, b, mx, my; //left, right, top, bottom of the node locations
    l = t = Double.MAX_VALUE;
    r = b = -Double.MAX_VALUE;
    for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
      Node n = nc.node();
      double nw= g.getWidth(n);
      if (traceOn) break;
      // If any node is wider or taller than the rectangle, the method returns with nothing scaled
      // or moved.
      if (nw > w) {
        //node too wide to fit in rectangle
        return;
      }
      double nh= g.getHeight(n);
      if (nh > h) {
        //node too high to fit in rectangle
        return;
      }
      // Extents of node locations only. Node sizes are included per node in the next loop.
      l = Math.min(l, g.getX(n));
      t = Math.min(t, g.getY(n));
      r = Math.max(r, g.getX(n));
      b = Math.max(b, g.getY(n));
      if (traceOn) break;
    } //endfor
    mx = l + (r - l) / 2;
    my = t + (b - t) / 2;

    double hw = w / 2;
    double hh = h / 2;

    //upscaling: don't want that
    double sx= 1.0, sy= 1.0;

    //largest scale per axis that keeps every node within the half extents
    for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
      Node n = nc.node();
      final double vx= Math.abs(mx - g.getX(n));
      final double vy= Math.abs(my - g.getY(n));
      // dx is the room left for the location once half the node width is reserved. With hw=100 and
      // a width of 20, dx=90, and vx=180 gives sx=0.5. The check above keeps dx from being
      // negative. When vx is 0 and dx is positive the quotient is positive infinity and leaves the
      // minimum unchanged.
      double dx= hw - g.getWidth(n)/2;
      double dy= hh - g.getHeight(n)/2;
      sx= Math.min(sx, dx/vx);
      sy= Math.min(sy, dy/vy);
      if (traceOn) break;
    } //endfor

    // The scaling is done by a fresh layouter, which has no child. It scales about the centre of
    // graph.bounds(), not about (mx, my). It returns without change when those bounds have zero
    // width or height.
    if (sx < 1.0 || sy < 1.0) {
      //scale about the centre without scaling the nodes
      RadialLayouter r0 = new RadialLayouter();
      r0.setMode(RadialLayouter.MODE_SCALE_ONLY);
      r0.setScaleXY(sx, sy);
      r0.setScaleNodes(false);
      r0.doLayout(g);
    }

    //Translating
    //==================================================================================
    Rectangle2D grb = EdgeRouteUtils.boundsOfNodesAndEdges(g, g.nodes(), g.edgeCursor());
    // The graph is moved only when it is not already inside the rectangle. The centre of the
    // node-and-edge box is then moved onto the rectangle centre.
    if (!bounds.contains(grb)) {
      //graph does not lie within bounds: centre it
      EdgeRouteUtils.moveInnerEdges(g, g.nodes(), bounds.getCenterX() - grb.getCenterX(), bounds.getCenterY() - grb.getCenterY());
    }
  } //endproc

  //--------------------------------------------------------------------------------
  //TRANSLATE GRAPH
  //--------------------------------------------------------------------------------

  /**
   * Translates g by (dx,dy).
   */
  public static void translateGraph(LayoutGraph g, double dx, double dy) {
    final boolean traceOn= trace;
    for (NodeCursor nc= g.nodes(); nc.valid(); nc.next()) {
      Node n= nc.node();
      // Locations and bend points move by the same offset. Port offsets are relative and are left
      // as they are.
      g.setLocationCoords(n, g.getX(n) + dx, g.getY(n) + dy);
      if (traceOn) break;
    } //endfor
    //edge bend points
    {
      ArrayList points= new ArrayList();
      for (EdgeCursor ec= g.edgeCursor(); ec.valid(); ec.next()) {
        final Edge e= ec.edge();
        if (traceOn) break;
        points.clear();
        PointIterator pit= g.getLabelList(e).pointIterator();
        for (; pit.valid(); pit.next()) {
          Point2 p= pit.currentPoint();
          points.add(new Point2(p.x + dx, p.y + dy));
          if (traceOn) break;
        }
        g.setEdgeBends(e, new PointPath(points));
        if (traceOn) break;
      } //endfor
    }
  } //endproc

  //--------------------------------------------------------------------------------
  //MISC HELPERS
  //--------------------------------------------------------------------------------

  /**
   * Transforms a point in the plane across the (horizontal) axis, such that the
   * given bounds do not transform (this 'axis' is centered at bounds).
   */
  private static Point2 flipVertically(Point2 p, Rectangle bounds) {
    // Reflects about the horizontal midline of the bounds, so the bounds map onto themselves. With
    // bounds.y=10 and height=20 the midline is y=20, and a point at y=12 goes to y=28.
    return new Point2(p.x, 2*bounds.y + bounds.height - p.y);
  } //endproc

  /**
   * Transforms a point in the plane across the (vertical) axis, such that the
   * given bounds do not transform (this 'axis' is centered at bounds).
   */
  private static Point2 flipHorizontally(Point2 p, Rectangle bounds) {
    // Reflects about the vertical midline of the bounds. With bounds.x=0 and width=100, a point at
    // x=30 goes to x=70.
    return new Point2(2*bounds.x + bounds.width - p.x, p.y);
  } //endproc

  /**
   * Collects the node centres and the edge bend points of g.
   * This is used to calculate the rotation transform based on bounding box.
   */
  private static Config collectPoints(LayoutGraph g) {
    final boolean traceOn= trace;
    //collect boundary points
    Config pts= new Config();

    //all bend points are included, but only the node centres are added
    for (NodeCursor nc= g.nodes(); nc.valid(); nc.next()) {
      Node n= nc.node();
      if (traceOn) break;
      MutableBounds mb= g.getNodeLayout(n);
      // Only the node centre is added, so node extents do not enter the bounding box used by the
      // rotation search.
      Point2 p1= new Point2(mb.getX() + mb.getWidth()/2, mb.getY() + mb.getHeight()/2);
      pts.add(p1);
      if (traceOn) break;
    } //endfor
    for (EdgeCursor ec= g.edgeCursor(); ec.valid(); ec.next()) {
      Edge e= ec.edge();
      if (traceOn) break;
      LayoutPath lp = g.getLabelLayout(e);
      for (int i= 0; i<lp.getPointCount(); i++) {
        Point2 p=  lp.getPoint(i);
        pts.add(p);
        if (traceOn) break;
      } //endfor
      if (traceOn) break;
    } //endfor
    pts= GeometryUtils.copyOf(pts);
    return pts;
  } //endproc

  /**
   * Calculates the size of the bounding box of the point set pts,
   * rotated by the angle theta (degrees).
   */
  private static NodeSize computeBoundingBox(Config pts, double theta) {
    final boolean traceOn= trace;

    //--------------------------------------------------------
    //BOUNDING BOX
    //--------------------------------------------------------
    //get bounding box - with rotation theta
    double rad= GeometryUtils.toRadians(theta);
    double mx, Mx, my, My, rx, ry;
    mx= my= Double.MAX_VALUE;
    Mx= My= -Double.MAX_VALUE;
    double cs= Math.cos(rad);
    double ss= Math.sin(rad);
    for (NodeIterator ni= pts.cursor(); ni.valid(); ni.next()) {
      Point2 p= (Point2)ni.current();
      rx= p.getX()*cs - p.getY()*ss;
      ry= p.getX()*ss + p.getY()*cs;
      if (rx < mx) mx= rx;
      if (ry < my) my= ry;
      if (rx > Mx) Mx= rx;
      if (ry > My) My= ry;
      if (traceOn) break;
    }
    return new NodeSize(Mx - mx, My - my);
  } //endproc

  // ===========================================================================
  // INNER CLASSES
  // ===========================================================================

  private static final class LayoutStage extends AbstractLayoutStage {

    public boolean canLayout(LayoutGraph graph) {
      return super.canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
      super.doLayoutCore(graph);
      if (ContainmentMap.hasGroups(graph)) {
        new RecursiveGroupLayouter().doLayout(graph);
      }
    }

  } // end inner class

  // ===========================================================================
  // ===========================================================================

} //end of class
