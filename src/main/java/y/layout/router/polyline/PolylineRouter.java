package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.LayoutGraph;
import app.layout.PortSource;
import app.layout.LayouterKeys;
import layout.grouping.ContainmentMap;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Routes edges around the nodes. The nodes, widened by the gap, are the obstacles of a
 * {@link CellPartition}; a {@link PathSearch} finds for each edge the cheapest chain of cells
 * from its source to its target under the registered criteria, and the route runs through the
 * borders it crosses; segments of several routes that would lie on one another, as those of
 * parallel edges do, are then spread the edges' distance apart. With {@link #STYLE_ORTHOGONAL} all
 * segments are horizontal or vertical;
 * with {@link #STYLE_POLYLINE} each corner may also be cut by a segment at 45 degrees.
 */
public class PolylineRouter implements LayouterKeys {

	/** When true, the loops that read it stop early. */
	public static boolean cancelled;

	/** Only horizontal and vertical segments. */
	public static final byte STYLE_ORTHOGONAL = 1;

	/** Horizontal, vertical and diagonal (45 degree) segments. */
	public static final byte STYLE_POLYLINE = 2;

	/** Key of the edge map under which the channels record the route sessions of each edge. */
	static final Object ROUTE_SESSIONS_KEY = "y.layout.router.polyline.PolylineRouter.ROUTE_SESSIONS_DPKEY";

	/**
	 * Key of the edge map that gives an edge its {@link EdgeBundler.Bundle}: the segments of the
	 * edges of one bundle that lie on one line are aligned.
	 */
	public static final Object BUNDLE_KEY = "y.layout.router.polyline.PolylineRouter.BUNDLE_DPKEY";

	private Object key;
	private byte style = STYLE_POLYLINE;
	private double gap = 10;
	private long maximumDuration = Long.MAX_VALUE;
	private final LabelingSettings spacing = new LabelingSettings();
	private boolean considerNodeLabels;
	private boolean considerEdgeLabels;
	private boolean ignoreInnerLabels;
	private Grid grid;
	/** The boxes of the node labels that corner cuts keep clear of, when node labels are considered. */
	private final List labelBoxes = new ArrayList();
	private RouteProvider partition;

	/** The key of the data map that selects the edges to route; null routes every edge. */
	public void setKey(final Object key) {
		this.key = key;
	}

	Object getKey() {
		return key;
	}

	/** {@link #STYLE_ORTHOGONAL} or {@link #STYLE_POLYLINE}. */
	public void setStyle(final byte style) {
		this.style = style;
	}

	/** The free space that routes keep around the nodes. */
	public void setGap(final double gap) {
		this.gap = gap;
	}

	/** The least distance between edges and their penalties; each edge gets a copy. */
	public LabelingSettings getSpacing() {
		return spacing;
	}

	/** When set, routes are charged for crossing node labels. */
	public void setConsiderNodeLabels(final boolean considerNodeLabels) {
		this.considerNodeLabels = considerNodeLabels;
	}

	public boolean isConsiderNodeLabels() {
		return considerNodeLabels;
	}

	public boolean isConsiderEdgeLabels() {
		return considerEdgeLabels;
	}

	public boolean isIgnoreInnerLabels() {
		return ignoreInnerLabels;
	}

	long getMaximumDuration() {
		return maximumDuration;
	}

	/** The grid that segments snap to, or null. */
	Grid getGrid() {
		return grid;
	}

	/** The cell partition of the current run. */
	RouteProvider getPartition() {
		return partition;
	}

	/** The settings of one edge. */
	LabelingSettings getSettings(final Edge edge) {
		return spacing.copy();
	}

	double getMargin() {
		return gap;
	}

	double getNodeMargin() {
		return gap;
	}

	/** Edges that the key does not select are left alone. */
	boolean isIgnored(final Edge edge, final Graph graph) {
		final DataMap selection = key == null ? null : graph.getDataMap(key);
		return key != null && (selection == null || !selection.getBool(edge));
	}

	/** The segments of the edge's current path, from source to target. */
	static app.geometry.Segment[] getPathSegments(final Edge edge, final LayoutGraph graph) {
		final List segments = new ArrayList();
		for (app.geometry.SegmentIterator it = graph.getEdgePath(edge).segments(); it.ok(); it.next()) {
			segments.add(it.segment());
		}
		return (app.geometry.Segment[]) segments.toArray(new app.geometry.Segment[segments.size()]);
	}

	/** True for a segment that a channel can hold: a horizontal or vertical one of some length. */
	static boolean isGroupSegment(final app.geometry.Segment segment) {
		return segment.length() > 0 && (segment.isHorizontal() || segment.isVertical());
	}

	/** True when every segment of the edge's path is one that a channel can hold. */
	static boolean hasGroupSegments(final Edge edge, final LayoutGraph graph) {
		final app.geometry.Segment[] segments = getPathSegments(edge, graph);
		for (int i = 0; i < segments.length; i++) {
			if (!isGroupSegment(segments[i])) return false;
		}
		return segments.length > 0;
	}

	/** True for a diagonal direction that runs with both axes (down-right or up-left). */
	static boolean isPrimaryDirection(final app.geometry.Offset direction) {
		return direction.getX() * direction.getY() > 0;
	}

	/** Self-loops cannot be routed between two cells. */
	static boolean isRoutable(final Edge edge, final LayoutGraph graph) {
		return !edge.isSelfLoop();
	}

	public boolean canLayout(final LayoutGraph graph) {
		return true;
	}

	public void doLayout(final LayoutGraph graph) {
		final EdgeList edges = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			if (!isIgnored(ec.edge(), graph) && isRoutable(ec.edge(), graph)) edges.add(ec.edge());
		}
		if (edges.isEmpty()) return;

		final LayoutContext context = new LayoutContext(graph, new ContainmentMap(graph), this);
		context.setStartTime(System.currentTimeMillis());
		final PathLayerManager layers = new PathLayerManager(new CellPartition());
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Rectangle2 r = graph.getRectangle(nc.node());
			layers.addEntry(new Rectangle2(r.getX() - gap, r.getY() - gap, r.getWidth() + 2 * gap, r.getHeight() + 2 * gap),
				nc.node());
		}
		partition = layers;
		labelBoxes.clear();
		for (NodeCursor nc = graph.nodes(); considerNodeLabels && nc.ok(); nc.next()) {
			final PortSource[] labels = graph.getNodeLabels(nc.node());
			for (int i = 0; labels != null && i < labels.length; i++) {
				labelBoxes.add(labels[i].getLabelModel().createLabelBox(labels[i].getBox().getSize(),
					graph.getNodeLayout(nc.node()), labels[i].getModelParameter()).getBounds());
			}
		}
		// The label plugins add the label boxes before the cells are made and then note under each
		// cell the cost factors of the labels that it overlaps.
		final EdgeLabelCrossingCost nodeLabels = new EdgeLabelCrossingCost();
		final LabelCrossingRouter edgeLabels = new LabelCrossingRouter();
		layers.addListener(nodeLabels);
		layers.addListener(edgeLabels);
		final EdgeBendGrouper fixedEdges = new EdgeBendGrouper();
		layers.addListener(fixedEdges);
		layers.layout(context);
		// Each cell lists the nodes whose widened boxes cover it; the node criteria read the lists.
		final List cells = layers.getNodesIn(layers.getBounds());
		for (int i = 0; i < cells.size(); i++) {
			((RoutingNode) cells.get(i)).putAttribute(DataKeys.NODES, new ArrayList());
			nodeLabels.storeCrossingCosts((RoutingNode) cells.get(i));
			edgeLabels.storeEdgeCosts((RoutingNode) cells.get(i));
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final List covered = layers.getInfoFor(nc.node());
			for (int i = 0; i < covered.size(); i++) {
				((List) ((RoutingNode) covered.get(i)).getAttribute(DataKeys.NODES)).add(nc.node());
			}
		}

		final EdgeSet sessions = graph.createEdgeMap();
		graph.addDataProvider(ROUTE_SESSIONS_KEY, sessions);
		// The segments of the edges that stay as they are go into the channels of the cells they
		// pass, handed down from one cell over the whole area, so that the routes keep their
		// distance from them.
		final RoutingNode whole = new RoutingNode(layers.getBounds(), layers);
		fixedEdges.flushPending(whole);
		fixedEdges.distributeBends(whole, cells);
		for (int i = 0; i < cells.size(); i++) fixedEdges.emitRuns((RoutingNode) cells.get(i));
		final PathSearch search = new PathSearch();
		search.addCriterion(new PathLengthCost());
		search.addCriterion(new NodeCrossingPenalty());
		search.addCriterion(new CrossingPenalty());
		search.addCriterion(new BendPenalty());
		search.addCriterion(new LabelCrossingPenalty());
		search.addCriterion(new LabelCrossingPenalty2());
		search.addCriterion(new EdgeDistancePenalizer());
		search.initialize(context);
		// One edge at a time: the channels of the cells then hold the routes found before, which
		// the edge distance criterion keeps the next edge apart from.
		for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
			final NodeInfo info = new NodeInfo(search, context);
			final EdgeList one = new EdgeList();
			one.add(ec.edge());
			info.setRoute(one);
			info.setOrderIndex(maximumDuration == Long.MAX_VALUE ? Long.MAX_VALUE : maximumDuration / edges.size());
			info.setOrderLimit(maximumDuration == Long.MAX_VALUE ? Long.MAX_VALUE : 0);
			search.runSearch(info);
		}
		final List routed = new ArrayList();
		final List routes = new ArrayList();
		for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
			final RoutePath path = search.getEntrance(ec.edge());
			if (path == null) continue;
			final Config points = toPoints(graph, ec.edge(), path);
			routed.add(ec.edge());
			routes.add(points.toArray(new Point2[points.size()]));
		}
		distributeSegments(routed, routes);
		for (int i = 0; i < routed.size(); i++) {
			final Config points = new Config((Point2[]) routes.get(i));
			graph.setPath((Edge) routed.get(i), points);
		}
		if (style == STYLE_POLYLINE) placeCorners(graph, context, routed);
		final DataMap bundles = graph.getDataMap(BUNDLE_KEY);
		if (bundles != null) alignBundles(graph, context, search, routed, bundles);
		search.reset();
		graph.removeDataProvider(ROUTE_SESSIONS_KEY);
		graph.disposeEdgeMap(sessions);
		layers.dispose();
		partition = null;
	}

	/**
	 * Lets a {@link SegmentAligner} align the routes of the edges of each bundle and takes over the
	 * routes that it rebuilt.
	 */
	private void alignBundles(final LayoutGraph graph, final LayoutContext context, final PathSearch search,
			final List routed, final DataMap bundles) {
		final SegmentAligner aligner = new SegmentAligner();
		aligner.setContext(context);
		final List done = new ArrayList();
		for (int i = 0; i < routed.size(); i++) {
			final EdgeBundler.Bundle bundle = (EdgeBundler.Bundle) bundles.get(routed.get(i));
			if (bundle == null || done.contains(bundle)) continue;
			done.add(bundle);
			final NodeInfo info = new NodeInfo(search, context);
			final EdgeList first = new EdgeList();
			first.add(routed.get(i));
			info.setRoute(first);
			aligner.setLayout(info);
			for (int j = 0; j < bundle.getEdges().size(); j++) {
				final Edge edge = (Edge) bundle.getEdges().get(j);
				final EdgeSegment aligned = info.getMetrics().getOrCreateInfo(edge);
				// a route read from the drawing has cut widths; the aligner's own routes have none
				if (aligned == null || aligned.pieces == null || aligned.cutWidths != null) continue;
				final Config points = new Config();
				points.add(aligned.pieces[0].getStart());
				for (int k = 0; k < aligned.pieces.length; k++) {
					if (!aligned.pieces[k].getEnd().equals(points.last())) points.add(aligned.pieces[k].getEnd());
				}
				graph.setPath(edge, points);
			}
		}
		aligner.reset();
	}

	/**
	 * The points of a route: from the source centre across each crossed border, keeping the current
	 * coordinate where the border allows it and else moving to the border's nearest point, in
	 * horizontal and vertical segments. In the polyline style the corners are cut at 45 degrees
	 * after the segments were distributed.
	 */
	private Config toPoints(final LayoutGraph graph, final Edge edge, final RoutePath path) {
		final List points = new ArrayList();
		Point2 current = graph.getCenter(edge.source());
		points.add(current);
		for (int i = 0; i < path.stepCount(); i++) {
			final CellBorder border = path.getStep(i).getBorder();
			if (border == null) continue;
			final Interval along = border.getInterval();
			final double c = border.getCoordinate();
			if (border.isVertical()) {
				final double y = along.clamp(current.getY());
				if (y != current.getY()) points.add(new Point2(current.getX(), y));
				current = new Point2(c, y);
			} else {
				final double x = along.clamp(current.getX());
				if (x != current.getX()) points.add(new Point2(x, current.getY()));
				current = new Point2(x, c);
			}
			points.add(current);
		}
		final Point2 target = graph.getCenter(edge.target());
		if (target.getX() != current.getX() && target.getY() != current.getY()) {
			points.add(new Point2(current.getX(), target.getY()));
		}
		points.add(target);

		final Config result = new Config();
		for (int i = 0; i < points.size(); i++) {
			final Point2 p = (Point2) points.get(i);
			final int n = result.size();
			if (n >= 2) {
				final Point2 a = (Point2) result.get(n - 2), b = (Point2) result.get(n - 1);
				if ((a.getX() == b.getX() && b.getX() == p.getX()) || (a.getY() == b.getY() && b.getY() == p.getY())) {
					result.removeLast();
				}
			}
			if (n == 0 || !p.equals(result.last())) result.add(p);
		}
		return result;
	}

	/**
	 * Spreads the segments that lie on one line and overlap, such as those of parallel edges, over
	 * neighbouring lines the edges' distance apart, centred on the shared line. Each segment moves
	 * across its direction, so its two points move and the neighbouring segments keep their axis.
	 * Along a line the edges are ordered by their index, each pushed towards the left of its own
	 * direction of travel, so that the spread routes of edges with the same route do not cross.
	 */
	private void distributeSegments(final List edges, final List routes) {
		final List segments = new ArrayList();
		for (int r = 0; r < routes.size(); r++) {
			final Point2[] p = (Point2[]) routes.get(r);
			for (int i = 0; i + 1 < p.length; i++) {
				final boolean vertical = p[i].getX() == p[i + 1].getX();
				if (vertical || p[i].getY() == p[i + 1].getY()) segments.add(new double[] {r, i, vertical ? 1 : 0});
			}
		}
		final double[][] shift = new double[routes.size()][];
		for (int r = 0; r < routes.size(); r++) shift[r] = new double[((Point2[]) routes.get(r)).length * 2];
		final boolean[] done = new boolean[segments.size()];
		for (int a = 0; a < segments.size(); a++) {
			if (done[a]) continue;
			// the segments on the line of a that overlap a or, in turn, one of those
			final List line = new ArrayList();
			line.add(segments.get(a));
			done[a] = true;
			for (int n = 0; n < line.size(); n++) {
				for (int b = a + 1; b < segments.size(); b++) {
					if (!done[b] && overlap(routes, (double[]) line.get(n), (double[]) segments.get(b))) {
						line.add(segments.get(b));
						done[b] = true;
					}
				}
			}
			if (line.size() < 2) continue;
			final double[] keys = new double[line.size()];
			double distance = 0;
			for (int n = 0; n < line.size(); n++) {
				final double[] s = (double[]) line.get(n);
				final Edge edge = (Edge) edges.get((int) s[0]);
				final Point2[] p = (Point2[]) routes.get((int) s[0]);
				final int i = (int) s[1];
				// the left of a segment in x direction lies at smaller y, that of one in y direction at larger x
				final double ahead = s[2] == 1 ? p[i + 1].getY() - p[i].getY() : p[i + 1].getX() - p[i].getX();
				final double sign = s[2] == 1 ? Math.signum(ahead) : -Math.signum(ahead);
				keys[n] = sign * (edge.index() + 1) + n * 1e-6;
				distance = Math.max(distance, getSettings(edge).getDistance());
			}
			final double[] sorted = keys.clone();
			java.util.Arrays.sort(sorted);
			for (int n = 0; n < line.size(); n++) {
				final double[] s = (double[]) line.get(n);
				final double offset = (java.util.Arrays.binarySearch(sorted, keys[n]) - (line.size() - 1) / 2.0) * distance;
				final int axis = s[2] == 1 ? 0 : 1;
				shift[(int) s[0]][2 * (int) s[1] + axis] = offset;
				shift[(int) s[0]][2 * (int) s[1] + 2 + axis] = offset;
			}
		}
		for (int r = 0; r < routes.size(); r++) {
			final Point2[] p = (Point2[]) routes.get(r);
			for (int i = 0; i < p.length; i++) p[i] = new Point2(p[i].getX() + shift[r][2 * i], p[i].getY() + shift[r][2 * i + 1]);
		}
	}

	/** True when the two segments lie on one line and share more than a point. */
	private static boolean overlap(final List routes, final double[] s, final double[] t) {
		if (s[2] != t[2]) return false;
		final Point2[] p = (Point2[]) routes.get((int) s[0]), q = (Point2[]) routes.get((int) t[0]);
		final int i = (int) s[1], j = (int) t[1];
		if (s[2] == 1) {
			return p[i].getX() == q[j].getX() && Math.min(Math.max(p[i].getY(), p[i + 1].getY()), Math.max(q[j].getY(), q[j + 1].getY()))
				> Math.max(Math.min(p[i].getY(), p[i + 1].getY()), Math.min(q[j].getY(), q[j + 1].getY()));
		}
		return p[i].getY() == q[j].getY() && Math.min(Math.max(p[i].getX(), p[i + 1].getX()), Math.max(q[j].getX(), q[j + 1].getX()))
			> Math.max(Math.min(p[i].getX(), p[i + 1].getX()), Math.min(q[j].getX(), q[j + 1].getX()));
	}

	/**
	 * Replaces the corners of the routed edges by 45 degree segments. A {@link SegmentRouter2} sizes
	 * them all at once, so that the cuts of different edges keep the edges' distance, each within
	 * the free room inside its corner. A route whose cuts would touch a node or a label box gets the
	 * plain cuts of {@link #cutCorners(LayoutGraph, Config)} instead.
	 */
	private void placeCorners(final LayoutGraph graph, final LayoutContext context, final List routed) {
		final PathInfoMap infos = new PathInfoMap(context);
		final EdgeList selected = new EdgeList();
		final List drawn = new ArrayList();
		for (int i = 0; i < routed.size(); i++) {
			final Edge edge = (Edge) routed.get(i);
			final app.geometry.Segment[] pieces = getPathSegments(edge, graph);
			drawn.add(graph.getPath(edge));
			if (pieces.length < 2) continue;
			// the end pieces start at the border of their node, where the route leaves it
			pieces[0] = new app.geometry.Segment(toBorder(graph.getRectangle(edge.source()), pieces[0].getStart(), pieces[0].getEnd()),
				pieces[0].getEnd());
			final int last = pieces.length - 1;
			pieces[last] = new app.geometry.Segment(pieces[last].getStart(),
				toBorder(graph.getRectangle(edge.target()), pieces[last].getEnd(), pieces[last].getStart()));
			final EdgeSegment info = new EdgeSegment(edge, pieces, null, context);
			info.inBoxes = new RoutingNode[pieces.length];
			for (int k = 0; k + 1 < pieces.length; k++) info.inBoxes[k] = boxInside(graph, pieces[k], pieces[k + 1]);
			infos.putInfo(edge, info);
			selected.add(edge);
		}
		final SegmentRouter2 corners = new SegmentRouter2();
		corners.setRatio(0.25);
		corners.setSpacing(spacing.getDistance());
		corners.route(selected, infos, context);
		for (int i = 0; i < routed.size(); i++) {
			final Edge edge = (Edge) routed.get(i);
			boolean free = true;
			for (app.geometry.SegmentIterator it = graph.getEdgePath(edge).segments(); free && it.ok(); it.next()) {
				final app.geometry.Segment s = it.segment();
				free = s.isHorizontal() || s.isVertical() || isFree(graph, s.getStart(), s.getEnd());
			}
			if (!free) graph.setPath(edge, cutCorners(graph, (Config) drawn.get(i)));
		}
	}

	/** The point where the piece from inside the box towards the outside point leaves the box. */
	private static Point2 toBorder(final Rectangle2 box, final Point2 inside, final Point2 outside) {
		if (box.contains(outside) || !box.contains(inside)) return inside;
		if (inside.getX() == outside.getX()) {
			return new Point2(inside.getX(), outside.getY() > inside.getY() ? box.getY() + box.getHeight() : box.getY());
		}
		return new Point2(outside.getX() > inside.getX() ? box.getX() + box.getWidth() : inside.getY() == outside.getY() ? box.getX() : inside.getX(),
			inside.getY());
	}

	/**
	 * Of the node boxes (widened by half the gap) and label boxes that reach into the corner between
	 * the two pieces, the one nearest to the corner; null where none does or the pieces make no corner.
	 */
	private RoutingNode boxInside(final LayoutGraph graph, final app.geometry.Segment in, final app.geometry.Segment out) {
		if (in.isHorizontal() == out.isHorizontal()) return null;
		final Point2 c = in.getEnd();
		final app.geometry.Segment h = in.isHorizontal() ? in : out, v = in.isHorizontal() ? out : in;
		final double hx = (h == in ? h.getStart() : h.getEnd()).getX(), vy = (v == in ? v.getStart() : v.getEnd()).getY();
		final double qx = Math.signum(hx - c.getX()), qy = Math.signum(vy - c.getY());
		final List boxes = new ArrayList(labelBoxes);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Rectangle2 r = graph.getRectangle(nc.node());
			boxes.add(new Rectangle2(r.getX() - gap / 2, r.getY() - gap / 2, r.getWidth() + gap, r.getHeight() + gap));
		}
		Rectangle2 nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < boxes.size(); i++) {
			final Rectangle2 r = (Rectangle2) boxes.get(i);
			final double dx = qx > 0 ? r.getX() - c.getX() : c.getX() - r.getX() - r.getWidth();
			final double dy = qy > 0 ? r.getY() - c.getY() : c.getY() - r.getY() - r.getHeight();
			final boolean reaches = (qx > 0 ? r.getX() + r.getWidth() > c.getX() : r.getX() < c.getX())
				&& (qy > 0 ? r.getY() + r.getHeight() > c.getY() : r.getY() < c.getY());
			if (reaches && Math.max(dx, 0) + Math.max(dy, 0) < best) {
				best = Math.max(dx, 0) + Math.max(dy, 0);
				nearest = r;
			}
		}
		return nearest == null ? null : new RoutingNode(nearest, null);
	}

	/** Replaces each corner by a 45 degree segment as long as it stays clear of the nodes. */
	private Config cutCorners(final LayoutGraph graph, final Config points) {
		if (points.size() < 3) return points;
		final Point2[] p = (Point2[]) points.toArray(new Point2[points.size()]);
		final Config result = new Config();
		result.add(p[0]);
		for (int i = 1; i + 1 < p.length; i++) {
			final Point2 a = (Point2) result.last(), b = p[i], c = p[i + 1];
			double d = Math.min(Math.abs(b.getX() - a.getX()) + Math.abs(b.getY() - a.getY()),
				Math.abs(c.getX() - b.getX()) + Math.abs(c.getY() - b.getY())) / 2;
			Point2 in = null, out = null;
			for (; d >= 1; d /= 2) {
				in = toward(b, a, d);
				out = toward(b, c, d);
				if (isFree(graph, in, out)) break;
			}
			if (d >= 1) {
				result.add(in);
				result.add(out);
			} else {
				result.add(b);
			}
		}
		result.add(p[p.length - 1]);
		return result;
	}

	private static Point2 toward(final Point2 from, final Point2 to, final double d) {
		final double len = Math.abs(to.getX() - from.getX()) + Math.abs(to.getY() - from.getY());
		return new Point2(from.getX() + (to.getX() - from.getX()) * d / len, from.getY() + (to.getY() - from.getY()) * d / len);
	}

	/** True when the segment touches no node box widened by the gap. */
	private boolean isFree(final LayoutGraph graph, final Point2 a, final Point2 b) {
		final app.geometry.Segment s = new app.geometry.Segment(a, b);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Rectangle2 r = graph.getRectangle(nc.node());
			if (s.intersects(new Rectangle2(r.getX() - gap / 2, r.getY() - gap / 2, r.getWidth() + gap, r.getHeight() + gap))) {
				return false;
			}
		}
		for (int i = 0; i < labelBoxes.size(); i++) {
			if (s.intersects((Rectangle2) labelBoxes.get(i))) return false;
		}
		return true;
	}
}
