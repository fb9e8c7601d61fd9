package y.c.c.f;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.cursor.af;
import app.cursor.x;
import app.layout.a4;
import app.layout.a_2;
import app.layout.bh;
import app.layout.bi;
import app.layout.bn;
import app.layout.flow.r;
import app.layout.label.d_2;
import app.layout.i_2;
import graph.cursor.ac;
import graph.cursor.n;
import app.layout.o_2;
import app.layout.w;
import y.graph.ab;
import y.graph.m;
import y.graph.y_2;
import y.graph.z;

/**
 * Keeps the labels of each edge while edges are split and merged, and turns them into label nodes
 * that are then pushed against nearby obstacles.
 */
public class h implements ac
{
    public static final Object X = "EDGE_LABEL_REF";
    private static final double af_2 = 5.0;

    // Placement codes of a label relative to the end of its edge.
    private static final int ai = 0;
    private static final int ad = 1;
    private static final int ae = 2;
    private static final int al = 3;
    private static final int ak = 4;

    protected g Z;
    protected y.c.l.h ap;
    protected bh ab;
    protected y.d.j ac;
    protected y.d.i aa;
    protected w aj;
    protected y.d.j ah;
    protected m ag;
    protected boolean Y = false;
    protected int an;
    protected bn ao;
    protected List am = new ArrayList();

    /**
     * Must run before the split callbacks. It fills ac with a sorted label list per edge and
     * registers this object with the layouter last.
     */
    public void a(y.c.l.h layouter, y.d.k labels, int splitDistance)
    {
        this.ap = layouter;
        this.an = splitDistance;

        ab = (bh) ap.d();
        ac = ab.t();
        aa = ab.f();
        aj = null;
        ag = af.a();

        // aa is published under X so other stages can look up a node's label. t() removes it
        // again.
        ab.a(X, aa);

        // Collect the labels of every edge, ordered by their kind.
        for(z edges = ab.int__3(); edges.do_(); edges.if_())
        {
            y.d.h edge = edges.f();
            boolean hasLabel = a(edge, ab);
            o_2[] labelBoxes = (o_2[])labels.for_(edge);
            if(labelBoxes == null)
            {
                continue;
            }

            ArrayList list = new ArrayList(labelBoxes.length);

            for(int i = 0; i < labelBoxes.length; i++)
            {
                ag.a(labelBoxes[i], !hasLabel);
                list.add(labelBoxes[i]);
            }
            am.addAll(list);
            // Sorting by rank puts s()-only labels first, then A() labels, then the rest. The
            // split code assigns labels to pieces in this order.
            x.a(list, new a());

            ac.a(edge, list);

            // aj is taken only from the first edge that has port specs.
            if(aj == null)
            {
                i_2[] portSpecs = ab.byte_(edge);
                if(portSpecs != null && portSpecs.length > 0)
                {
                    aj = portSpecs[0].new_();
                }
            }
        }
        ap.if__4(this);
        ao = new bn();
    }

    public void do_(y.d.j edgeSpacing)
    {
        this.ah = edgeSpacing;
    }

    public void a(g classifier)
    {
        Z = classifier;
    }

    /**
     * The provider is removed before its maps are released. Afterwards ag is null, which lets all
     * horizontal labels be moved.
     */
    public void t()
    {
        ab.int__4(X);
        ab.a(ac);
        ab.a(aa);
        ag = null;
        ap.a(this);
    }

    /**
     * Only edges for which ap.int_ is false and that have at least one label are split.
     */
    public void s()
    {
        Y = true;

        y.d.h[] edges = ab.d();
        for(int i = 0; i < edges.length; i++)
        {
            y.d.h edge = edges[i];
            if(!ap.int_(edge))
            {
                ArrayList list = (ArrayList)ac.for_(edge);

                if(list != null)
                {
                    int splitCount = list.size();
                    if(splitCount != 0)
                    {
                        Z.do__3(edge, splitCount);
                    }
                }
            }
        }

        Y = false;
    }

    /**
     * True if the map registered under y.c.c.b.g.int_ has an entry for the source or target of the
     * edge.
     */
    private static boolean a(y.d.h edge, bh graph)
    {
        y.d.k ids = graph.if__2(y.c.c.b.g.int_);
        return ids != null && (ids.for_(edge.j()) != null || ids.for_(edge.h()) != null);
    }

    /**
     * Grows the rectangle by 5 on every side, then extends it to include the point. For example,
     * (10,10,20,10) and point (50,15) give (5,5,45,20).
     */
    private static app.geometry.Rectangle2 a(app.geometry.Rectangle2 rect2d, app.geometry.Point2 point2d)
    {
        // Grow the rectangle by the margin, then extend it to include the point:
        app.geometry.Rectangle2 grown = new app.geometry.Rectangle2(rect2d.getX() - af_2, rect2d.getY() - af_2, rect2d.getWidth() + 2*af_2, rect2d.getHeight() + 2*af_2);
        double x1 = Math.min(grown.getX(), point2d.getX());
        double y1 = Math.min(grown.getY(), point2d.getY());
        double x2 = Math.max(grown.getX() + grown.getWidth(), point2d.getX());
        double y2 = Math.max(grown.getY() + grown.getHeight(), point2d.getY());
        return new app.geometry.Rectangle2(x1, y1, x2-x1, y2-y1);
    }

    public void a(r elp)
    {
        y.d.x vertical = new y.d.x();
        y.d.x horizontal = new y.d.x();

        ab labels = new ab();

        y.d.i labels_rects_map = af.do_();
        y.d.i sortMap = af.do_();

        // Register the label boxes of every node and split the label nodes by orientation.
        for(y.d.e nodes = ab.b(); nodes.do_(); nodes.if_())
        {
            y_2 node = nodes.c();

            for (y.d.g it = elp.a(ab, node).a(); it.do_(); it.if_())
            {
                labels_rects_map.a(node, labels.int_((app.geometry.Rectangle2) it.for_()));
            }

            if(d(node) != null)
            {
                if(Z.case__2(node.goto_()).int_())
                {
                    horizontal.add(node);
                    sortMap.a(node, ab.h(node));
                }
                else
                {
                    vertical.add(node);
                    sortMap.a(node, ab.void__2(node));
                }
            }
        }

        // The halo margins around the edge ends are obstacles for the label boxes as well.
        y.d.k margins = ab.if__2("y.layout.orthogonal.cluster.NodeSplitter.HALO_KEY");
        if (margins != null)
        {
            for(z edges = ab.int__3(); edges.do_(); edges.if_())
            {
                y.d.h e = edges.f();

                // Edges marked by Z.d take no halo obstacle.
                if(Z.d(e)) continue;

                app.geometry.Point2 sourceLoc = ab.f(e);
                app.geometry.Point2 targetLoc = ab.b(e);

                y.c.c.f.b dir = Z.case__2(e);

                bi halo = (bi) margins.for_(e);
                if(halo != null)
                {
                    app.geometry.Rectangle2 area = null;
                    if(y.c.c.f.b.do_.do__3(dir))
                    {
                        // Bounding box of both edge ends and the point offset by the halo on the
                        // side given by the direction.
                        area = a(sourceLoc, targetLoc, sourceLoc.x - halo.int_, sourceLoc.y + halo.if_);
                    }
                    else if(y.c.c.f.b.byte_.do__3(dir))
                    {
                        area = a(sourceLoc, targetLoc, sourceLoc.x - halo.int_, sourceLoc.y - halo.new_);
                    }
                    else if(y.c.c.f.b.new_.do__3(dir))
                    {
                        area = a(sourceLoc, targetLoc, sourceLoc.x + halo.for_, sourceLoc.y - halo.new_);
                    }
                    else if(y.c.c.f.b.case_.do__3(dir))
                    {
                        area = a(sourceLoc, targetLoc, sourceLoc.x + halo.for_, sourceLoc.y + halo.if_);
                    }

                    // Degenerate areas with zero width or height, such as those of a straight edge
                    // with no halo offset, are not added as obstacles.
                    if(area != null && area.getHeight() > 0 && area.getWidth() > 0)
                    {
                        labels.add(area);
                    }
                }
            }
        }

        // Ascending order for the passes that move labels toward smaller coordinates, so labels
        // nearest the bound settle first. Later labels then see the already moved boxes as
        // obstacles.
        b hcmp = new b(sortMap, false);
        horizontal.a(hcmp);

        // Move the labels of horizontal edges as far as the obstacles on their left allow.
        for(y.d.e nc = horizontal.f(); nc.do_(); nc.if_())
        {
            y_2 node = nc.c();
            o_2 edgeLayout = d(node);

            // When ag is null, after t(), every horizontal label node is considered.
            if (ag == null || ag.if_(edgeLayout))
            {
                byte flag = edgeLayout.long_().m();
                // A label node sits between two edges. The one not marked by Z.d is the main edge;
                // the other one supplies the bound.
                y.d.h mainEdge = (Z.d(node.goto_()) ? node.c() : node.goto_());
                y.d.h otherEdge = (Z.d(node.goto_()) ? node.goto_() : node.c());

                if(flag == 1)
                {
                    // Only labels on edges running in this direction are moved here.
                    if (!Z.byte__2(mainEdge).equals(">")) continue;

                    app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node));
                    double bound = ab.h(otherEdge.h()) + ab.d(otherEdge.h());

                    // Extend myRects so it includes the source point:
                    app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge));

                    // Region between the bound and the far side of the extended box:
                    app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(bound, extended.getY(), extended.getX()+extended.getWidth() - bound, extended.getHeight());
                    // Find all labels intersecting the searchRegion:
                    ab intersecting = a(searchRegion, labels);

                    // Find the rightmost coordinate:
                    double maxRight = bound;
                    for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                    {
                        app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                        maxRight = Math.max(maxRight, crect.getX() + crect.getWidth());
                    }

                    // The new left edge sits 5 past the rightmost obstacle but never right of its
                    // current position, so the label only moves left. For example, bound 50,
                    // obstacle right edge 80 and label left 120 give 85.
                    maxRight = Math.min(maxRight + af_2, myRects.getX());

                    app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(maxRight, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                    // The map must point to the moved box so later passes read the new position.
                    labels_rects_map.a(node, labels.int_(moved));

                    // Update the label placement:
                    ab.a(node, moved.getLocation());
                }

                if(flag == 2)
                {
                    if (!Z.byte__2(mainEdge).equals("<")) continue;

                    app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node));
                    double bound = ab.h(mainEdge.h()) + ab.d(mainEdge.h());

                    // Extend myRects so it includes the source point:
                    app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge));

                    // Region between the bound and the far side of the extended box:
                    app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(bound, extended.getY(), extended.getX()+extended.getWidth() - bound, extended.getHeight());
                    // Find all labels intersecting the searchRegion:
                    ab intersecting = a(searchRegion, labels);

                    // Find the rightmost coordinate:
                    double maxRight = bound;
                    for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                    {
                        app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                        maxRight = Math.max(maxRight, crect.getX() + crect.getWidth());
                    }

                    // Same clamp as the first case: the label only moves toward smaller x.
                    maxRight = Math.min(maxRight + af_2, myRects.getX());

                    app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(maxRight, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                    labels_rects_map.a(node, labels.int_(moved));

                    // Update the label placement:
                    ab.a(node, moved.getLocation());
                }
            }
        }

        vertical.a(hcmp);

        // Move the labels of vertical edges as far as the obstacles above them allow.
        for(y.d.e nc = vertical.f(); nc.do_(); nc.if_())
        {
            y_2 node0 = nc.c();

            byte flag = d(node0).long_().m();
            y.d.h mainEdge = (Z.d(node0.goto_()) ? node0.c() : node0.goto_());
            y.d.h otherEdge = (Z.d(node0.goto_()) ? node0.goto_() : node0.c());

            if(flag == 1)
            {
                if (!Z.byte__2(mainEdge).equals("_")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node0));
                double bound = ab.void__2(otherEdge.h()) + ab.k(otherEdge.h());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge));

                // Region between the bound and the far side of the extended box:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), bound, extended.getWidth(), extended.getY()+extended.getHeight() - bound);
                // Find all labels intersecting the searchRegion:
                ab intersecting = a(searchRegion, labels);

                // Find the lowest coordinate:
                double maxBottom = bound;
                for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                    maxBottom = Math.max(maxBottom, crect.getY() + crect.getHeight());
                }

                // The label only moves up. The new top is 5 below the lowest obstacle and never
                // below the current top.
                maxBottom = Math.min(maxBottom + af_2, myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), maxBottom, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.a(node0, labels.int_(moved));

                // Update the label placement:
                ab.a(node0, moved.getLocation());
            }

            if(flag == 2)
            {
                if (!Z.byte__2(mainEdge).equals("^")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node0));
                double bound = ab.void__2(mainEdge.h()) + ab.k(mainEdge.h());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge));

                // Region between the bound and the far side of the extended box:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), bound, extended.getWidth(), extended.getY()+extended.getHeight() - bound);
                // Find all labels intersecting the searchRegion:
                ab intersecting = a(searchRegion, labels);

                // Find the lowest coordinate:
                double maxBottom = bound;
                for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                    maxBottom = Math.max(maxBottom, crect.getY() + crect.getHeight());
                }

                maxBottom = Math.min(maxBottom + af_2, myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), maxBottom, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.a(node0, labels.int_(moved));

                // Update the label placement:
                ab.a(node0, moved.getLocation());
            }
        }

        // Descending order for the passes that move labels toward larger coordinates, for the same
        // reason.
        b vcmp  = new b(sortMap, true);
        horizontal.a(vcmp);

        // Move the labels of horizontal edges as far as the obstacles on their right allow.
        for(y.d.e nc = horizontal.f(); nc.do_(); nc.if_())
        {
            y_2 node2 = nc.c();
            o_2 edgeLayout2 = d(node2);

            byte flag2 = edgeLayout2.long_().m();
            y.d.h mainEdge2 = (Z.d(node2.goto_()) ? node2.c() : node2.goto_());
            y.d.h otherEdge2 = (Z.d(node2.goto_()) ? node2.goto_() : node2.c());

            if(flag2 == 2)
            {
                if (!Z.byte__2(mainEdge2).equals(">")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node2));
                double maxX = ab.h(mainEdge2.h());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), maxX - extended.getX(), extended.getHeight());
                // Find all labels intersecting the searchRegion:
                ab intersecting = a(searchRegion, labels);

                // Find the leftmost coordinate:
                double minX = maxX;
                for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                    minX = Math.min(minX, crect.getX());
                }

                // The new left edge leaves 5 plus the label width before the leftmost obstacle and
                // never goes left of the current position. For example, obstacle at 200, label at
                // 100 with width 40 give 155.
                minX = Math.max(minX - af_2 - myRects.getWidth(), myRects.getX());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(minX, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                labels_rects_map.a(node2, labels.int_(moved));

                // Update the label placement:
                ab.a(node2, moved.getLocation());
            }

            if(flag2 == 1)
            {
                if (!Z.byte__2(mainEdge2).equals("<")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node2));
                double maxX = ab.h(otherEdge2.h());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), maxX - extended.getX(), extended.getHeight());
                // Find all labels intersecting the searchRegion:
                ab intersecting = a(searchRegion, labels);

                // Find the leftmost coordinate:
                double minX = maxX;
                for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                    minX = Math.min(minX, crect.getX());
                }

                minX = Math.max(minX - af_2 - myRects.getWidth(), myRects.getX());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(minX, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                labels_rects_map.a(node2, labels.int_(moved));

                // Update the label placement:
                ab.a(node2, moved.getLocation());
            }
        }

        vertical.a(vcmp);

        // Move the labels of vertical edges as far as the obstacles below them allow.
        for(y.d.e nc2 = vertical.f(); nc2.do_(); nc2.if_())
        {
            y_2 node2 = nc2.c();
            o_2 edgeLayout2 = d(node2);

            byte flag2 = edgeLayout2.long_().m();
            y.d.h mainEdge2 = (Z.d(node2.goto_()) ? node2.c() : node2.goto_());
            y.d.h otherEdge2 = (Z.d(node2.goto_()) ? node2.goto_() : node2.c());

            if(flag2 == 1)
            {
                if (!Z.byte__2(mainEdge2).equals("^")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node2));
                double bound = ab.void__2(otherEdge2.h());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), extended.getWidth(), bound - extended.getY());
                // Find all labels intersecting the searchRegion:
                ab intersecting = a(searchRegion, labels);

                // Find the topmost coordinate:
                double minY = bound;
                for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                    minY = Math.min(minY, crect.getY());
                }

                // The label only moves down. The new top leaves 5 plus the label height above the
                // topmost obstacle.
                minY = Math.max(minY - af_2 - myRects.getHeight(), myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), minY, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.a(node2, labels.int_(moved));

                // Update the label placement:
                ab.a(node2, moved.getLocation());
            }

            if(flag2 == 2)
            {
                if (!Z.byte__2(mainEdge2).equals("_")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.a((y.d.l) labels_rects_map.for_(node2));
                double bound = ab.void__2(mainEdge2.h());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = a(myRects, ab.f(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), extended.getWidth(), bound - extended.getY());
                // Find all labels intersecting the searchRegion:
                ab intersecting = a(searchRegion, labels);

                // Find the topmost coordinate:
                double minY = bound;
                for (y.d.g it = intersecting.a(); it.do_(); it.if_())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.for_();
                    minY = Math.min(minY, crect.getY());
                }

                minY = Math.max(minY - af_2 - myRects.getHeight(), myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), minY, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.a(node2, labels.int_(moved));

                // Update the label placement:
                ab.a(node2, moved.getLocation());
            }
        }

        for(y.d.e nc = ab.b(); nc.do_(); nc.if_())
        {
            y_2 node = nc.c();
            o_2 ll = d(node);

            if(ll != null)
            {
                a(ll, node);
                Z.a(node);
            }
        }
    }

    /**
     * Smallest rectangle holding both points and (px, py).
     */
    private static app.geometry.Rectangle2 a(app.geometry.Point2 start2d, app.geometry.Point2 end2d, double px, double py)
    {
        double x0 = Math.min(Math.min(start2d.x, end2d.x), px);
        double x1 = Math.max(Math.max(start2d.x, end2d.x), px);
        double y0 = Math.min(Math.min(start2d.y, end2d.y), py);
        double y1 = Math.max(Math.max(start2d.y, end2d.y), py);

        return new app.geometry.Rectangle2(x0, y0, x1-x0, y1-y0);
    }

    private ab a(app.geometry.Rectangle2 searchRegion, ab boxes)
    {
        ab result = new ab();

        // Keep the boxes that intersect or touch the search region:
        for (y.d.g it = boxes.a(); it.do_(); it.if_())
        {
            app.geometry.Rectangle2 bw_rect = ((app.geometry.BoundsProvider) it.for_()).getBounds();
            // Containment is tested in both directions in addition to the intersection test.
            if(app.geometry.Rectangle2.intersects(bw_rect, searchRegion) || bw_rect.containsRectangle(searchRegion) || searchRegion.containsRectangle(bw_rect))
            {
                result.add(bw_rect);
            }
        }
        return result;
    }

    public void a(y.d.h oldEdge, y.d.h[] resultantEdges)
    {
        // Y is true only while s() runs, so splits started there by Z.do__3 go through for_. Any
        // other split only redistributes the label lists via do__2.
        if(Y)
        {
            for_(oldEdge, resultantEdges);
        }
        else
        {
            do__2(oldEdge, resultantEdges);
        }
    }

    public void do__2(y.d.h oldEdge, y.d.h[] resultantEdges)
    {
        y.d.h e = oldEdge;
        ArrayList list = (ArrayList)ac.for_(e);

        // With fewer than two resulting edges, no mapping is written for them.
        if(list == null || list.isEmpty() || resultantEdges.length < 2)
        {
            return;
        }

        ArrayList sides[] = new ArrayList[3];

        for(int i = 0; i < sides.length; i++)
        {
            sides[i] = new ArrayList();
        }

        // These buckets match the ranks of comparator a. A() goes to 1, neither s() nor A() goes
        // to 2, and everything else goes to 0.
        for(Iterator it = list.iterator(); it.hasNext();)
        {
            o_2 entry = (o_2)it.next();
            entry.long_().m();
            a_2 flags = entry.long_();
            if(flags.A())
            {
                sides[1].add(entry);
            }
            else if(!flags.s() && !flags.A())
            {
                sides[2].add(entry);
            }
            else
            {
                sides[0].add(entry);
            }
        }

        // Two pieces: bucket 0 goes to the first edge, and buckets 1 and 2 share the second edge.
        if(resultantEdges.length == 2)
        {
            ac.a(resultantEdges[0], sides[0]);
            sides[1].addAll(sides[2]);
            ac.a(resultantEdges[1], sides[1]);
            return;
        }

        y.d.h first = resultantEdges[0];
        y.d.h last = resultantEdges[resultantEdges.length - 1];
        // Middle index for the center bucket: 3 edges give 1, 4 give 1, 5 give 2.
        y.d.h middle = resultantEdges[(resultantEdges.length + 1) / 2 - 1];
        ac.a(first, sides[0]);
        ac.a(last,  sides[2]);
        ac.a(middle, sides[1]);
    }

    /**
     * A spacing with both of its first values zero and the given interval.
     */
    private static d_2 if__2(double interval)
    {
        d_2 ls = new d_2();
        ls.a(0.0D);
        ls.do_(0.0D);
        ls.if_(interval);
        return ls;
    }

    public void for_(y.d.h oldEdge, y.d.h[] resultantEdges)
    {
        y.d.h e = oldEdge;
        ArrayList list = (ArrayList)ac.for_(e);

        int contentSize = 0;

        a4 pd = l(e);

        if(ah != null && ah.for_(e) != null)
        {
            d_2 layout = (d_2)ah.for_(e);

            for(int i = 0; i < list.size(); i++)
            {
                o_2 label = (o_2)list.get(i);

                if(ao != null)
                {
                    ao.a(ab, label, pd);
                }

                // Label extent is summed along one axis, goto_ when pd.a() holds and case_
                // otherwise, floored to whole units.
                if(pd.a())
                {
                    contentSize += (int)Math.floor(label.goto_());
                }
                else
                {
                    contentSize += (int)Math.floor(label.case_());
                }
            }

            int maxSize = (int)Math.ceil(Math.max(layout.a() + layout.for_(), layout.do__2()));

            // Spacing of the split edges changes only when the layout leaves room beyond the
            // labels.
            if(maxSize > contentSize)        // Enough room: distribute the free space over the split edges.
            {
                int quantum;
                int remainder;
                // Integer division rounds the free space per slot down to a multiple of an, with
                // one slot more than there are labels. For example, maxSize 100, contentSize 40,
                // two labels and an 5 give 60 / 15 = 4, so quantum is 20. splitDistance must not
                // be zero, or this division throws ArithmeticException.
                quantum = an * ((maxSize - contentSize) / ((list.size() + 1)*an));
                // Everything not handed out as quantum goes to the first split edge, including the
                // space the labels take. In the example this is 100 - 20 * 3 = 40, so edge 0 gets
                // 60 and the others get 20 each.
                remainder = (maxSize - quantum * (list.size() + 1));

                for(int i = 0; i < resultantEdges.length; i++)
                {
                    int interval = quantum;
                    if(i == 0)
                    {
                        interval += remainder;
                    }
                    ah.a(resultantEdges[i], if__2(interval));
                }
            }
        }
        // Label i is put on the target node of split edge i, so there must be at least as many
        // resulting edges as labels. The order sorted in a(y.c.l.h, ...) decides which split node
        // gets which label.
        for(int i = 0; i < list.size(); i++)
        {
            y_2 node = resultantEdges[i].h();
            ap.byte__3(node);

            o_2 box = (o_2)list.get(i);

            aa.a(node, box);
            app.geometry.NodeSize size = a(box, e);
            ab.a(node, size);
        }
    }

    private a4 l(y.d.h e)
    {
        y.c.c.f.b dir = Z.case__2(e);
        if(y.c.c.f.b.do_.do__3(dir))
        {
            return a4.if_;
        }
        if(y.c.c.f.b.byte_.do__3(dir))
        {
            return a4.int_;
        }
        if(y.c.c.f.b.new_.do__3(dir))
        {
            return a4.for_;
        }
        if(y.c.c.f.b.case_.do__3(dir))
        {
            return a4.do_;
        }
        // Any other direction gives null. The size then gets no distance added, and the placement
        // falls back to ak.
        return null;
    }

    private app.geometry.NodeSize a(o_2 label, y.d.h e)
    {
        a4 pd = l(e);
        a_2 flags = label.long_();

        double pw = label.case_();
        double ph = label.goto_();

        // Unless e() is set, the label node also reserves the distance, on the x axis for for_ and
        // if_ and on the y axis for do_ and int_.
        if(!flags.e())
        {
            if(pd == a4.for_ || pd == a4.if_)
            {
                pw += Math.max(0.0, flags.n());
            }
            else if(pd == a4.do_ || pd == a4.int_)
            {
                ph += Math.max(0.0, flags.n());
            }
        }
        return new app.geometry.NodeSize(pw, ph);
    }

    private void a(o_2 edgeLabel, y_2 node)
    {
        y.d.h endEdge = e(node);

        double selfX = ab.f(endEdge).a();
        double selfY = ab.f(endEdge).if_();

        a_2 flags = edgeLabel.long_();

        int placement = a(endEdge, flags);

        double nw = edgeLabel.case_();
        double nh = edgeLabel.goto_();

        double nl = ab.h(node);
        double nt  = ab.void__2(node);

        // A negative distance is treated as 0.
        double ns = Math.max(0.0, flags.n());

        switch(placement)
        {
        case ai:
            // ai puts the label above the end point, ad below, ae to the right and al to the left.
            // ak keeps the node's own position.
            nt = (selfY - ns - nh);
            break;
        case ad:
            nt = (selfY + ns);
            break;
        case ae:
            nl = (selfX + ns);
            break;
        case al:
            nl = (selfX - ns - nw);
            break;
        default:
            break;
        }

        // The center of the label is written back, not its corner. For example, selfY 100,
        // distance 3 and height 20 above the end give top 77 and center y 87.
        app.geometry.Point2 point = new app.geometry.Point2(nl + 0.5D * nw, nt + 0.5D * nh);

        edgeLabel.char_().new_(point);
    }

    /**
     * Uses the node's d() edge, swapped for Z.a of it when Z.d marks it.
     */
    private y.d.h e(y_2 node)
    {
        y.d.h e = node.d();

        if(Z.d(e))
        {
            e = Z.a(e);
        }
        return e;
    }

    /**
     * Does nothing if the labels were never collected, because ao is still null.
     */
    public void u()
    {
        if(ao == null)
        {
            return;
        }

        for (Iterator iterator = am.iterator(); iterator.hasNext();)
        {
            o_2 realization = (o_2) iterator.next();
            ao.a(ab, realization);
        }
    }

    private int a(y.d.h entry, a_2 flags)
    {
        byte code = flags.y();
        a4 side = l(entry);
        // Code 8 and any code other than 16 or 32 yield ak, as does a null side from l.
        if(code != 8)
        {
            if(side == a4.if_ && code == 16 || side == a4.for_ && code == 32)
            {
                return al;
            }
            if(side == a4.if_ && code == 32 || side == a4.for_ && code == 16)
            {
                return ae;
            }
            if(side == a4.do_ && code == 32 || side == a4.int_ && code == 16)
            {
                return ai;
            }
            if(side == a4.do_ && code == 16 || side == a4.int_ && code == 32)
            {
                return ad;
            }
        }
        return ak;
    }

    public void a(y.d.h[] oldEdges, y.d.h newEdge)
    {
        ArrayList list = null;
        for(int i = 0; i < oldEdges.length; i++)
        {
            ArrayList add = (ArrayList)ac.for_(oldEdges[i]);

            if(add != null)
            {
                if(list == null)
                {
                    // The first non-null list is reused rather than copied, so appending also
                    // changes the list still mapped to that old edge. If no old edge has a list,
                    // newEdge is mapped to null.
                    list = add;
                }
                else
                {
                    list.addAll(add);
                }
            }
        }
        ac.a(newEdge, list);
    }

    public void a(y.d.h context, n portConfiguration[], n openPorts[])
    {
    }

    public void if_(y.d.h e, n layout[], n freePorts[])
    {
    }

    private o_2 d(y_2 node)
    {
        return (o_2)aa.for_(node);
    }

    /**
     * Orders objects by their value in the map, ascending or descending when reversed. Equal
     * values compare as 0.
     */
    static class b
    implements Comparator
{

	b(y.d.i coordinates, boolean reversed)
	{
		this.if_ = coordinates;
		this.a = reversed;
	}

	public int compare(Object o1, Object o2)
	{
		double c1 = if_.do_(o1);
		double c2 = if_.do_(o2);
		if(c1 < c2)
			return a ? 1 : -1;
		if(c1 > c2)
			return a ? -1 : 1;
		else
			return 0;
	}

	private y.d.i if_;
	private boolean a;
}


    /**
     * Ranks labels: 0 for s() without A(), 1 for A(), 2 for neither.
     */
    static class a
    implements Comparator
{

	public int compare(Object o1, Object o2)
	{
		o_2 lb1 = (o_2)o1;
		o_2 lb2 = (o_2)o2;
		int r1 = a(lb1.long_());
		int r2 = a(lb2.long_());
		if(r1 < r2)
			return -1;
		if(r1 > r2)
			return 1;
		else
			return 0;
	}

	private int a(a_2 f)
	{
		if(f.A())
		{
			return 1;
		}
        else if(!f.s() && !f.A())
        {
            return 2;
        }
        else
        {
            return 0;
        }
	}

	private static final int a = 0;
	private static final int if_ = 1;
	private static final int do_ = 2;
}
}
