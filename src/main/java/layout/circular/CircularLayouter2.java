/*
 * Lays out a graph with some nodes on a circle and the rest arranged inside it. layoutCircular and
 * layoutWithEdges send small graphs straight to the base class; otherwise they choose circle nodes
 * (selectNodes, filterOutliers or runInitialLayout), run force-directed passes, and finish in
 * runFinalPlacement. runFinalPlacement re-marks the outermost nodes, sorts them by angle, places
 * them on the circle and pushes the inner nodes outward. markedNodes is created at the start of
 * each public layout call and disposed at its end, resultNodes holds the circle order, and
 * nodeWeights exists only during runRefinement. setSeeded and setFixedNodes must be called before
 * a layout to take effect.
 */
package layout.circular;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

import graph.algorithms.Connectivity;
import graph.algorithms.TreeAlgorithms;
import graph.algorithms.GraphUtils;
import graph.algorithms.NodeIteratorSource;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.NodeIterator;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import y.layout.organic.LayoutSettings;
import y.layout.organic.RandomSpreader;
import app.layout.force.ConvergenceCalculator;
import app.layout.force.ForceLayout;
import app.layout.force.ForceSettings;
import app.layout.force.LabelPass;
import app.layout.force.LayoutContext;
import app.layout.force.LayoutPolicy;
import app.layout.force.MutablePoint;
import app.layout.force.NodeContext;
import app.layout.force.OrganicLayouter2;
import app.layout.force.RepulsiveForce;
import app.layout.force.SpringDisplacer;
import app.layout.force.Vector2;
import layout.radial.RadialLayouter;
import app.cursor.ArraySorter2;
import app.cursor.GraphEditor;
import app.cursor.SeededRandom;

class CircularLayouter2 extends BaseLayouter {
    /**
     * Spring model whose stiffness SpringForce raises during refinement; runRefinement and
     * runFinalPlacement each replace it with a fresh instance.
     */
    private SpringDisplacer forceModel;
    /**
     * Boolean map of the nodes that belong on the circle. It exists only between the start and end
     * of layoutWithEdges or layoutCircular, so helpers that read it must run inside those calls.
     */
    private NodeMap markedNodes;
    /**
     * Force magnitude per node, written by SpringModel and read by SpringForce; created and
     * disposed within runRefinement.
     */
    private NodeMap nodeWeights;
    /**
     * Nodes that selectNodes and filterOutliers always mark; null is treated as none.
     */
    private NodeList fixedNodes;
    /**
     * Nodes in the order of the cursor passed to the layout, or in the node source's order after
     * filterOutliers; selectNodes uses each node's position here as its circular index.
     */
    private NodeList initialNodes;
    /**
     * Circle nodes in their circular order; exposed through getResultNodes after a layout.
     */
    private NodeList resultNodes = new NodeList();
    /**
     * Upper bound on the circle radius in randomized mode: the larger of perimeter / 2π and the
     * radius passed to layoutCircular.
     */
    private double maxRadius;
    /**
     * Node count at the start of a layout; rebalanceTree stops inserting once the circle holds
     * this many nodes.
     */
    private int nodeCountLimit;

    private static final int MAX_ITERATIONS = 5;
    private boolean seeded = false;

    public boolean isSeeded() {
        return this.seeded;
    }

    public void setSeeded(boolean z) {
        this.seeded = z;
    }

    public NodeList getResultNodes() {
        return this.resultNodes;
    }

    public void setFixedNodes(NodeList nodeList) {
        this.fixedNodes = nodeList;
    }

    /**
     * Requires the layouter's termination criterion to be a ConvergenceCalculator, because the
     * cast fails otherwise; runFinalPlacement relies on this when it sets its time budget.
     */
    public void applyStepLimit(OrganicLayouter2 organicLayouter, long j) {
        ((ConvergenceCalculator) organicLayouter.getTerminationCriterion()).setMaxDuration(j);
    }

    /**
     * Largest Euclidean distance of any node position from the origin; 0 for an empty graph.
     * Callers centre the drawing first, so this acts as the current outer radius.
     */
    private double computeMaxDistance() {
        boolean z = DEBUG_FLAG;
        double d = 0.0d;
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            double x = this.layoutGraph.getX(node);
            double y = this.layoutGraph.getY(node);
            d = Math.max(d, Math.sqrt((x * x) + (y * y)));
            if (z) {
                break;
            }
            nodeCursor.next();
        }
        return d;
    }

    /**
     * Marks every node lying at least {@code d - d2} away from the origin and
     * stores the marked nodes, ordered by their angle, as the result nodes.
     */
    private void sortByAngle(double d, double d2) {
        boolean z = DEBUG_FLAG;
        NodeList nodeList = new NodeList();
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            double x = this.layoutGraph.getX(node);
            double y = this.layoutGraph.getY(node);
            double sqrt = Math.sqrt((x * x) + (y * y));
            if (z) {
                return;
            }
            // Nodes marked earlier stay marked even when they are closer than the threshold; the
            // list gathers every marked node, not only the newly marked ones.
            if (sqrt >= d - d2) {
                this.markedNodes.set(node, true);
            }
            if (this.markedNodes.getBoolean(node)) {
                nodeList.add(node);
            }
            nodeCursor.next();
            if (z) {
                break;
            }
        }
        // atan2 returns angles in (-π, π], so the order runs counterclockwise starting just past
        // the negative x-axis: a node at (0,-1) (−π/2) sorts before one at (1,0) (0).
        ArraySorter2.sort(nodeList, new Comparator<Node>() {
            @Override
            public int compare(Node n1, Node n2) {
                double angle1 = Math.atan2(layoutGraph.getY(n1), layoutGraph.getX(n1));
                double angle2 = Math.atan2(layoutGraph.getY(n2), layoutGraph.getX(n2));
                if (angle1 < angle2) {
                    return -1;
                }
                if (angle1 > angle2) {
                    return 1;
                }
                return 0;
            }
        });
        this.resultNodes = nodeList;
    }

    /**
     * Without seeding, it picks eight or more circle nodes, places them on the circle, collapses
     * the rest to the origin and lets runFinalPlacement spread them. With seeding,
     * runInitialLayout chooses the circle first. The distance argument is not read.
     */
    void layoutWithEdges(NodeCursor nodeCursor, double d) {
        this.markedNodes = this.layoutGraph.createNodeMap();
        this.initialNodes = new NodeList(nodeCursor);
        OrganicLayouter2 organicLayouter = new OrganicLayouter2(false);
        ForceSettings forceSettings = new ForceSettings();
        organicLayouter.addStage(forceSettings);
        organicLayouter.setRandomized(true);
        organicLayouter.addPostProcessor(new ApplySizes());
        organicLayouter.addPostProcessor(new PinFixedNodes());
        // Both branches below need nodeCountLimit set before selectNodes or rebalanceTree run.
        this.nodeCountLimit = this.layoutGraph.nodeCount();
        if (!this.seeded) {
            selectNodes(8, this.nodeCountLimit);
            // When the graph has at most eight nodes, or every node was selected, no inner nodes
            // remain, so all nodes go on the circle in their original order.
            if (this.layoutGraph.nodeCount() <= 8 || this.layoutGraph.nodeCount() <= this.resultNodes.size()) {
                // A rotation of π/n is half of the angular step 2π/n, which offsets the nodes by
                // half a slot; for n = 4 it is 45°.
                setRotation(3.141592653589793d / ((double) this.layoutGraph.nodeCount()));
                super.layoutWithEdges(this.initialNodes.cursor(), 0.0d);
                this.resultNodes = this.initialNodes;
                // The map is disposed on this early return too, because the caller does not
                // dispose it.
                this.layoutGraph.disposeNodeMap(this.markedNodes);
                return;
            }
            setRotation(3.141592653589793d / ((double) this.resultNodes.size()));
            super.layoutWithEdges(this.resultNodes.cursor(), 0.0d);
            // Unmarked nodes start at the origin, which is the circle centre, so the force run
            // grows them outward from there.
            resetPositions();
            // The minimum node distance scales with the radius over √n; targetRadius 200 and 16
            // nodes give 50.
            runFinalPlacement(organicLayouter, this.targetRadius, forceSettings, this.targetRadius / Math.sqrt((double) this.layoutGraph.nodeCount()));
            if (DEBUG_FLAG) {
                runInitialLayout(organicLayouter, forceSettings);
                runFinalPlacement(organicLayouter, this.targetRadius, forceSettings, this.targetRadius / Math.sqrt((double) this.layoutGraph.nodeCount()));
            }
        } else {
            runInitialLayout(organicLayouter, forceSettings);
            runFinalPlacement(organicLayouter, this.targetRadius, forceSettings, this.targetRadius / Math.sqrt((double) this.layoutGraph.nodeCount()));
        }
        this.layoutGraph.disposeNodeMap(this.markedNodes);
    }

    /**
     * Puts every unmarked node at the origin and leaves marked nodes where the circle placement
     * put them.
     */
    void resetPositions() {
        boolean z = DEBUG_FLAG;
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            if (!this.markedNodes.getBoolean(node)) {
                this.layoutGraph.setLocation(node, 0.0d, 0.0d);
            }
            nodeCursor.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Returns the radius of the final circle. The path taken depends on the node count, seeded and
     * fixedNodes. Its own markedNodes map is created only after the small-graph check, so that
     * branch uses none.
     */
    double layoutCircular(NodeCursor nodeCursor, double d) {
        // perimeter / 2π is the radius of a circle with that circumference; a perimeter of 628
        // gives about 100.
        this.maxRadius = Math.max(this.perimeter / 6.283185307179586d, d);
        if (this.fixedNodes == null) {
            this.fixedNodes = new NodeList();
        }
        // The target number of circle nodes is floor(4(√n − 1) + 1), raised to the fixed-node
        // count if that is larger. 25 nodes give 17 and 100 nodes give 37.
        int max = Math.max(this.fixedNodes.size(), (int) ((4.0d * (Math.sqrt((double) this.layoutGraph.nodeCount()) - 1.0d)) + 1.0d));
        this.nodeCountLimit = this.layoutGraph.nodeCount();
        this.initialNodes = new NodeList(nodeCursor);
        // When the target minus one already covers every node, or n ≤ 8, all nodes go on the
        // circle directly.
        if (this.layoutGraph.nodeCount() <= 8 || this.layoutGraph.nodeCount() <= max - 1) {
            setRotation(3.141592653589793d / ((double) this.layoutGraph.nodeCount()));
            this.resultNodes = this.initialNodes;
            return super.layoutCircular(this.initialNodes.cursor(), d);
        }
        this.markedNodes = this.layoutGraph.createNodeMap();
        OrganicLayouter2 organicLayouter = new OrganicLayouter2(false);
        ForceSettings forceSettings = new ForceSettings();
        organicLayouter.addStage(forceSettings);
        organicLayouter.setRandomized(true);
        // The time budget grows as (n − k)^0.75 and is at least 500, where k is the size of
        // resultNodes left from an earlier layout (empty on the first). For n − k = 16, 16^0.75 =
        // 8, which gives 8000.
        long max2 = Math.max((long) (1000.0d * Math.pow((double) (this.layoutGraph.nodeCount() - this.resultNodes.size()), 0.75d)), 500L);
        ConvergenceCalculator convergenceCalculator = new ConvergenceCalculator();
        convergenceCalculator.setMaxDuration(max2);
        convergenceCalculator.setInitialRatio(0.05d);
        convergenceCalculator.setFinalRatio(0.03d);
        organicLayouter.setTerminationCriterion(convergenceCalculator);
        organicLayouter.addPostProcessor(new ApplySizes());
        organicLayouter.addPostProcessor(new PinFixedNodes());
        double radius;
        // Seeded layouts take the circle from runInitialLayout; otherwise runRefinement selects
        // max circle nodes and refines them with the spring model.
        if (this.seeded) {
            radius = runInitialLayout(organicLayouter, forceSettings);
            if (DEBUG_FLAG) {
                radius = runRefinement(organicLayouter, d, max, forceSettings);
            }
        } else {
            radius = runRefinement(organicLayouter, d, max, forceSettings);
        }
        // The final pass uses minDistance as the node spacing, unlike layoutWithEdges, which
        // derives it from the radius.
        double result = runFinalPlacement(organicLayouter, radius, forceSettings, this.minDistance);
        this.layoutGraph.disposeNodeMap(this.markedNodes);
        return result;
    }

    /**
     * Returns the radius chosen by a CircularPlacer, after optionally pre-arranging the graph. The
     * placer's marked nodes become resultNodes in placement order.
     */
    private double runInitialLayout(OrganicLayouter2 organicLayouter, ForceSettings forceSettings) {
        boolean z = DEBUG_FLAG;
        prepare:
        {
            // With fixedLayout set, the current coordinates are kept as they are and only
            // recentred.
            if (!this.fixedLayout) {
                this.resultNodes = new NodeList();
                EdgeList edgeList = new EdgeList();
                // For non-trees, the edges returned by Connectivity.connectingEdges are removed
                // from the layout graph before placement.
                if (!TreeAlgorithms.isTree(this.layoutGraph)) {
                    edgeList = Connectivity.connectingEdges(this.layoutGraph);
                }
                LayoutSettings layoutSettings = new LayoutSettings();
                layoutSettings.setDamping(0.3d);
                layoutSettings.setAvoidOverlap(true);
                layoutSettings.setUseEdgeLengths(true);
                layoutSettings.setEdgeLengthFactor(0.5d);
                layoutSettings.setMinNodeDistance(this.minDistance);
                layoutSettings.setMaxNodeDistance(this.minDistance);
                layoutSettings.applyDefaults();
                // The settings go onto the layout graph before the edges are removed, so they see
                // the full edge set.
                layoutSettings.applyTo(this.layoutGraph);
                if (edgeList.size() > 0) {
                    EdgeCursor edgeCursor = edgeList.edgeCursor();
                    while (edgeCursor.valid()) {
                        Edge edge = edgeCursor.edge();
                        this.layoutGraph.removeEdge(edge);
                        edgeCursor.next();
                        if (z) {
                            break prepare;
                        }
                    }
                }
                // Deterministic mode centres the drawing on its bounding box and scales it
                // uniformly so the farthest node lies at targetRadius. The check on the maximum
                // distance prevents dividing by zero when every node sits at the origin.
                if (!this.randomized) {
                    Point2 center = getCenter();
                    NodeCursor centerCursor = this.layoutGraph.nodeCursor();
                    while (centerCursor.valid()) {
                        this.layoutGraph.translate(centerCursor.node(), -center.getX(), -center.getY());
                        centerCursor.next();
                    }
                    double computeMaxDistance = computeMaxDistance();
                    if (computeMaxDistance > 0.0d) {
                        RadialLayouter radialLayouter = new RadialLayouter();
                        // For example, a farthest node at 50 with targetRadius 200 gives a scale
                        // of 4.
                        radialLayouter.setUniformScale(this.targetRadius / computeMaxDistance);
                        radialLayouter.doLayout(this.layoutGraph);
                    }
                }
            }
        }
        CircularPlacer circularPlacer = new CircularPlacer();
        circularPlacer.setMarkedNodes(this.markedNodes);
        circularPlacer.setPlaceRandomly(this.randomized);
        // The bounds are taken after any recentring and scaling above, so their centre and size
        // describe the drawing the placer will see.
        Rectangle2D nodesBounds = EdgeRouteUtils.nodesBounds(this.layoutGraph, this.layoutGraph.nodeCursor());
        Point2 point2 = new Point2(nodesBounds.getCenterX(), nodesBounds.getCenterY());
        double x = point2.getX();
        double y = point2.getY();
        // move the drawing so that its bounding box is centered at the origin
        boolean interrupted = false;
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            this.layoutGraph.translate(node, -x, -y);
            nodeCursor.next();
            if (z) {
                interrupted = true;
                break;
            }
        }
        // For a free layout, the placer only has to keep the radius above one node size.
        if (!interrupted && !this.fixedLayout) {
            circularPlacer.setMinimumRadius(this.nodeSize);
            circularPlacer.setCompact(false);
        }
        // For a fixed layout, the minimum radius is half the bounding-box diagonal, so the circle
        // encloses the current drawing; a 300×400 box gives √(150² + 200²) = 250.
        if (interrupted || this.fixedLayout || z) {
            double height = nodesBounds.getHeight() / 2.0d;
            double width = nodesBounds.getWidth() / 2.0d;
            circularPlacer.setMinimumRadius(Math.sqrt((height * height) + (width * width)));
            circularPlacer.setCompact(false);
        }
        // In randomized mode no target radius is set, so the placer chooses its own.
        if (!this.randomized) {
            circularPlacer.setTargetRadius(this.targetRadius);
        }
        circularPlacer.place(this.layoutGraph);
        this.resultNodes = circularPlacer.getPlacedNodes();
        return circularPlacer.getRadius();
    }

    /**
     * Chooses circle nodes, places them, then runs the organic layouter with SpringModel and
     * SpringForce so the circle widens while the inner nodes settle. Afterwards it re-marks the
     * outermost nodes and places them in angular order. Returns the radius of that final
     * placement.
     */
    private double runRefinement(OrganicLayouter2 organicLayouter, double d, int i, ForceSettings forceSettings) {
        // nodeWeights must exist before doLayout, because SpringModel writes it and SpringForce
        // reads it on every step.
        this.nodeWeights = this.layoutGraph.createNodeMap();
        NodeIteratorSource nodeSource = getNodeSource();
        double radius;
        // A fixed layout whose node source knows a centre keeps the existing geometry:
        // filterOutliers picks the circle, and the rotation puts the first circle node at its
        // current angle around that centre.
        if (this.fixedLayout && (nodeSource instanceof CenterAware)) {
            filterOutliers();
            Node first = this.resultNodes.first();
            double x = ((CenterAware) nodeSource).getCenter().getX();
            double y = ((CenterAware) nodeSource).getCenter().getY();
            setRotation(Math.atan2(this.layoutGraph.getY(first) - y, this.layoutGraph.getX(first) - x));
            radius = super.layoutCircular(this.resultNodes.cursor(), d);
            if (DEBUG_FLAG) {
                selectNodes(i, this.layoutGraph.nodeCount());
                setRotation(3.141592653589793d / ((double) this.resultNodes.cursor().size()));
                radius = super.layoutCircular(this.resultNodes.cursor(), d);
            }
        } else {
            selectNodes(i, this.layoutGraph.nodeCount());
            setRotation(3.141592653589793d / ((double) this.resultNodes.cursor().size()));
            radius = super.layoutCircular(this.resultNodes.cursor(), d);
        }
        // Collapsing the unmarked nodes to the origin means the spring run starts them all at the
        // circle centre.
        resetPositions();
        // Stiffness starts at the circle radius and spring length at 0.2 times it; radius 100
        // gives 20. SpringForce later raises the stiffness through the forceModel field.
        this.forceModel = new SpringModel();
        this.forceModel.setStiffness(radius);
        this.forceModel.setSpringLength(0.2d * radius);
        LayoutPolicy layoutPolicy = new LayoutPolicy(this.forceModel, LayoutPolicy.STRENGTH_MODE, 0.0d, 1.0d);
        layoutPolicy.setValue(1.0d);
        layoutPolicy.setPolicy(LayoutPolicy.DEFAULT_POLICY);
        organicLayouter.addForceModel(layoutPolicy);
        // totalMove starts equal to the stiffness, so the ratio SpringForce applies on each growth
        // step matches the change in radius.
        SpringForce springForce = new SpringForce();
        organicLayouter.addStepProcessor(springForce);
        springForce.setTotalMove(radius);
        springForce.setMinGain(0.2d * radius);
        organicLayouter.setMaximumDistance(this.minDistance);
        organicLayouter.setMinimumDistance(this.minDistance);
        forceSettings.setForceSliderValue(2.0d);
        organicLayouter.doLayout(this.layoutGraph);
        // Both are removed because runFinalPlacement reuses this layouter and would otherwise keep
        // growing the circle.
        organicLayouter.removeStepProcessor(springForce);
        organicLayouter.removeForceModel(layoutPolicy);
        // Disposed only after SpringForce has been removed, because it reads this map.
        this.layoutGraph.disposeNodeMap(this.nodeWeights);
        double computeMaxDistance = computeMaxDistance();
        // Nodes within max(nodeSize/2, minDistance) of the outermost node join the circle; an
        // outer radius of 200 with minDistance 30 marks everything at 170 or more.
        sortByAngle(computeMaxDistance, Math.max(this.nodeSize / 2.0d, this.minDistance));
        // Unmarked nodes that sit between two adjacent circle nodes are spliced into the circle
        // before the final placement.
        rebalanceTree();
        Node first2 = this.resultNodes.first();
        setRotation(Math.atan2(this.layoutGraph.getY(first2), this.layoutGraph.getX(first2)));
        return super.layoutCircular(this.resultNodes.cursor(), computeMaxDistance);
    }

    /**
     * Runs the last force pass with radius d and spacing d2, then places the outermost nodes on
     * the circle and scales the inner nodes outward. In randomized mode it then enlarges the
     * drawing until nodes are spaced apart. Returns the outer radius measured after the force
     * pass.
     */
    private double runFinalPlacement(OrganicLayouter2 organicLayouter, double d, ForceSettings forceSettings, double d2) {
        boolean z = DEBUG_FLAG;
        // A randomized fixed layout never uses a radius smaller than the one implied by the
        // perimeter.
        if (this.randomized && this.fixedLayout) {
            d = Math.max(d, this.perimeter / 6.283185307179586d);
        }
        // An oversized radius is brought down to maxRadius by scaling positions only; d = 500 with
        // maxRadius 400 scales by 0.8 and leaves node sizes unchanged.
        if (this.randomized && d > this.maxRadius) {
            double d5 = this.maxRadius / d;
            RadialLayouter radialLayouter = new RadialLayouter();
            radialLayouter.setUniformScale(d5);
            radialLayouter.setScaleNodes(false);
            radialLayouter.doLayout(this.layoutGraph);
            d = this.maxRadius;
        }
        forceSettings.setSpringSliderValue(3.0d);
        organicLayouter.setMinimumDistance(d2);
        organicLayouter.setMaximumDistance(d2);
        // A repulsive force with reach d2 and strength 0.25 keeps nodes at least about d2 apart.
        LayoutPolicy layoutPolicy = new LayoutPolicy(new RepulsiveForce(), LayoutPolicy.STRENGTH_MODE, 0.0d, Math.max(d2, this.nodeSize));
        ((RepulsiveForce) layoutPolicy.getModel()).setRadius(d2);
        layoutPolicy.setValue(0.25d);
        layoutPolicy.setPolicy(LayoutPolicy.ALTERNATE_POLICY);
        organicLayouter.addForceModel(layoutPolicy);
        // A plain SpringDisplacer replaces SpringModel here, so nodeWeights is not touched. Spring
        // length is max(d2/2, nodeSize/2) and stiffness is d minus that; d = 200, d2 = 30 and
        // nodeSize 40 give length 20 and stiffness 180.
        this.forceModel = new SpringDisplacer();
        double max = Math.max(d2 / 2.0d, this.nodeSize / 2.0d);
        this.forceModel.setStiffness(d - max);
        this.forceModel.setSpringLength(max);
        LayoutPolicy layoutPolicy2 = new LayoutPolicy(this.forceModel, LayoutPolicy.STRENGTH_MODE, 0.0d, 1.0d);
        organicLayouter.addForceModel(layoutPolicy2);
        layoutPolicy2.setValue(1.0d);
        long d3;
        // Unseeded randomized runs reuse the time already spent as their budget; other runs use
        // 1000·(n − k)^0.75. Either budget is raised to at least 200.
        if (this.randomized && !this.seeded) {
            d3 = organicLayouter.getContext().getElapsedTime();
            if (z) {
                d3 = (long) (1000.0d * Math.pow((double) (this.layoutGraph.nodeCount() - this.resultNodes.size()), 0.75d));
            }
        } else {
            d3 = (long) (1000.0d * Math.pow((double) (this.layoutGraph.nodeCount() - this.resultNodes.size()), 0.75d));
        }
        applyStepLimit(organicLayouter, Math.max(200L, d3));
        organicLayouter.doLayout(this.layoutGraph);
        // The spreader uses a fixed seed of 42, so repeated runs on the same input produce the
        // same displacement.
        if (this.randomized) {
            SeededRandom seededRandom = new SeededRandom(42L);
            new RandomSpreader(seededRandom, d2).doLayout(this.layoutGraph);
        }
        double d6 = d;
        double computeMaxDistance = computeMaxDistance();
        // Only nodes within half a node size of the outermost node are newly marked here; nodes
        // marked earlier stay on the circle.
        sortByAngle(computeMaxDistance, this.nodeSize / 2.0d);
        Node first = this.resultNodes.first();
        double atan2 = Math.atan2(this.layoutGraph.getY(first), this.layoutGraph.getX(first));
        // Randomized mode places the circle at the measured outer radius and uses that radius from
        // here on. Otherwise layoutWithEdges places the circle and the measured radius is kept.
        if (this.randomized) {
            setRotation(atan2);
            computeMaxDistance = super.layoutCircular(this.resultNodes.cursor(), computeMaxDistance);
            if (z) {
                setRotation(atan2);
                super.layoutWithEdges(this.resultNodes.cursor(), 0.0d);
            }
        } else {
            setRotation(atan2);
            super.layoutWithEdges(this.resultNodes.cursor(), 0.0d);
        }
        // largest node extent on the circle, then the factor to scale the inner nodes by
        double d7 = 0.0d;
        double d4;
        NodeCursor nodeCursor = this.resultNodes.cursor();
        while (true) {
            if (nodeCursor.valid()) {
                NodeSize nodeBox = this.layoutGraph.getBounds(nodeCursor.node());
                d7 = Math.max(d7, nodeBox.getHeight());
                d4 = Math.max(d7, nodeBox.getWidth());
                if (z) {
                    break;
                }
                d7 = d4;
                nodeCursor.next();
                continue;
            }
            // The scale factor is (outer radius − largest node extent) / d. For example, 300 − 40
            // = 260 over d = 200 gives 1.3, which pushes the inner nodes outward into the gap left
            // inside the circle.
            d4 = (computeMaxDistance - d7) / d6;
            break;
        }
        // Only factors above 1 are applied, so the inner nodes are never pulled toward the centre.
        if (d4 > 1.0d) {
            scaleUnfixed(d4);
        }
        if (this.randomized) {
            // Pairs are gathered once over all nodes; each round then drops the pairs that have
            // become separated.
            Config collectEdges = collectEdges(this.layoutGraph.nodeCursor(), d2);
            removeFarEdges(collectEdges, d2);
            double d8 = computeMaxDistance;
            // Each round grows the radius by max(largestExtent/5, 5); extent 40 and radius 300
            // give a factor of 308/300 in the first round.
            double max2 = Math.max(d7 / 5.0d, 5.0d);
            int i = 0;
            do {
                // The loop ends when no close pair remains or after five enlargements, whichever
                // comes first.
                if (collectEdges.isEmpty() || i++ >= 5) {
                    return computeMaxDistance;
                }
                double d9 = d8 + max2;
                scaleNodes(d9 / d8);
                removeFarEdges(collectEdges, d2);
                d8 = d9;
            } while (!z);
        }
        return computeMaxDistance;
    }

    /**
     * Multiplies every node position by d about the origin; node sizes stay the same.
     */
    private void scaleNodes(double d) {
        boolean z = DEBUG_FLAG;
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            double x = this.layoutGraph.getX(node);
            double y = this.layoutGraph.getY(node);
            this.layoutGraph.setLocation(node, x * d, y * d);
            nodeCursor.next();
            if (z) {
                return;
            }
        }
    }

    /**
     * Grows the rectangle by d on every side; (0, 0, 10, 20) with d = 5 becomes (−5, −5, 20, 30).
     */
    private static Rectangle2 enlarge(Rectangle2 rectangle2, double d) {
        return new Rectangle2(rectangle2.getX() - d, rectangle2.getY() - d, rectangle2.getWidth() + 2.0d * d, rectangle2.getHeight() + 2.0d * d);
    }

    /**
     * Keeps only the pairs still closer than d, or still intersecting when d ≤ 0.
     */
    private void removeFarEdges(Config config, double d) {
        boolean z = DEBUG_FLAG;
        NodeIterator listCursor = config.cursor();
        while (listCursor.valid()) {
            if (!((NodePair) listCursor.current()).isOverlapping(d)) {
                config.removeAt(listCursor);
            }
            listCursor.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Each box is grown by d/2, so two grown boxes touch exactly when the original gap is under d,
     * which matches the test in NodePair.isOverlapping.
     */
    private Config collectEdges(NodeCursor nodeCursor, double d) {
        boolean z = DEBUG_FLAG;
        Config config = new Config();
        double d2 = d * 0.5d;
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            config.add(new NodeBounds(node, enlarge(this.layoutGraph.getBounds(node), d2)));
            nodeCursor.next();
            if (z) {
                break;
            }
        }
        EdgeCollector edgeCollector = new EdgeCollector();
        IntervalSweep.sweepIntervals(config, edgeCollector);
        return edgeCollector.getEdges();
    }

    /**
     * Marks the nodes that are placed on the circle: the fixed nodes, then the
     * nodes with the lowest crossing scores until at least {@code i} are marked.
     */
    private void selectNodes(int i, int i2) {
        boolean z = DEBUG_FLAG;
        // Holds each node's score: −1 for marked nodes, 0 for leaves when the graph has any leaf,
        // otherwise the sum of neighbour distances.
        NodeMap createNodeMap = this.layoutGraph.createNodeMap();
        int nodeCount = this.layoutGraph.nodeCount();
        if (this.fixedNodes != null) {
            Iterator it = this.fixedNodes.iterator();
            while (it.hasNext()) {
                Node node = (Node) it.next();
                if (z) {
                    break;
                }
                this.markedNodes.set(node, true);
            }
        }
        Node[] array = this.initialNodes.toNodeArray();
        // Maps each node to its position in initialNodes; the scores treat those positions as
        // slots on a circle.
        NodeMap createNodeMap2 = this.layoutGraph.createNodeMap();
        int i3 = 0;
        NodeCursor cursor = this.initialNodes.cursor();
        while (cursor.valid()) {
            createNodeMap2.set(cursor.node(), i3);
            cursor.next();
            i3++;
            if (z) {
                break;
            }
        }
        boolean hasLeafNodes = GraphUtils.hasLeafNodes(this.layoutGraph);
        for (int i4 = 0; i4 < array.length; i4++) {
            Node node2 = array[i4];
            if (this.markedNodes.getBoolean(node2)) {
                createNodeMap.set(node2, -1);
            } else if (hasLeafNodes && node2.degree() == 1) {
                createNodeMap.set(node2, 0);
            } else {
                // sum of the circular index distances to all neighbors
                int i5 = 0;
                EdgeCursor edges = node2.edges();
                while (edges.valid()) {
                    int i6 = createNodeMap2.getInt(edges.edge().opposite(node2));
                    // Each neighbour adds the shorter way round between the two indices, minus
                    // one, so adjacent neighbours cost 0. With 10 nodes, indices 2 and 9 give
                    // min(7, 3) − 1 = 2.
                    i5 += i4 > i6 ? Math.min(i4 - i6, (i6 + nodeCount) - i4) - 1 : Math.min(i6 - i4, (i4 + nodeCount) - i6) - 1;
                    edges.next();
                    if (z) {
                        break;
                    }
                }
                createNodeMap.set(node2, i5);
            }
            if (z) {
                break;
            }
        }
        // Ordered by score, so already marked and leaf nodes come before nodes with distant
        // neighbours.
        ArraySorter2.sort(array, ArraySorter2.comparator(createNodeMap));
        int i7 = 0;
        // Only the first i2 sorted entries are considered.
        for (int i8 = 0; i8 < i2; i8++) {
            Node node3 = array[i8];
            // Entries are taken until i have been marked in this loop. After that, only entries
            // scoring 0 or less are still added, which keeps every fixed node and leaf.
            if (i7 < i || createNodeMap.getInt(node3) <= 0) {
                this.markedNodes.set(node3, true);
                i7++;
            }
            if (z) {
                break;
            }
        }
        // The circle follows the initialNodes order rather than the score order.
        NodeList nodeList = new NodeList();
        NodeCursor nodeCursor = this.initialNodes.cursor();
        while (nodeCursor.valid()) {
            Node node4 = nodeCursor.node();
            boolean marked = this.markedNodes.getBoolean(node4);
            if (z) {
                break;
            }
            if (marked) {
                nodeList.add(node4);
            }
            nodeCursor.next();
        }
        this.resultNodes = nodeList;
        // The check holds for every list drawn from i2 nodes, and rebalanceTree returns on its own
        // once the circle reaches nodeCountLimit.
        if (this.resultNodes.size() <= i2) {
            rebalanceTree();
        }
        this.layoutGraph.disposeNodeMap(createNodeMap);
        this.layoutGraph.disposeNodeMap(createNodeMap2);
    }

    /**
     * Inserts unmarked nodes whose two marked neighbors are adjacent on the
     * circle between those neighbors, until nothing changes any more.
     */
    private void rebalanceTree() {
        boolean z2 = DEBUG_FLAG;
        // Nothing is added when every node is already on the circle.
        if (this.resultNodes.size() >= this.nodeCountLimit) {
            return;
        }
        NodeList nodeList = new NodeList();
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            if (!this.markedNodes.getBoolean(node)) {
                nodeList.add(node);
            }
            nodeCursor.next();
            if (z2) {
                break;
            }
        }
        // Passes repeat while one of them inserted a node, because a new circle node can give
        // another node two adjacent marked neighbours.
        boolean z3 = true;
        while (z3) {
            z3 = false;
            NodeCursor nodeCursor2 = nodeList.cursor();
            while (nodeCursor2.valid()) {
                Node node2 = nodeCursor2.node();
                NodeList nodeList2 = new NodeList();
                NodeCursor neighbors = node2.neighbors();
                while (neighbors.valid()) {
                    Node node3 = neighbors.node();
                    if (this.markedNodes.getBoolean(node3)) {
                        nodeList2.add(node3);
                    }
                    neighbors.next();
                    if (z2) {
                        break;
                    }
                }
                // A node is considered only with exactly two marked neighbours; any other count
                // leaves it inside the circle.
                if (nodeList2.size() == 2) {
                    Node first = nodeList2.first();
                    Node last = nodeList2.last();
                    ListCell cellOf = this.resultNodes.findCell(first);
                    ListCell cellOf2 = this.resultNodes.findCell(last);
                    // Checks both directions of the cyclic order. If the circle is A, B, C and X
                    // neighbours B and C, the order becomes A, B, X, C.
                    if (this.resultNodes.cyclicSucc(cellOf) == cellOf2) {
                        this.resultNodes.insertAfter(node2, cellOf);
                        this.markedNodes.set(node2, true);
                        nodeList.remove(node2);
                        z3 = true;
                    } else if (this.resultNodes.cyclicSucc(cellOf2) == cellOf) {
                        this.resultNodes.insertAfter(node2, cellOf2);
                        this.markedNodes.set(node2, true);
                        nodeList.remove(node2);
                        z3 = true;
                    }
                }
                // Stops as soon as the circle holds nodeCountLimit nodes, even in the middle of a
                // pass.
                if (this.resultNodes.size() >= this.nodeCountLimit) {
                    return;
                }
                nodeCursor2.next();
                if (z2) {
                    break;
                }
            }
        }
    }

    /**
     * Multiplies the positions of unmarked nodes by d about the origin, so the circle nodes stay
     * where they are.
     */
    private void scaleUnfixed(double d) {
        boolean z = DEBUG_FLAG;
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            if (!this.markedNodes.getBoolean(node)) {
                double x = this.layoutGraph.getX(node);
                double y = this.layoutGraph.getY(node);
                this.layoutGraph.setLocation(node, x * d, y * d);
            }
            nodeCursor.next();
            if (z) {
                return;
            }
        }
    }

    /**
     * Centre of the bounding box of all nodes, which differs from the mean position computed by
     * computeCentroid.
     */
    private Point2 getCenter() {
        Rectangle2D nodesBounds = EdgeRouteUtils.nodesBounds(this.layoutGraph, this.layoutGraph.nodeCursor());
        return new Point2(nodesBounds.getCenterX(), nodesBounds.getCenterY());
    }

    /**
     * Mean position of the cursor's nodes.
     */
    private Point2 computeCentroid(NodeCursor nodeCursor) {
        boolean z = DEBUG_FLAG;
        double d = 0.0d;
        double d2 = 0.0d;
        // Rewinding first means a cursor that has already been advanced still covers all its
        // nodes.
        nodeCursor.toFirst();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            d += this.layoutGraph.getX(node);
            d2 += this.layoutGraph.getY(node);
            nodeCursor.next();
            if (z) {
                break;
            }
        }
        double size = d / ((double) nodeCursor.size());
        double size2 = d2 / ((double) nodeCursor.size());
        return new Point2(size, size2);
    }

    /**
     * Places the nodes without distance outliers on a circle around their
     * centroid and marks all nodes near or beyond that circle.
     */
    private void filterOutliers() {
        // Runs in three steps. It first finds the mean and standard deviation of distances from
        // the centroid, then places the non-outliers on a circle of mean radius. Finally it marks
        // every node within one node size of the resulting circle or outside it, adds fixed nodes,
        // and rebuilds initialNodes and resultNodes in the node source's order.
        boolean z = DEBUG_FLAG;
        Point2 centroid = computeCentroid(this.layoutGraph.nodeCursor());
        double d = 0.0d;
        double d2 = 0.0d;
        double nodeCount = (double) this.layoutGraph.nodeCount();
        NodeCursor nodeCursor = this.layoutGraph.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            double distanceTo = centroid.distanceTo(this.layoutGraph.getCenter(node));
            d += distanceTo;
            d2 += distanceTo * distanceTo;
            if (z) {
                break;
            }
            nodeCursor.next();
        }
        double d3 = d / nodeCount;
        // This is the sample variance, (nΣx² − (Σx)²) / (n(n − 1)); distances 1, 2 and 3 give (42
        // − 36)/6 = 1.
        double d4 = ((nodeCount * d2) - (d * d)) / (nodeCount * (nodeCount - 1.0d));
        // Rounding can make the difference slightly negative, so it is clamped before the square
        // root.
        if (d4 < 0.0d) {
            d4 = 0.0d;
        }
        double sqrt = Math.sqrt(d4);
        NodeList nodeList = new NodeList();
        // Outliers are nodes farther than two standard deviations from the mean distance. They are
        // sought only when the spread exceeds 0.1, so a nearly perfect circle excludes none.
        if (sqrt > 0.1d) {
            NodeCursor nodeCursor2 = this.layoutGraph.nodeCursor();
            while (nodeCursor2.valid()) {
                Node node2 = nodeCursor2.node();
                double distanceTo2 = centroid.distanceTo(this.layoutGraph.getCenter(node2));
                if (distanceTo2 < d3 - (2.0d * sqrt) || distanceTo2 > d3 + (2.0d * sqrt)) {
                    nodeList.add(node2);
                }
                nodeCursor2.next();
                if (z) {
                    break;
                }
            }
        }
        // Hiding the outliers keeps them out of the circle placement; undo brings them back
        // afterwards.
        GraphEditor graphEditor = new GraphEditor(this.layoutGraph);
        graphEditor.hideNodes(nodeList.nodes());
        CircularPlacer circularPlacer = new CircularPlacer();
        circularPlacer.setCompact(true);
        circularPlacer.setCenter(centroid);
        circularPlacer.setMarkedNodes(this.markedNodes);
        circularPlacer.setPlaceRandomly(false);
        circularPlacer.setTargetRadius(d3);
        circularPlacer.setMinimumRadius(d3);
        circularPlacer.setCompact(true);
        circularPlacer.place(this.layoutGraph);
        NodeList placedNodes = circularPlacer.getPlacedNodes();
        graphEditor.undo();
        // The circle radius is re-measured from the placed nodes around their own centroid,
        // because the placer may not hit d3 exactly.
        Point2 computeCentroid = computeCentroid(placedNodes.cursor());
        double d5 = 0.0d;
        double size = (double) placedNodes.size();
        NodeCursor cursor = placedNodes.cursor();
        while (cursor.valid()) {
            Node current = cursor.node();
            d5 += computeCentroid.distanceTo(this.layoutGraph.getCenter(current));
            cursor.next();
            if (z) {
                break;
            }
        }
        double d6 = d5 / size;
        NodeCursor nodeCursor3 = this.layoutGraph.nodeCursor();
        while (nodeCursor3.valid()) {
            Node node3 = nodeCursor3.node();
            double distanceTo3 = computeCentroid.distanceTo(this.layoutGraph.getCenter(node3));
            if (z) {
                break;
            }
            // Any node at least (mean radius − nodeSize) from the new centroid is marked,
            // including the outliers outside the circle.
            if (distanceTo3 >= d6 - this.nodeSize) {
                this.markedNodes.set(node3, true);
            }
            nodeCursor3.next();
        }
        if (this.fixedNodes != null) {
            Iterator it = this.fixedNodes.iterator();
            while (it.hasNext()) {
                this.markedNodes.set((Node) it.next(), true);
                if (z) {
                    break;
                }
            }
        }
        this.resultNodes = new NodeList();
        NodeIteratorSource nodeSource = getNodeSource();
        // The node source receives the new centroid before initialNodes is rebuilt from it, so its
        // ordering is taken around that centre.
        if (nodeSource instanceof CenterAware) {
            ((CenterAware) nodeSource).setCenter(new Point2(computeCentroid.getX(), computeCentroid.getY()));
        }
        this.initialNodes = new NodeList(nodeSource.nodeIterator(this.layoutGraph));
        NodeCursor nodeCursor4 = this.initialNodes.cursor();
        while (nodeCursor4.valid()) {
            Node node4 = nodeCursor4.node();
            if (this.markedNodes.getBoolean(node4)) {
                this.resultNodes.append(node4);
            }
            nodeCursor4.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Step processor that widens the circle while the inner nodes are still moving strongly. It
     * raises the spring stiffness and scales the circle nodes' states by the same ratio.
     */
    class SpringForce implements LabelPass {
        private double minGain;
        private double totalMove;

        public double getMinGain() {
            return this.minGain;
        }

        public void setMinGain(double d) {
            this.minGain = d;
        }

        public double getTotalMove() {
            return this.totalMove;
        }

        public void setTotalMove(double d) {
            this.totalMove = d;
        }

        /**
         * Averages, over the unmarked nodes, each node's recorded force times its temperature
         * relative to the average temperature. It then weights that average by minGain and by how
         * far the layout has cooled.
         */
        public void process(LayoutContext layoutContext, ForceLayout forceLayout) {
            boolean z = DEBUG_FLAG;
            Graph graph = forceLayout.getGraph();
            // Returning when no node is unmarked also avoids dividing by zero in the average
            // below.
            if (graph.nodeCount() - resultNodes.size() <= 0) {
                return;
            }
            double d = 0.0d;
            double temperature = 1.0d / forceLayout.getAverageTemperature();
            NodeCursor nodeCursor = graph.nodeCursor();
            while (true) {
                if (nodeCursor.valid()) {
                    Node node = nodeCursor.node();
                    if (z) {
                        break;
                    }
                    if (!markedNodes.getBoolean(node)) {
                        double d5 = forceLayout.wrapNode(node).getTemperature() * temperature;
                        d += nodeWeights.getDouble(node) * d5;
                    }
                    nodeCursor.next();
                    continue;
                }
                d /= (double) (graph.nodeCount() - resultNodes.size());
                break;
            }
            double minGain = this.minGain;
            double d1 = 1.0d - layoutContext.getTemperature();
            // Since the growth is minGain·avg·(1 − T), it reaches minGain only when avg·(1 − T) ≥
            // 1 (for a positive minGain). Small forces early or late in the run therefore change
            // nothing.
            double d2 = this.minGain * d * d1;
            if (d != 0.0d && d2 >= minGain) {
                double d3 = this.totalMove;
                this.totalMove += d2;
                forceModel.setStiffness(this.totalMove);
                // The circle grows by the ratio of the new to the old total: 100 grown by 20 gives
                // a factor of 1.2, which is applied to the getCenterZ and getHeight values of each
                // circle node's state.
                double d4 = this.totalMove / d3;
                NodeCursor nodeCursor2 = resultNodes.cursor();
                while (nodeCursor2.valid()) {
                    ForceLayout.NodeState nodeState = forceLayout.getNodeState(nodeCursor2.node());
                    nodeState.moveTo(nodeState.getCenterZ() * d4, nodeState.getHeight() * d4, 0.0d);
                    nodeCursor2.next();
                    if (z) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Computes the usual spring displacement and stores its length per node in nodeWeights, for
     * SpringForce to read on the next step.
     */
    class SpringModel extends SpringDisplacer {
        public Vector2 computeForce(NodeContext nodeContext, LayoutContext layoutContext, MutablePoint mutablePoint) {
            super.computeForce(nodeContext, layoutContext, mutablePoint);
            nodeWeights.set(nodeContext.getNode(), mutablePoint.getLength());
            return mutablePoint;
        }
    }

    /**
     * Sets the weight of every circle node's state to 1 on each pass; inner nodes keep whatever
     * weight the layouter gives them.
     */
    class PinFixedNodes implements LabelPass {
        public void process(LayoutContext layoutContext, ForceLayout forceLayout) {
            boolean z = DEBUG_FLAG;
            NodeCursor nodeCursor = resultNodes.cursor();
            while (nodeCursor.valid()) {
                forceLayout.getNodeState(nodeCursor.node()).setWeight(1.0d);
                nodeCursor.next();
                if (z) {
                    break;
                }
            }
        }
    }

    /**
     * Sets the radius of each node's state to the larger of the node's width and height, so a
     * 30×50 node gets 50.
     */
    static class ApplySizes implements LabelPass {
        public void process(LayoutContext layoutContext, ForceLayout forceLayout) {
            boolean z = DEBUG_FLAG;
            LayoutGraph graph = forceLayout.getGraph();
            NodeCursor nodeCursor = graph.nodeCursor();
            while (nodeCursor.valid()) {
                Node node = nodeCursor.node();
                forceLayout.getNodeState(node).setRadius(Math.max(graph.getWidth(node), graph.getHeight(node)));
                nodeCursor.next();
                if (z) {
                    break;
                }
            }
        }
    }

    /**
     * Pairs a node with its grown bounds so the interval sweep can report the nodes whose boxes
     * are involved.
     */
    static class NodeBounds implements BoundsProvider {
        private Node node;
        private Rectangle2 bounds;

        NodeBounds(Node node, Rectangle2 bounds) {
            this.node = node;
            this.bounds = bounds;
        }

        public Node getNode() {
            return this.node;
        }

        public Rectangle2 getBounds() {
            return this.bounds;
        }
    }

    /**
     * Two nodes that collectEdges found close together; the pair is checked again against current
     * positions after each enlargement.
     */
    class NodePair {
        Node first;
        Node second;

        NodePair(Node first, Node node2) {
            this.first = first;
            this.second = node2;
        }

        /**
         * A positive d tests whether the gap between the two boxes is below d; zero or a negative
         * d falls back to a plain intersection test.
         */
        boolean isOverlapping(double d) {
            if (d > 0.0d) {
                return BoundingBoxes.distance(layoutGraph.getBounds(this.first), layoutGraph.getBounds(this.second)) < d;
            }
            return Rectangle2.intersects(layoutGraph.getBounds(this.first), layoutGraph.getBounds(this.second));
        }
    }

    /**
     * Collects every pair that IntervalSweep.sweepIntervals passes to accept as a NodePair, in the
     * order reported.
     */
    class EdgeCollector implements IntervalSweep.PairAction {
        private Config edges = new Config();

        public Config getEdges() {
            return this.edges;
        }

        /**
         * Both arguments are the NodeBounds objects that collectEdges put into the sweep.
         */
        public void accept(Object obj, Object obj2) {
            NodeBounds nodeBounds = (NodeBounds) obj;
            NodeBounds nodeBounds2 = (NodeBounds) obj2;
            this.edges.add(new NodePair(nodeBounds.getNode(), nodeBounds2.getNode()));
        }
    }
}
