package layout.tree;

import java.util.Comparator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import app.geometry.Point2;
import app.geometry.Point3;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.cursor.AbstractDataReader;

/**
 * <code>GridNodePlacer</code> places the children of a root node in rows.
 * The row of each child is read from the data provider registered under
 * {@link #gridDpKey}; without such a provider all children share row zero.
 */
public class GridNodePlacer extends AbstractAligner {
  /**
   * Key of the data provider that assigns each child node its row.
   */
  public static final Object gridDpKey
          = "y.layout.tree.GridNodePlacer.GRID_DPKEY";
  
  /**
   * Holds assignment mode. See {@link #getAssignmentMode()}.
   */
  private Alignment assignmentMode;
  
  /**
   * Constructor of <code>GridNodePlacer</code> providing default values.
   */
  public GridNodePlacer() {
    // Defaults are the identity search direction and RIGHT_OF assignment.
    this(Matrix.identity);
  }
  
  /**
   * Constructor of <code>GridNodePlacer</code>.
   * @param searchDirection the search direction
   */
  public GridNodePlacer(Matrix searchDirection) {
    this(searchDirection, Alignment.RIGHT_OF);
  }
  
  /**
   * Constructor of <code>GridNodePlacer</code>.
   * @param searchDirection the search direction
   * @param mode the assignment mode, see {@link #setAssignmentMode(Alignment)
   * #setAssignmentMode}
   */
  public GridNodePlacer(Matrix searchDirection, Alignment mode) {
    super(searchDirection);
    assignmentMode = mode;
  }
  
  protected byte computeSide(Node root) {
    return LayoutStrategy.NORTH;
  }
  
  protected TransformableShape createCell(Node root, byte incident) {
    TransformableShape cell0 = createPrimaryCell(root);
    // A node with no edges only gets its ports assigned; the row logic below relies on firstEdge()
    // being non-null.
    if (root.outDegree() == 0) {
      assignPorts(root, incident, cell0);
      return cell0;
    }
    // Without a registered provider every child is in row zero, so the sort finds all of them
    // equal.
    DataMap dpRows = root.graph().getDataProvider(gridDpKey);
    final DataMap rowProvider
        = dpRows != null ? dpRows : new ZeroRowProvider();
    // sorts the edges by the row of their target node
    root.sortEdges(
        new Comparator() {
          public int compare(Object o1, Object o2) {
            Node n1 = ((Edge)o1).target();
            Node n2 = ((Edge)o2).target();
            int r1 = rowProvider.getInt(n1);
            int r2 = rowProvider.getInt(n2);
            if (r1 == r2) {
              return 0;
            }
            // Rows are compared rather than subtracted, so rows that are far apart cannot overflow
            // the int result.
            return r1 < r2 ? -1 : 1;
          }
        }
    );
    
    // The primary cell is moved up by its max x plus spacing, clear of the rows placed below it.
    cell0.moveVertically(-cell0.getMaxX() - spacing);
    
    // maximum extent of the cells placed so far
    double delta = -Double.MAX_VALUE;
    // current row, based on first child
    int row = rowProvider.getInt(root.firstEdge().target());
    // begin and end span the whole double range and are narrowed as cells are anchored against
    // them.
    Point3 begin = newPoint3(0);
    Point3 end = newPoint3(0);
    // first and last child cells
    TransformableShape p0 = null;
    TransformableShape pEnd = null;
    // aligns all cells for nodes adjacent to the root
    for (EdgeCursor ec = root.outEdges(); ec.valid(); ec.next()) {
      // (child) node cell to align
      Node ci = ec.edge().target();
      final int ri = rowProvider.getInt(ci);
      // The edges are sorted by row, so a larger row index marks the start of a new row. With
      // delta 120 and spacing 20, the new row begins at 140.
      if (ri > row) {
        // starts a new row behind the previous ones
        begin = newPoint3(delta + spacing);
        end = newPoint3(0);
      }
      row = ri;
      final TransformableShape ciCell = createSecondaryCell(ci);
      if (p0 == null) {
        p0 = ciCell;
      }
      pEnd = ciCell;
      ciCell.anchorLeft(begin, spacing);
      final double maxY = ciCell.getY();
      ciCell.getPoint(3).setCoords(0.0, maxY, ciCell.getX());
      ciCell.anchorRight(end, spacing);
      end.extend(0.0, maxY, ciCell.getX());
      ciCell.projectToBottom(end);
      ciCell.applyModification();
      delta = Math.max(delta, ciCell.getMaxX());
    }
    // places the child alignment in the parent alignment
    assignmentMode.alignAll(cell0, cells, spacing);
    cell0.applyModification();
    // The second pass resets delta and row so that its row breaks fall where the first pass put
    // them.
    delta = -Double.MAX_VALUE;
    row = rowProvider.getInt(root.firstEdge().target());
    final Point3 rootBottom = newPoint3(0);
    RoutingBase.RoutingBound anchor0
            = new RoutingBase.RoutingBound(
                new Point2(0.0,
                           rootBottom.getZ()
                           - cell0.getAspectDelta() / 2.0 - spacing
                )
            );
    RoutingBase.RoutingBound anchori
            = new RoutingBase.RoutingBound(new Point2(0.0, rootBottom.getZ()));
    // p0 is set here because the first loop ran at least once for a node with edges.
    RoutingBase.RoutingBound anchorEnd
            = new RoutingBase.RoutingBound(
                new Point2(p0.getMaxY() / 2.0, 0.0));
    for (EdgeCursor ec = root.outEdges(); ec.valid(); ec.next()) {
      Edge edge = ec.edge();
      Node ci = edge.target();
      TransformableShape ciCell = createSecondaryCell(ci);
      final int ri = rowProvider.getInt(ci);
      // A new row moves the edge anchor down by delta plus spacing, as in the first pass.
      if (ri > row) {
        anchori = new RoutingBase.RoutingBound(
            new Point2(0.0, rootBottom.getZ() + delta + spacing));
        row = ri;
      }
      RoutingBase.EndpointRouting capacity
          = createNodeContext(edge, ciCell);
      capacity.addBound(anchori);
      capacity.addBound(anchorEnd);
      capacity.addBound(anchor0);
      capacity.addSide(1);
      capacity.addOffset(2);
      capacity.addSide(3);
      capacity.routeToTarget();
      delta = Math.max(delta, ciCell.getMaxX());
    }
    // applies modification based on the children cells to the parent cell
    cell0.applyToAll(cells);
    if (p0 != null) {
      cell0.alignLeft(
          new Point3(Math.min(cell0.getMaxY(), p0.getX()),
              Math.max(cell0.getHeight(), pEnd.getX()), p0.getY()));
    }
    assignPorts(root, incident, cell0);
    return cell0;
  }
  
  private Point3 newPoint3(double h) {
    // The point spans from -Double.MAX_VALUE to Double.MAX_VALUE at height h.
    return new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, h);
  }
  
  public Comparator getComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Node n1 = ((Edge)o1).target();
        Node n2 = ((Edge)o2).target();
        Graph graph = n1.graph();
        // The provider is looked up again on every comparison, with the same zero-row fallback.
        DataMap dpRows = graph.getDataProvider(gridDpKey);
        final DataMap rowProvider
            = dpRows != null ? dpRows : new ZeroRowProvider();
        int r1 = rowProvider.getInt(n1);
        int r2 = rowProvider.getInt(n2);
        if (r1 == r2) {
          // The cast is only reached for two children in the same row and requires the graph to be
          // a LayoutGraph.
          LayoutGraph layoutGraph = (LayoutGraph) graph;
          layoutGraph.getNodeLayout(n1);
          layoutGraph.getNodeLayout(n2);
          Point2 p1 = transformPoint(matrix,
              new Point2(layoutGraph.getX(n1), layoutGraph.getY(n1)));
          Point2 p2 = transformPoint(matrix,
              new Point2(layoutGraph.getX(n2), layoutGraph.getY(n2)));
          // Within a row, children are ordered by x after transformation by matrix. Equal x values
          // return 0.
          return p1.x < p2.x ?  -1 : (p1.x > p2.x ? 1 : 0);
        }
        return r1 < r2 ? -1 : 1;
      }
    };
  }
  
  private void assignPorts(Node root, byte preferred, TransformableShape localShape) {
    // Without a self-loop no ports are set and normalize() is not called.
    if (root.selfLoop() == null) return;
    ArrowEnd startArrow = resolveSide(root);
    RoutingBase.EdgeBoundsPair cardinality = createEdgeContext(root, localShape);
    // Combinations of side and direction that are not listed leave cardinality unchanged; only
    // SOUTH has a default branch.
    switch (preferred) {
      case LayoutStrategy.NORTH:
        switch (startArrow.getDirection()) {
          case 1:
            cardinality.setRow(0, true);
            break;
          case 2:
            cardinality.setColumn(0, true);
            break;
          case 8:
            cardinality.setSpan(0, true);
            cardinality.setRow(1, true);
            break;
        }
        break;
      case LayoutStrategy.EAST:
        switch (startArrow.getDirection()) {
          case 2:
            cardinality.setColumn(0, true);
            cardinality.setDiagonal(0, true);
            break;
          case 4:
            cardinality.setDiagonal(0, true);
            break;
          case 8:
            cardinality.setSpan(0, true);
            break;
        }
        break;
      case LayoutStrategy.SOUTH:
        switch (startArrow.getDirection()) {
          case 1:
            cardinality.setRow(0, true);
            cardinality.setSpan(1, true);
            break;
          case 2:
            cardinality.setColumn(0, true);
            cardinality.setDiagonal(1, true);
            break;
          case 8:
            cardinality.setSpan(1, true);
            break;
          default:
            cardinality.setDiagonal(1, true);
            break;
        }
        break;
      case LayoutStrategy.WEST:
        switch (startArrow.getDirection()) {
          case 1:
            cardinality.setRow(0, true);
            break;
          case 2:
            cardinality.setColumn(0, true);
            break;
          case 4:
            cardinality.setDiagonal(0, true);
            cardinality.setRow(0, true);
            break;
        }
        break;
    }
    // Normalizing runs after all flags are set, once for every side.
    localShape.normalize();
  }
  
  public AbstractAligner.Alignment getAssignmentMode() {
    return assignmentMode;
  }
  
  public void setAssignmentMode(AbstractAligner.Alignment mode) {
    assignmentMode = mode;
  }
  
  /**
   * Data provider that assigns row <code>zero</code> to every node.
   */
  private static final class ZeroRowProvider extends AbstractDataReader {
    public int getInt(Object node) {
      // Every node gets row zero, so without a registered provider all children share one row.
      return 0;
    }
  }
}
