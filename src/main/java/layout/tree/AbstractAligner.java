/*
 * Orients the placement of a tree node's children through one of eight 2x2 matrices: the four
 * quarter rotations and four reflections. A subclass supplies computeSide and createCell.
 * applyLayout reports each child's side, mapped through the matrix, to an EdgeSink. layoutNodes
 * stores the bound maps and the graph, maps the root direction back through the inverse, builds
 * the root cell and applies its modification. Directions 0 to 3 pair with north, east, south and
 * west and are turned by multiplying the unit vector, as a row vector, by the matrix. The nested
 * Alignment constants shift a node cell horizontally against a list of cells.
 */
package layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutDataProvider;
import app.layout.LayoutGraph;

/**
 * The fields graph, primaryMapper, secondaryMapper and cells are overwritten by each layoutNodes
 * call, so two layouts running at once on one instance would share them.
 */
public abstract class AbstractAligner implements ComparatorProvider {
  /**
   * When set, the loops of the tree layouters end after their first pass.
   */
  public static boolean trapFlag;
  /**
   * The spacing passed to the alignments
   */
  protected double spacing = 20;
  /**
   * The graph of the node to be laid out
   */
  protected LayoutGraph graph;
  /**
   * The orientation matrix
   */
  protected final Matrix matrix;
  /**
   * A map from nodes to primary tree bounds
   */
  protected DataMap primaryMapper;
  /**
   * A map from nodes to secondary tree bounds
   */
  protected DataMap secondaryMapper;
  /**
   * List of the secondary cells created during layout.
   */
  protected List cells;

  /**
   * Creates a new abstract aligner with the specified matrix
   */
  protected AbstractAligner(final Matrix m) {
    // The matrix is fixed for the life of the aligner, and every direction mapping and the
    // comparator are derived from it.
    matrix = m;
  }

  public PlacementStage createRoute(EdgeData edgeData, LayoutGraph graph, Node node) {
    return null;
  }

  /**
   * Transforms the point where the given edge leaves its source, the port at the parent.
   */
  protected Point2 transformNodeCenter(final Edge e) {
    // Uses the edge's source point, and a null source point yields null because transformPoint
    // passes null through; graph must be set, as it is inside applyLayout or after layoutNodes.
    return transformPoint(matrix, graph.getSourcePoint(e));
  }

  /**
   * Creates a routing context for the given edge and cell.
   */
  RoutingBase.EndpointRouting createNodeContext(final Edge e, TransformableShape cell) {
    return new RoutingBase.EndpointRouting(matrix, graph, e, cell);
  }

  RoutingBase.EdgeBoundsPair createEdgeContext(final Node n, TransformableShape cellBounds) {
    // The primary cell is looked up through primaryMapper, so layoutNodes must have stored the map
    // first.
    TransformableShape primaryCell = createPrimaryCell(n);
    return new RoutingBase.EdgeBoundsPair(primaryCell, cellBounds);
  }

  /**
   * Receives a direction in the aligner's own frame, as layoutNodes passes the root's after the
   * inverse mapping.
   */
  protected abstract TransformableShape createCell(Node n, byte dir);

  protected TransformableShape createPrimaryCell(final Node n) {
    return new TransformableShape(matrix, (EdgeData.EdgeDataInfo) primaryMapper.get(n));
  }

  protected TransformableShape createSecondaryCell(Node n) {
    TransformableShape cell = new TransformableShape(matrix, (EdgeData.EdgeDataInfo) secondaryMapper.get(n));
    // Every secondary cell is recorded in cells, which layoutNodes replaces with a new list at the
    // start of each layout; calling this before any layoutNodes call fails on the null list.
    cells.add(cell);
    return cell;
  }

  /**
   * Passes each child of the given node together with its mapped side to the sink.
   */
  public void applyLayout(final Node node, final EdgeSink sink) {
    // graph is set only for the loop, so computeSide can read it, and the finally block clears it
    // again even when computeSide or the sink throws.
    graph = (LayoutGraph) node.getOwner();
    try {
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextEdge()) {
        final Node target = e.getTarget();
        // computeSide answers in the aligner's frame and mapDirection turns that into the real
        // orientation; with rotate90 a side of 0 (north) becomes 3 (west).
        final byte dir = computeSide(target);
        sink.accept(target, mapDirection(dir));
      }
    } finally {
      graph = null;
    }
  }

  /**
   * Determines the arrow end of the incoming edge of the node, mapped back through the inverse matrix.
   */
  protected ArrowEnd resolveSide(Node node) {
    // Only the first incoming edge is consulted; a node without one, or whose edge yields no arrow
    // end, falls back to the end built from flag 0.
    Edge e = node.firstInEdge();

    ArrowEnd end;
    if (e == null) {
      end = ArrowEnd.fromFlag((byte) 0);
    } else {
      end = ArrowEnd.fromEdge(graph, e);
      if (end == null) {
        end = ArrowEnd.fromFlag((byte) 0);
      }
    }
    return normalizeSide(end);
  }

  /**
   * Ends that are none of the four sides are returned unchanged; the others go through the inverse
   * matrix and are rebuilt from the flags this method pairs with north, east, south and west.
   */
  private ArrowEnd normalizeSide(ArrowEnd end) {
    Vector2 or;
    if (end.isNorth()) {
      or = Vector2.NORTH;
    } else if (end.isEast()) {
      or = Vector2.EAST;
    } else if (end.isSouth()) {
      or = Vector2.SOUTH;
    } else if (end.isWest()) {
      or = Vector2.WEST;
    } else {
      return end;
    }

    // Vector2.create hands back the shared constants for unit values, so equals, which Vector2
    // does not override, works here as an identity check against them.
    or = or.transform(matrix.getInverse());
    if (or.equals(Vector2.NORTH)) {
      return ArrowEnd.fromFlag((byte) 1);
    } else if (or.equals(Vector2.EAST)) {
      return ArrowEnd.fromFlag((byte) 4);
    } else if (or.equals(Vector2.SOUTH)) {
      return ArrowEnd.fromFlag((byte) 2);
    } else if (or.equals(Vector2.WEST)) {
      return ArrowEnd.fromFlag((byte) 8);
    }
    // Not reached for the eight known matrices, since each maps a unit axis vector onto another.
    throw new RuntimeException("Should not reach... " + end);
  }

  /**
   * Maps a direction (0 to 3) through the matrix; -2 and -1 are returned unchanged.
   */
  protected byte mapDirection(byte dir) {
    Vector2 or;
    switch (dir) {
      case -2:
      case -1:
        return dir;
      case 0:
        or = Vector2.NORTH;
        break;
      case 1:
        or = Vector2.EAST;
        break;
      case 2:
        or = Vector2.SOUTH;
        break;
      case 3:
        or = Vector2.WEST;
        break;
      default:
        throw new IllegalArgumentException("Not implemented for " + dir);
    }

    // Row vector times matrix: with rotate90, NORTH (0,-1) dotted with columns (0,1) and (-1,0)
    // gives (-1,0), which is WEST, so 0 maps to 3.
    or = or.transform(matrix);
    if (or.equals(Vector2.NORTH)) {
      return 0;
    } else if (or.equals(Vector2.EAST)) {
      return 1;
    } else if (or.equals(Vector2.SOUTH)) {
      return 2;
    } else if (or.equals(Vector2.WEST)) {
      return 3;
    }
    throw new RuntimeException("Should not reach... " + dir);
  }

  /**
   * Maps a direction (0 to 3) through the inverse matrix; -2 and -1 are returned unchanged.
   */
  protected byte mapDirectionInverse(byte dir) {
    Vector2 or;
    switch (dir) {
      case -2:
      case -1:
        return dir;
      case 0:
        or = Vector2.NORTH;
        break;
      case 1:
        or = Vector2.EAST;
        break;
      case 2:
        or = Vector2.SOUTH;
        break;
      case 3:
        or = Vector2.WEST;
        break;
      default:
        throw new IllegalArgumentException("Not implemented for " + dir);
    }

    // With rotate90 the inverse is rotate270, so 3 (west) maps back to 0 (north), undoing
    // mapDirection.
    or = or.transform(matrix.getInverse());
    if (or.equals(Vector2.NORTH)) {
      return 0;
    } else if (or.equals(Vector2.EAST)) {
      return 1;
    } else if (or.equals(Vector2.SOUTH)) {
      return 2;
    } else if (or.equals(Vector2.WEST)) {
      return 3;
    }
    throw new RuntimeException("Should not reach... " + dir);
  }

  /**
   * Determines the side where the children of <code>node</code> will be placed
   * at.
   */
  protected abstract byte computeSide(final Node node);

  /**
   * Place the nodes.
   */
  public EdgeData.EdgeDataInfo layoutNodes(DataMap primaryTreeBounds, DataMap secondaryTreeBounds,
                                           LayoutGraph graph, Node root, byte rootDir) {
    // Unlike applyLayout, these fields are not cleared when the method returns.
    this.primaryMapper = primaryTreeBounds;
    this.secondaryMapper = secondaryTreeBounds;
    this.graph = graph;
    cells = new ArrayList();
    // rootDir is turned back through the inverse matrix, so createCell gets it in the same frame
    // computeSide answers in.
    TransformableShape cell = createCell(root, mapDirectionInverse(rootDir));
    cell.applyModification();
    return cell.getOriginalShape();
  }

  /**
   * Returns the orientation matrix.
   */
  public Matrix getMatrix() {
    return matrix;
  }

  /**
   * Creates a Comparator based on the current matrix.
   */
  public Comparator createComparator() {
    // m00 of zero marks the four matrices that swap axes: rotate90, rotate270 and both
    // reflections. Column 1 then sets the sign: rotate90's column 1 is (-1,0) with sum -1, so the
    // sign becomes -1, while rotate270 keeps the default.
    if (matrix.get(0, 0) == 0.0) {
      final OrientedComparator cmp = new OrientedComparator(true);
      if (matrix.getColumn(1).sum() < 0) {
        cmp.setSign(-1);
      }
      return cmp;
    } else {
      final OrientedComparator cmp = new OrientedComparator(false);
      // For the other four matrices column 0 decides: rotate180 and flipHorizontal have (-1,0)
      // with sum -1, while identity and flipVertical keep the default sign.
      if (matrix.getColumn(0).sum() < 0) {
        cmp.setSign(-1);
      }
      return cmp;
    }
  }

  /**
   * transforms the passed point with the inverse of the specified matrix
   */
  public static Point2 transformPoint(final Matrix m, final Point2 p) {
    // Applies the inverse, not the matrix itself; with rotate90 the inverse is rotate270 and the
    // point (10,0) becomes (0,10).
    if (p == null) {
      return null;
    } else {
      final Vector2 v = Vector2.create(p.getX(), p.getY());
      final Vector2 vm = v.transform((m.getInverse()));
      return new Point2(vm.component(0), vm.component(1));
    }
  }

  /**
   * Returns the spacing.
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Sets the spacing.
   */
  public void setSpacing(final double spacing) {
    this.spacing = spacing;
  }

  public Comparator getComparator() {
    // A new comparator is built on every call because createComparator keeps no cached instance.
    return createComparator();
  }

  /**
   * Components never change after construction. Every two-component vector in this class comes
   * from create or is a constant, so a vector equal in value to a direction is always the shared
   * instance; toIndex, toString and the equals calls above rely on that.
   */
  static class Vector2 {

    static final Vector2 NORTH = new Vector2(0.0D, -1.0D);
    static final Vector2 EAST = new Vector2(1.0D, 0.0D);
    static final Vector2 SOUTH = new Vector2(0.0D, 1.0D);
    static final Vector2 WEST = new Vector2(-1.0D, 0.0D);
    static final Vector2 ZERO = new Vector2(0.0D, 0.0D);
    private final double[] components;
    /**
     * NaN marks the sum as not yet computed.
     */
    private double cachedSum = Double.NaN;

    private Vector2(final double[] components) {
      this.components = components;
    }

    private Vector2(final double x, final double y) {
      this(new double[]{x, y});
    }

    double dot(final Vector2 rv) {
      // Loops over this vector's length, so rv needs at least as many components.
      double result = 0.0d;
      for (int i = 0; i < components.length; i++) {
        final double rc = rv.component(i);
        final double r = components[i] * rc;
        result = result + r;
      }
      return result;
    }

    double component(final int i) {
      return components[i];
    }

    Vector2 transform(final Matrix m) {
      // Result i is the dot product with column i, and create folds unit results into the
      // constants; Java's == treats -0.0 as equal to 0.0, so a computed (-0.0,-1) still becomes
      // NORTH.
      return create(dot(m.getColumn(0)), dot(m.getColumn(1)));
    }

    /**
     * Returns whether both vectors hold the same values.
     */
    public boolean sameComponents(final Object obj) {
      if (this == obj) {
        return true;
      } else if (obj == null || getClass() != obj.getClass()) {
        return false;
      } else {
        final Vector2 v2 = (Vector2) obj;
        // Compares values, unlike equals, which Vector2 leaves as Object's identity check.
        return Arrays.equals(components, v2.components);
      }
    }


    public String toString() {
      StringBuffer sb = new StringBuffer("Vector:\n");
      for (int i = 0; i < components.length; i++) {
        sb.append(components[i]).append(' ');
      }
      // Direction names are appended only for the shared instances.
      if (this == NORTH)
        sb.append("\n NORTH");
      if (this == EAST)
        sb.append("\n EAST");
      if (this == SOUTH)
        sb.append("\n SOUTH");
      if (this == WEST)
        sb.append("\n WEST");
      return sb.toString();
    }

    Vector2 scale(final double scale) {
      final double[] comp = new double[components.length];
      for (int i = 0; i < components.length; i++) {
        comp[i] = components[i] * scale;
      }
      // fromArray folds two-component results into the constants, so EAST scaled by 1 returns EAST
      // itself.
      return fromArray(comp);
    }

    double sum() {
      // Computed once and then cached; a sum that is itself NaN is recomputed on every call.
      if (Double.isNaN(cachedSum)) {
        cachedSum = 0d;
        for (int i = 0; i < components.length; i++) {
          cachedSum += components[i];
        }
      }
      return cachedSum;
    }

    int toIndex() {
      if (this == NORTH) {
        return 0;
      }
      if (this == EAST) {
        return 1;
      }
      if (this == SOUTH) {
        return 2;
      }
      if (this == WEST) {
        return 3;
      }
      throw new IllegalArgumentException("not a direction " + this);
    }

    static Vector2 fromIndex(final int index) {
      // Inverse of toIndex: 0 north, 1 east, 2 south, 3 west; any other index throws.
      if (index == 0) {
        return NORTH;
      }
      if (index == 1) {
        return EAST;
      }
      if (index == 2) {
        return SOUTH;
      }
      if (index == 3) {
        return WEST;
      }
      throw new IllegalArgumentException("Invalid direction " + index);

    }

    static Vector2 fromArray(final double[] components) {
      if (components.length == 2) {
        return create(components[0], components[1]);
      } else
        return new Vector2(components);
    }

    static Vector2 create(final double x, final double y) {
      // ZERO is checked first, and a pair matching no constant gets a new instance.
      if (ZERO.components[0] == x && ZERO.components[1] == y) {
        return ZERO;
      } else if (NORTH.components[0] == x && NORTH.components[1] == y) {
        return NORTH;
      } else if (EAST.components[0] == x && EAST.components[1] == y) {
        return EAST;
      } else if (SOUTH.components[0] == x && SOUTH.components[1] == y) {
        return SOUTH;
      } else if (WEST.components[0] == x && WEST.components[1] == y) {
        return WEST;
      } else {
        return new Vector2(x, y);
      }
    }

    static Vector2 fromPoint(final Point2 point) {
      return create(point.getX(), point.getY());
    }
  }

  /**
   * A matrix built straight through the package-private constructor has no inverse, because only
   * the static block assigns inverse.
   */
  public static class Matrix {

    public static final Matrix identity = new Matrix(1.0D, 0.0D, 0.0D, 1.0D);

    public static final Matrix rotate90 = new Matrix(0.0D, -1.0D, 1.0D, 0.0D);

    public static final Matrix rotate180 = new Matrix(-1.0D, 0.0D, 0.0D, -1.0D);

    public static final Matrix rotate270 = new Matrix(0.0D, 1.0D, -1.0D, 0.0D);

    public static final Matrix flipVertical = new Matrix(1.0D, 0.0D, 0.0D, -1.0D);

    public static final Matrix flipHorizontal = new Matrix(-1.0D, 0.0D, 0.0D, 1.0D);

    public static final Matrix reflectMain = new Matrix(0.0D, -1.0D, -1.0D, 0.0D);

    public static final Matrix reflectAnti = new Matrix(0.0D, 1.0D, 1.0D, 0.0D);

    public static final List all;

    static {
      // The list holds the eight matrices and is then made read-only; the capacity of 10 is only
      // an initial size.
      final List list = new ArrayList(10);
      list.add(identity);
      list.add(rotate90);
      list.add(rotate180);
      list.add(rotate270);
      list.add(flipVertical);
      list.add(flipHorizontal);
      list.add(reflectMain);
      list.add(reflectAnti);
      all = Collections.unmodifiableList(list);

      // Inverses are wired only after all eight matrices exist: rotate90 and rotate270 undo each
      // other, and each of the others is its own inverse.
      identity.inverse = identity;
      rotate90.inverse = rotate270;
      rotate270.inverse = rotate90;
      rotate180.inverse = rotate180;
      flipVertical.inverse = flipVertical;
      flipHorizontal.inverse = flipHorizontal;
      reflectMain.inverse = reflectMain;
      reflectAnti.inverse = reflectAnti;
    }

    private static Matrix find(final double m00, final double m01, final double m10, final double m11) {
      // Exact double comparison is reliable here because every entry, and every product of
      // entries, is 0, 1 or -1.
      for (int i = 0; i < all.size(); i++) {
        final Matrix m = (Matrix) all.get(i);
        if (m.get(0, 0) == m00) {
          if (m.get(1, 0) == m10) {
            if (m.get(0, 1) == m01) {
              if (m.get(1, 1) == m11) {
                return m;
              }
            }
          }
        }
      }
      // Not reached by multiply, because the eight matrices are closed under products.
      throw new IllegalArgumentException("No matrix found for the values " + m00 + " " + m01 + " " + m10 + " " + m11);
    }

    private final double[][] values = new double[2][2];

    private Matrix inverse;

    private Vector2[] columns;

    private Vector2[] rows;

    Matrix(final double m00, final double m01, final double m10, final double m11) {
      this.values[0][0] = m00;
      this.values[0][1] = m01;

      this.values[1][0] = m10;
      this.values[1][1] = m11;

      // values[i][j] is row i, column j; columns and rows are kept as vectors so transform and
      // multiply can take dot products against them.
      this.columns = new Vector2[]{Vector2.fromArray(new double[]{values[0][0], values[1][0]}), Vector2.fromArray(new double[]{values[0][1], values[1][1]})};
      this.rows = new Vector2[]{Vector2.fromArray(values[0]), Vector2.fromArray(values[1])};
    }

    double get(final int row, final int col) {
      return values[row][col];
    }

    Vector2 getRow(final int row) {
      return rows[row];
    }

    Vector2 getColumn(final int column) {
      return columns[column];
    }

    public Matrix multiply(final Matrix rv) {
      // Entry (i,j) is row i of this matrix dotted with column j of rv, resolved to the shared
      // instance; rotate90 times rotate90 gives rotate180.
      return find(getRow(0).dot(rv.getColumn(0)), getRow(0).dot(rv.getColumn(1)), getRow(1).dot(rv.getColumn(0)), getRow(1).dot(rv.getColumn(1)));
    }

    public String toString() {
      final StringBuffer buf = new StringBuffer("Matrix:\n");
      for (int r = 0; r < values.length; ++r) {
        final double[] row = values[r];
        buf.append(r).append(": ");
        for (int c = 0; c < row.length; ++c) {
          buf.append(row[c]);
          buf.append(' ');
        }
        buf.append('\n');
      }
      return buf.toString();
    }

    Matrix getInverse() {
      // Null for a matrix created outside the static set.
      return inverse;
    }

    public boolean isEqualTo(final Matrix m) {
      // Compares by value, so it also works for a matrix created outside the static set.
      return rows[0].sameComponents(m.rows[0])
              && rows[1].sameComponents(m.rows[1]);
    }
  }

  /**
   * <p>
   * Base class for aligning a cell relative to a list of cells.
   * </p>
   */
  public static abstract class Alignment {

    public static final Alignment CENTER = new Alignment() {
      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        double x = bounds.getCenterX();
        // Shifts by the gap between the two centers: bounds centered at 100 and a cell centered at
        // 40 give a move of 60.
        x = -nodeCell.getBounds().getCenterX() + x;
        nodeCell.moveHorizontally(x);
      }
    };

    public static final Alignment MEDIAN = new Alignment() {
      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        Node node = nodeCell.getOriginalShape().getNode();
        LayoutDataProvider ldp = (LayoutDataProvider) node.getOwner();

        double x = 0.0;
        // Uses getX of the middle cell, or the mean of the two middle cells for an even count, so
        // four cells average indices 1 and 2; the bounds argument is not used, and an empty list
        // takes the even branch and throws on get(0).
        if (cells.size() % 2 == 0) {
          x = ((TransformableShape) cells.get(cells.size() / 2)).getX();
          x += ((TransformableShape) cells.get(cells.size() / 2 - 1)).getX();
          x /= 2.0d;
        } else {
          x = ((TransformableShape) cells.get(cells.size() / 2)).getX();
        }
        // The node's own offset is read from its layout through the inverse of the cell's
        // modification matrix and subtracted, so that offset lands on the median.
        final double dx = new PortOffsets(nodeCell.getModificationMatrix().getInverse(),
                ldp.getNodeLayout(node)).getCenterX();
        x = -dx + x;
        nodeCell.moveHorizontally(x);
      }
    };


    public static final Alignment LEFT_OF = new Alignment() {
      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        // Example: bounds minX 100, cell getMaxY 10, width 30 and spacing 20 give a move of 100 -
        // 10 - 30 - 20 = 40.
        double x = bounds.getMinX();
        x = -nodeCell.getMaxY() + x;
        x -= nodeCell.getBounds().getWidth();
        x -= spacing;
        nodeCell.moveHorizontally(x);
      }
    };

    public static final Alignment RIGHT_OF = new Alignment() {

      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        // Starts from bounds maxX plus spacing, and unlike LEFT_OF the cell's width is not
        // subtracted.
        nodeCell.moveHorizontally(-nodeCell.getMaxY() + (bounds.getMaxX() + spacing));
      }
    };

    public static final Alignment LEFT = new Alignment() {
      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        // Like LEFT_OF without the width and spacing: with minX 100 and getMaxY 10 the move is 90.
        double x = bounds.getMinX();
        x = -nodeCell.getMaxY() + x;
        nodeCell.moveHorizontally(x);
      }
    };

    public static final Alignment RIGHT = new Alignment() {
      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        // Like LEFT but from bounds maxX and minus the cell width; no spacing is applied.
        double x = bounds.getMaxX();
        x = -nodeCell.getMaxY() + x;
        x -= nodeCell.getBounds().getWidth();
        nodeCell.moveHorizontally(x);
      }
    };

    public static final Alignment SPAN_CENTER = new Alignment() {
      protected void align(TransformableShape nodeCell, List cells, Rectangle2D bounds, double spacing) {
        // Ignores cells and bounds and scans the node's out-edges instead; with no out-edges leftX
        // and rightX keep their start values, whose mean is 0.
        double leftX = Double.MAX_VALUE;
        double rightX = -Double.MAX_VALUE;
        final Matrix matrix = nodeCell.getModificationMatrix();
        final Node node = nodeCell.getOriginalShape().getNode();
        final LayoutDataProvider ldp = (LayoutDataProvider) node.getOwner();
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextEdge()) {
          final Node target = e.getTarget();
          final PortOffsets lamb = new PortOffsets(matrix.getInverse(),
                  ldp.getNodeLayout(target));
          // Each child's span runs from getTopEdge to getTopEdge plus getLeftExtent, read through
          // the inverse of the cell's modification matrix.
          final double off_x = lamb.getTopEdge();
          final double width = lamb.getLeftExtent();
          final double lx = off_x;
          if (lx < leftX) {
            leftX = lx;
          }
          final double rx = (off_x + width);
          if (rx > rightX) {
            rightX = rx;
          }
        }
        // Takes the midpoint of all children's spans, then subtracts half of getWidthMinusMaxY and
        // getMaxY; spans 0..40 and 60..100 give 50, and a width of 20 leaves 40 before the getMaxY
        // shift.
        leftX = (leftX + rightX) / 2.0d;
        final double width = nodeCell.getWidthMinusMaxY();
        leftX = leftX - (width / 2.0d);
        leftX = -nodeCell.getMaxY() + leftX;
        nodeCell.moveHorizontally(leftX);
      }
    };

    /**
     * MEDIAN is the only Alignment constant not listed here.
     */
    public static final Alignment[] VALUES = new Alignment[]{CENTER, SPAN_CENTER, LEFT_OF, LEFT, RIGHT, RIGHT_OF};

    final void alignAll(TransformableShape nodeCell, List cells, double spacing) {
      // The bounds are computed once from the list and handed to align together with it.
      align(nodeCell, cells, bounds(cells), spacing);
    }

    final void alignArray(TransformableShape nodeCell, TransformableShape[] cells, double spacing) {
      // Arrays.asList wraps the array as a fixed-size list view.
      alignAll(nodeCell, Arrays.asList(cells), spacing);
    }

    protected abstract void align(TransformableShape nodeCell,
                                  List cells, Rectangle2D bounds,
                                  double spacing);

    protected static Rectangle2D bounds(final List cells) {
      // Starts at (MAX_VALUE, MAX_VALUE) with zero size, which is what an empty list returns.
      Rectangle2D.Double b = new Rectangle2D.Double(Double.MAX_VALUE,
              Double.MAX_VALUE, 0, 0);

      for (Iterator it = cells.iterator(); it.hasNext();) {
        final TransformableShape c = (TransformableShape) it.next();
        // The left edge comes from getMaxY, the top from getHeight, the right from getWidth and
        // the bottom from getMaxX, kept as minima and maxima; cells with left and right 0/10 and
        // 5/30 give x 0 and width 30.
        final double xL = c.getMaxY();
        if (xL < b.x) {
          b.x = xL;
        }
        final double yL = c.getHeight();
        if (yL < b.y) {
          b.y = yL;
        }

        final double xR = c.getWidth();
        if (xR > (b.x + b.width)) {
          b.width = xR - b.x;
        }
        final double yR = c.getMaxX();
        if (yR > (b.y + b.height)) {
          b.height = yR - b.y;
        }
      }
      return b;
    }
  }
}
