/*
 * Assigns port candidates to the ends of edges at each node, in two stages that share the
 * chosenCandidates map. applyLayout clears that map and calls routeNode for every node. routeNode
 * builds a small min-cost-flow network from one node per incident edge to candidate nodes and a
 * sink, writes port constraints and offsets for the candidates that took flow, and records them
 * per node. sequenceEdge later orders a node's incoming and outgoing edges and takes one of three
 * routes: it spreads the recorded candidates over four side levels, gives each end its single
 * listed candidate, or calls assignSlots. assignSlots starts each edge on its cheapest candidate,
 * refines that by simulated annealing and pairwise swaps scored by computeCost, and stays within
 * the time budget that revertLayout starts and canImprove checks.
 */
package layout.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import graph.algorithms.MinCostFlow2;

/**
 * Every side mapping, spacing code and coordinate lookup here depends on the inherited getMode()
 * and getSpacing(), so results change with that orientation byte even for the same graph and
 * candidates.
 */
public class PortCandidateSequencer extends AbstractSequencer {

    /**
     * In routeNode this is the double value on each edge node's direct arc to the sink. After the
     * flow, an arc whose value is below LARGE_COST counts as a candidate arc, so LARGE_COST must
     * stay above CAPPED_COST, which bounds every candidate arc.
     */
    private static final double LARGE_COST = 100000.0;
    /**
     * Upper bound, applied through Math.min, on every double value routeNode gives a candidate
     * arc, whether it comes from a candidate's getCost() or from computePenalty.
     */
    private static final double CAPPED_COST = 1000.0;
    private static final double BEND_COST = 5.0;
    private static final double EPSILON = 0.01;

    /**
     * These four and the four group variants below are created once and compared by reference in
     * isPortConstraint. Only the instances that toConstraintFlagged hands out are later recognised
     * as explicit port constraints.
     */
    private static final app.layout.ArrowEnd LEFT_PORT = app.layout.ArrowEnd.create((byte) 2, false);
    private static final app.layout.ArrowEnd TOP_PORT = app.layout.ArrowEnd.create((byte) 1, false);
    private static final app.layout.ArrowEnd RIGHT_PORT = app.layout.ArrowEnd.create((byte) 8, false);
    private static final app.layout.ArrowEnd BOTTOM_PORT = app.layout.ArrowEnd.create((byte) 4, false);

    /**
     * The flagged variants that toConstraintFlagged returns when its group argument is true, which
     * routeNode passes as portFlag for fixed candidates without a second compatible option.
     */
    private static final app.layout.ArrowEnd LEFT_GROUP = app.layout.ArrowEnd.create((byte) 2, true);
    private static final app.layout.ArrowEnd TOP_GROUP = app.layout.ArrowEnd.create((byte) 1, true);
    private static final app.layout.ArrowEnd RIGHT_GROUP = app.layout.ArrowEnd.create((byte) 8, true);
    private static final app.layout.ArrowEnd BOTTOM_GROUP = app.layout.ArrowEnd.create((byte) 4, true);

    private static final boolean DEBUG = false;

    // penalty per crossing between two assigned edges
    private double unitCost = 10.0;
    /**
     * Multiplies the fixed 6 term that computePenalty adds for a blocked port. At the default 1.0
     * a blocked end costs 6 more than the layer-dependent 3 or 5.
     */
    private double bendFactor = 1.0;
    // penalty per connection above the capacity of a candidate
    private double overloadCost = 100.0;
    /**
     * Upper bound on cooling rounds in annealAssignment when canImprove allows a full run.
     * maxIterations times the number of candidate nodes gives the random steps per round.
     */
    private int searchDepth = 20;
    private int maxIterations = 5;
    /**
     * Milliseconds allowed after startTime, not an absolute time. Long.MAX_VALUE turns the check
     * in canImprove off.
     */
    private long deadline = Long.MAX_VALUE;
    /**
     * Set at the start of revertLayout; canImprove measures elapsed time from here.
     */
    private long startTime;
    /**
     * Stays true while the budget lasts. canImprove sets it to false once the budget is exceeded,
     * and only revertLayout sets it back to true.
     */
    private boolean timeLimited;

    // per node, the candidates chosen by the flow in the first pass (null if that failed)
    private y.graph.NodeMap chosenCandidates;

    // when set, the annealing starts from a fixed random seed
    private boolean fixedSeed = true;

    long getDeadline() {
        return deadline;
    }

    /**
     * Takes a duration in milliseconds measured from startTime; see canImprove for how it is
     * compared.
     */
    void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public boolean isFixedSeed() {
        return fixedSeed;
    }

    /**
     * When true, annealAssignment seeds its generator with a fixed value on every call, so the
     * same node and candidates give the same assignment on each run.
     */
    public void setFixedSeed(boolean fixedSeed1) {
        this.fixedSeed = fixedSeed1;
    }

    public double getBendFactor() {
        return bendFactor;
    }

    /**
     * Not validated. A negative factor lowers, rather than raises, the penalty of a blocked port
     * in computePenalty.
     */
    public void setBendFactor(double bendFactor) {
        this.bendFactor = bendFactor;
    }

    public double getUnitCost() {
        return unitCost;
    }

    /**
     * computeCost adds this once per counted crossing, so with the default 10 an assignment with
     * three crossings costs 30 more.
     */
    public void setUnitCost(double unitCost) {
        this.unitCost = unitCost;
    }

    public double getOverloadCost() {
        return overloadCost;
    }

    /**
     * computeCost multiplies this by how far a candidate's edge count exceeds its connection
     * limit.
     */
    public void setOverloadCost(double overloadCost1) {
        this.overloadCost = overloadCost1;
    }

    int getSearchDepth() {
        return searchDepth;
    }

    /**
     * Zero or less skips the annealing rounds entirely, leaving the cheapest-first start
     * assignment.
     */
    void setSearchDepth(int searchDepth1) {
        this.searchDepth = searchDepth1;
    }

    int getMaxIterations() {
        return maxIterations;
    }

    /**
     * Scales the steps per annealing round. Zero or less makes each round do no steps.
     */
    void setMaxIterations(int maxIterations1) {
        this.maxIterations = maxIterations1;
    }

    /**
     * Reports whether the edge's context is directed; routeNode computes this for each incident
     * edge and passes it on to computePenalty.
     */
    private static boolean isEdgeEnabled(y.graph.Edge edge, ElementResolver context) {
        return context.getEdgeContext(edge).isDirected();
    }

    /**
     * True when both ends lie in the same layer according to the resolver. routeNode uses it both
     * as a penalty input and in deciding whether to write a constraint after the flow.
     */
    private static boolean hasSameCrossingCost(y.graph.Edge edge, ElementResolver context) {
        return context.getInfo(edge.source()).getLayer() == context.getInfo(edge.target()).getLayer();
    }

    /**
     * for getMode() of 0 or 2 this checks 1 and 2, and for 1 or 3 it checks 8 and 4; any other getMode() gives
     * false.
     */
    private boolean hasPreferredPorts(PortConstraint2 port) {
        final byte side = getMode();
        return (side == 2 || side == 0) && (port.isInDirection(1) || port.isInDirection(2))
                || (side == 1 || side == 3) && (port.isInDirection(8) || port.isInDirection(4));
    }

    /**
     * Note the inverted flag: a source end is tested against getPortSpacing(false), a target end
     * against getPortSpacing(true). For example, in mode 0 a source end is blocked unless the port
     * admits direction 222.
     */
    private boolean isPortBlocked(boolean sourceNode, PortConstraint2 port) {
        return !port.isInDirection(getPortSpacing(!sourceNode));
    }

    /**
     * Turns the mode byte into one side bit, using a second table when reverse is set. Mode 1
     * gives 8, or 4 reversed. Any mode other than 1, 2 or 3, including 0, gives 1, or 2 reversed.
     */
    private static int mapSide(byte side, boolean reverse) {
        if (!reverse) {
            switch (side) {
                case 1:
                    return 8;
                case 2:
                    return 2;
                case 3:
                    return 4;
                default:
                    return 1;
            }
        }
        switch (side) {
            case 1:
                return 4;
            case 2:
                return 1;
            case 3:
                return 8;
            default:
                return 2;
        }
    }

    /**
     * The sourceNode flag is passed as mapSide's reverse argument, so source ends are tested
     * against the reversed table.
     */
    private boolean isSideFree(boolean sourceNode, PortConstraint2 port) {
        return port.isInDirection(mapSide(getMode(), sourceNode));
    }

    /**
     * every candidate reached through portMap must share getSides(); no candidates, or a single one,
     * gives true.
     */
    private static boolean allSameType(y.graph.Node node, y.graph.DataMap portConstraints) {
        PortConstraint2 c, lastC = null;
        for (y.graph.EdgeCursor cursor = node.outEdges(); cursor.ok(); cursor.next()) {
            // The map is keyed by the out-edge's target, so in routeNode this reads the candidate
            // behind each arc leaving an edge node. The sink has no entry and is skipped.
            c = (PortConstraint2) portConstraints.get(cursor.edge().target());
            if (c != null) {
                // Side masks are compared by value, and the first non-null entry sets the
                // reference. A single differing mask among the rest makes the result false.
                if (lastC != null && lastC.getSides() != c.getSides()) {
                    return false;
                }
                lastC = c;
            }
        }
        return true;
    }

    /**
     * Collects, among the candidates this node's out-arcs lead to, those whose side mask shares a
     * bit with side. It returns true as soon as two distinct ones, by equals through the HashSet,
     * have been collected. One match or none gives false.
     */
    private boolean hasCompatibleMember(y.graph.Node node, y.graph.DataMap assignment, int side) {
        final Set set = new HashSet(8);
        PortConstraint2 c;
        for (y.graph.EdgeCursor cursor = node.outEdges(); cursor.ok(); cursor.next()) {
            c = (PortConstraint2) assignment.get(cursor.edge().target());
            if (c != null) {
                if ((side & c.getSides()) != 0) {
                    set.add(c);
                }
                if (set.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for a single side bit. Combined masks, and 255, count as not orthogonal.
     */
    private static boolean isOrthogonalPort(PortConstraint2 port) {
        int kind = port.getSides();
        return kind == 4 || kind == 8 || kind == 1 || kind == 2;
    }

    /**
     * The score is built from a 0.5 base for fixed candidates. When preferredPort is set, it adds
     * 2 if the side for !target is free, 4 if the side for target is free, and nothing otherwise.
     * Without it, a blocked port adds 3 or 5 plus 6 * bendFactor, a free side adds nothing, and
     * any other case adds 1. For example, a fixed blocked port with sameCost false and bendFactor
     * 1 scores 0.5 + 5 + 6 = 11.5.
     */
    private double computePenalty(PortConstraint2 port,
            boolean outward,
            boolean sameCost,
            boolean preferredPort,
            boolean target) {

        final double penalty = port.isFixed() ? 0.5d : 0.0d;
        if (preferredPort) {
            if (isSideFree(!target, port)) {
                return penalty + 2;
            }
            if (isSideFree(target, port)) {
                return penalty + 4;
            }

            return penalty;
        }
        // The blocked test must come before the free-side test, because a port can pass isSideFree
        // and still be blocked for the spacing direction.
        if (isPortBlocked(outward, port)) {
            return penalty + ((sameCost) ? 3 : 5) + 6 * getBendFactor();
        }
        if (isSideFree(outward, port)) {
            return penalty;
        }

        return penalty + 1;
    }

    private boolean matchesConstraint(PortConstraint2 pc, app.layout.ArrowEnd attached, app.geometry.Point2 position) {
        final byte side = getMode();
        if (!attached.isAtAnySide() && pc.getSides() != attached.getSide()) {
            return false;
        }
        if (attached.isStrong()) {
            final int spacing = getSpacing();
            return pc.getX(side, spacing) - position.getX() < EPSILON
                    && pc.getY(side, spacing) - position.getY() < EPSILON;
        } else {
            return true;
        }
    }

    /**
     * Unwraps each Candidate and keeps those matchesPort accepts. The result is a new list of
     * PortConstraint2, possibly empty, and never null.
     */
    private Collection filterByConstraint(PortCandidateSet team, app.layout.ArrowEnd attached, app.geometry.Point2 position) {
        final ArrayList candidates = new ArrayList();
        PortConstraint2 pc;
        for (Iterator it = team.iterator(); it.hasNext();) {
            pc = ((PortCandidateSet.Candidate) it.next()).getCandidate();
            if (matchesPort(pc, attached, position)) {
                candidates.add(pc);
            }
        }
        return candidates;
    }

    /**
     * Reads the end's current offset from the layout graph, for the strong-constraint coordinate
     * check.
     */
    private static app.geometry.Point2 getPortPoint(y.graph.Edge edge, boolean sourceNode, app.layout.LayoutGraph graph) {
        return (sourceNode) ? graph.getSourcePortOffset(edge) : graph.getTargetPortOffset(edge);
    }

    /**
     * Two tests must both pass. First, a strong constraint needs a fixed candidate whose
     * coordinates equal the attached position exactly, with no tolerance, while a weak constraint
     * skips this test. Second, unless the constraint allows any side, the candidate's mask must
     * equal the constraint's side. For example, attached side 4 rejects a candidate with mask 4|8.
     */
    private boolean matchesPort(PortConstraint2 pc, app.layout.ArrowEnd attached, app.geometry.Point2 position) {
        final byte side = getMode();
        final int spacing = getSpacing();
        int constraintSide = pc.getSides();
        // The zero fallback for non-fixed candidates is never compared, because the strong clause
        // already fails on pc.isFixed().
        double px = pc.isFixed() ? pc.getX(side, spacing) : 0;
        double py = pc.isFixed() ? pc.getY(side, spacing) : 0;

        return
                (!attached.isStrong() || (pc.isFixed()
                && px == position.x
                && py == position.y))
                        && (attached.isAtAnySide() || (constraintSide == attached.getSide()));
    }

    /**
     * Same filter as filterByConstraint, but over a plain collection of PortConstraint2, returning
     * a new list.
     */
    private Collection filterCollection(Collection collection, app.layout.ArrowEnd attached, app.geometry.Point2 position) {
        final ArrayList filtered = new ArrayList();
        for (Iterator it = collection.iterator(); it.hasNext();) {
            PortConstraint2 pc = (PortConstraint2) it.next();
            if (matchesPort(pc, attached, position)) {
                filtered.add(pc);
            }
        }
        return filtered;
    }

    private Collection getCandidates(y.graph.Edge edge, boolean sourceNode, ElementResolver resolver, app.layout.LayoutGraph graph) {

        final LayoutContext ctx = resolver.getEdgeContext(edge);
        final app.layout.ArrowEnd attached = sourceNode ? ctx.getSourceConstraint() : ctx.getTargetConstraint();
        final app.geometry.Point2 position = getPortPoint(edge, sourceNode, graph);
        final Collection targets = sourceNode ? ctx.getSourceCandidates() : ctx.getTargetCandidates();
        // Looked up for the node at this end, but only consulted when the edge carries an attached
        // constraint and lists no candidates of its own.
        final PortCandidateSet team = getNodeEdges(sourceNode ? edge.source() : edge.target(), graph);
        // with no attached constraint, the raw list is returned as it is and may be null.
        // Otherwise that list is filtered; failing that, the node's PortCandidateSet entries are filtered; and
        // the result is null when neither exists.
        return (attached == null) ? targets : (targets != null) ? filterCollection(targets, attached, position) : (team != null) ? filterByConstraint(team, attached, position) : null;
    }

    /**
     * Null when the graph has no map under DP_KEY or the node has no entry.
     */
    private static PortCandidateSet getNodeEdges(y.graph.Node node, app.layout.LayoutGraph graph) {
        y.graph.DataMap map = graph.getDataMap(PortCandidateSet.DP_KEY);
        return map == null ? null : (PortCandidateSet) map.get(node);
    }

    /*
     * Builds a flow network (source -> one node per edge -> candidate nodes -> sink)
     * and assigns each edge the candidate its flow was routed to.
     */
    private void routeNode(y.graph.Node node, app.layout.LayoutGraph graph, ElementResolver resolver, GraphOperations operations) {

        // A fresh network per node. Only what it writes into chosenCandidates, the layout graph
        // and operations outlives this call.
        final y.graph.Graph g = new y.graph.Graph();
        final y.graph.Node source = g.createNode();
        final y.graph.Node sink = g.createNode();
        // costs receives int values and caps double values for each arc; both go to MinCostFlow2,
        // which fills flow with an int per arc.
        final y.graph.EdgeSet costs = y.util.Maps.createEdgeMap();
        final y.graph.EdgeSet caps = y.util.Maps.createEdgeMap();

        // Maps network nodes to the PortConstraint2 they stand for. Source, sink and edge nodes
        // get no entry, and allSameType and hasCompatibleMember depend on that to skip them.
        final y.graph.NodeMap portMap = y.util.Maps.createNodeMap();
        // Network nodes for the node's shared PortCandidateSet. Each is created once here and can
        // be linked from every edge node below.
        final y.graph.NodeList nodePorts = new y.graph.NodeList();

        final PortCandidateSet nodeCandidates = getNodeEdges(node, graph);

        if (nodeCandidates != null) {
            PortCandidateSet.Candidate pc2;
            for (Iterator it1 = nodeCandidates.iterator(); it1.hasNext();) {
                pc2 = (PortCandidateSet.Candidate) it1.next();

                y.graph.Node nm = g.createNode();

                portMap.set(nm, pc2.getCandidate());
                nodePorts.add(nm);
                y.graph.Edge b = g.createEdge(nm, sink);

                // The arc to the sink carries the candidate's getConnections() as its int value.
                costs.setInt(b, pc2.getConnections());
                // for example, a getCost() of 2 gives min(1000, 6 * 3) = 18.
                caps.setDouble(b, Math.min(CAPPED_COST, 6.0 * (1.0 + pc2.getCandidate().getCost())));
            }
        }
        // Maps each original edge to its edge node. Edges with neither shared nor own candidates
        // get no entry and are skipped when the flow is read.
        final y.graph.EdgeSet pc = y.util.Maps.createEdgeMap();

        y.graph.Edge edge;
        for (y.graph.EdgeCursor cursor = node.edges(); cursor.ok(); cursor.next()) {
            edge = cursor.edge();
            final boolean edgeEnabled = isEdgeEnabled(edge, resolver);
            // True when this node is the edge's source, so the end being routed is the source end.
            final boolean direction = edge.source().equals(node);
            final boolean crossingMode = hasSameCrossingCost(edge, resolver);
            final boolean edgeFixed = resolver.getEdgeContext(edge).isReversed();
            final Collection members = getCandidates(edge, direction, resolver, graph);
            final boolean memberSpec = !(members == null || members.isEmpty());

            // An edge joins the network when the node has shared candidates or the edge lists its
            // own.
            if (!nodePorts.isEmpty() || memberSpec) {
                final y.graph.Node edgeNode = g.createNode();

                pc.set(edge, edgeNode);
                final y.graph.Edge e1 = g.createEdge(source, edgeNode);

                // The arc from the source carries int value 1 and double value 0.
                costs.setInt(e1, 1);
                caps.setDouble(e1, 0d);

                // Fallback arc straight to the sink. Any flow on it later marks the whole node
                // unroutable.
                final y.graph.Edge e = g.createEdge(edgeNode, sink);
                costs.setInt(e, 1);
                caps.setDouble(e, LARGE_COST);

                // cache is rebuilt for every edge, so a candidate listed by several edges gets one
                // graph node per edge, keyed by identity through CandidateKey.
                final Map cache = new HashMap();
                if (memberSpec) {
                    PortConstraint2 pc3;
                    y.graph.Node gm;
                    for (Iterator it = members.iterator(); it.hasNext();) {
                        pc3 = (PortConstraint2) it.next();

                        // Within one edge, a candidate listed twice reuses one node but gets a
                        // second arc from the edge node.
                        gm = (y.graph.Node) cache.get(CandidateKey.of(pc3));
                        if (gm == null) {
                            gm = g.createNode();
                            cache.put(CandidateKey.of(pc3), gm);
                            portMap.set(gm, pc3);
                            final y.graph.Edge e2 = g.createEdge(gm, sink);

                            // Private candidates get Integer.MAX_VALUE as the int value of their
                            // arc to the sink, unlike the getConnections() of shared ones.
                            costs.setInt(e2, Integer.MAX_VALUE);
                            caps.setDouble(e2, Math.min(CAPPED_COST, 6.0 * (1.0 + pc3.getCost())));
                        }
                        // The penalty is capped by CAPPED_COST and stays below LARGE_COST, so
                        // after the flow this arc is told apart from the fallback arc.
                        final y.graph.Edge e2 = g.createEdge(edgeNode, gm);
                        costs.setInt(e2, 1);
                        caps.setDouble(e2, Math.min(CAPPED_COST, computePenalty(pc3, direction, edgeEnabled, crossingMode, edgeFixed)));
                    }
                }

                // With no own list, the edge node links to every shared candidate. With an own
                // list, it links only to shared candidates the list holds by identity, and the
                // private node is removed. For example, own list A, B and shared A, C give arcs to
                // shared A and private B, and none to C.
                if (!nodePorts.isEmpty()) {
                    for (y.graph.NodeCursor ec = nodePorts.nodes(); ec.ok(); ec.next()) {
                        y.graph.Node np = ec.node();
                        PortConstraint2 pc3 = (PortConstraint2) portMap.get(np);
                        y.graph.Node gm = (y.graph.Node) cache.get(CandidateKey.of(pc3));
                        if (!memberSpec || gm != null) {
                            final y.graph.Edge e2 = g.createEdge(edgeNode, np);
                            costs.setInt(e2, 1);
                            caps.setDouble(e2, Math.min(CAPPED_COST, computePenalty(pc3, direction, edgeEnabled, crossingMode, edgeFixed)));
                            if (gm != null) {
                                // Removing gm also drops the arc created for it above. The
                                // contains check keeps a second nodePorts entry wrapping the same
                                // candidate from removing gm again.
                                if (g.contains(gm)) {
                                    g.removeNode(gm);
                                }
                            }
                        }
                    }
                }
            }
        }

        final y.graph.EdgeSet flow = y.util.Maps.createEdgeMap();
        MinCostFlow2.minCostFlowBetween(g, source, sink, caps, costs, flow, null);

        // Orientation and spacing for turning fixed candidates into offsets.
        final byte side = getMode();
        final int portSpacing = getSpacing();

        boolean routable = true;
        // Chosen candidates in node.edges() order. sequenceEdge later uses them only if their
        // count equals node.degree().
        final Collection targets = new ArrayList();
        y.graph.Node dummy;
        for (y.graph.EdgeCursor cursor = node.edges(); cursor.ok(); cursor.next()) {
            edge = cursor.edge();
            dummy = (y.graph.Node) pc.get(edge);
            if (dummy == null) {
                continue;
            }
            // True when the node is the edge's source. It selects the source offset and is passed
            // to isPortBlocked and toConstraintFlagged.
            final boolean in = edge.source().equals(node);
            PortConstraint2 flowPort;
            // The first out-arc of the edge node with positive flow decides the edge; the breaks
            // stop at it.
            for (y.graph.EdgeCursor c2 = dummy.outEdges(); c2.ok(); c2.next()) {
                int value = flow.getInt(c2.edge());
                if (value > 0) {
                    // flow that went straight to the sink means no candidate could take this edge
                    if (caps.getDouble(c2.edge()) < LARGE_COST) {
                        flowPort = (PortConstraint2) portMap.get(c2.edge().target());
                        targets.add(flowPort);
                        // No constraint is written when the port is unblocked, is not an
                        // orthogonal candidate with all options of the same type, and is not a
                        // preferred port on a same-layer edge. The candidate is still recorded in
                        // targets.
                        if (!isPortBlocked(in, flowPort)
                                && (!isOrthogonalPort(flowPort) || !allSameType(dummy, portMap))
                                && (!hasSameCrossingCost(edge, resolver) || !hasPreferredPorts(flowPort))) {
                            break;
                        }

                        // A fixed candidate with no second option sharing its side is pinned: its
                        // coordinates become the offset and the group variant of the constant is
                        // used.
                        final boolean portFlag = flowPort.isFixed()
                                && !hasCompatibleMember(dummy, portMap, flowPort.getSides());

                        if (portFlag) {
                            final double xx = flowPort.getX(side, portSpacing);
                            final double yy = flowPort.getY(side, portSpacing);
                            if (in) {
                                graph.setSourceOffset(edge, new app.geometry.Point2(xx, yy));
                            } else {
                                graph.setTargetOffset(edge, new app.geometry.Point2(xx, yy));
                            }
                        }
                        // Written for both the pinned and the unpinned case; only the offset step
                        // above depends on portFlag.
                        operations.setPortConstraint(edge, in, toConstraintFlagged(flowPort, in, portFlag));

                        break;
                    }
                    // flow on the direct arc to the sink marks the whole node as unroutable, so
                    // its chosenCandidates entry becomes null and the second pass skips the
                    // distribution.
                    routable = false;
                    break;
                }
            }
        }

        // A node with any fallback flow gets a null entry, even if other edges were already given
        // constraints above.
        if (!routable) {
            chosenCandidates.set(node, null);
            return;
        }
        chosenCandidates.set(node, targets);
    }

    /**
     * chosenCandidates is rebuilt on every call, so the second pass sees only the latest routing
     * results.
     */
    public void applyLayout(app.layout.LayoutGraph graph, NodeLayer layers, ElementResolver resolver, GraphOperations operations) {

        // Rebuilt before routing, so entries from a previous layout never reach sequenceEdge.
        chosenCandidates = y.util.Maps.createNodeMap();
        for (y.graph.NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
            routeNode(cursor.node(), graph, resolver, operations);
        }
    }

    /**
     * matches by reference, so only these eight instances count; another app.layout.ArrowEnd with the same side
     * and flag does not.
     */
    private static boolean isPortConstraint(app.layout.ArrowEnd port) {
        // Null gives false, so ends without an attached constraint fall back to the spacing codes
        // in assignSlots and sort after constrained ones in FixedPortFirstComparator.
        return port != null && (
                port == TOP_GROUP
                || port == TOP_PORT
                || port == LEFT_GROUP
                || port == LEFT_PORT
                || port == RIGHT_GROUP
                || port == RIGHT_PORT
                || port == BOTTOM_GROUP
                || port == BOTTOM_PORT
        );
    }

    /**
     * Overridable source of the candidate map for assignSlots. getCandidates and routeNode read
     * DP_KEY directly through getNodeEdges instead.
     */
    protected y.graph.DataMap getCandidateMap(app.layout.LayoutGraph graph) {
        return graph.getDataMap(PortCandidateSet.DP_KEY);
    }

    /**
     * Null when there is no map or no entry. Otherwise it returns a new view from
     * createCandidateView on every call.
     */
    private static PortCandidateSet.CandidateSelector getEdgeInfo(y.graph.DataMap spec, y.graph.Node node) {
        if (spec == null) {
            return null;
        } else {
            final PortCandidateSet candidates = (PortCandidateSet) spec.get(node);
            return candidates == null ? null : candidates.createCandidateView();
        }
    }

    public void revertLayout(app.layout.LayoutGraph graph, NodeLayer layers, ElementResolver resolver, GraphOperations modifier) {
        // Starts the clock and reopens the budget before the superclass runs, so canImprove
        // measures time from this call.
        startTime = System.currentTimeMillis();
        timeLimited = true;
        super.revertLayout(graph, layers, resolver, modifier);
    }

    /**
     * Takes one of three routes: it distributes the first-pass candidates when no edge lists its
     * own, places single candidates directly when every end has exactly one, and otherwise calls
     * assignSlots.
     */
    protected void sequenceEdge(y.graph.Node node, Comparator inCost,
            Comparator outCost, app.layout.LayoutGraph graph, ElementResolver context, GraphOperations operations) {

        // Isolated nodes have nothing to place.
        if (node.degree() == 0) {
            return;
        }

        // edgeCount sums the sizes of the edges' own candidate lists, and assigned counts the
        // choices beyond one per list. For example, lists of sizes 1 and 3 and a null list give
        // edgeCount 4 and assigned 2.
        int edgeCount = 0;
        int assigned = 0;

        y.graph.Edge next;
        Collection pc;
        for (y.graph.EdgeCursor cursor1 = node.edges(); cursor1.ok(); cursor1.next()) {
            next = cursor1.edge();
            pc = getCandidates(next, next.source().equals(node), context, graph);
            if (pc != null) {
                int size = pc.size();
                edgeCount += size;
                if (size > 1) {
                    assigned += size - 1;
                }
            }
        }

        // outs holds the node's incoming edges sorted by inCost. ins holds its outgoing edges
        // sorted by outCost and then reversed. Later placement follows these orders.
        final y.graph.Edge[] outs = new y.graph.EdgeList(node.inEdges()).toEdgeArray();
        app.cursor.ArraySorter2.sort(outs, inCost);
        final y.graph.EdgeList el = new y.graph.EdgeList(node.outEdges());
        el.sort(outCost);
        el.reverse();
        final y.graph.Edge[] ins = el.toEdgeArray();

        // Only reached when no edge lists its own candidates and the first pass left a non-null
        // list for this node.
        if (edgeCount == 0 && chosenCandidates != null && chosenCandidates.get(node) != null) {
            // distribute the candidates chosen in the first pass over four side levels
            final Collection m = (Collection) chosenCandidates.get(node);
            // the distribution needs exactly node.degree() recorded candidates; otherwise the node
            // is left unchanged.
            if (m.size() != node.degree()) {
                return;
            }

            // Levels follow sideLevel with reference 1: mask 1 gives level 0, 4 gives 1, 2 gives 2
            // and 8 gives 3. Only orthogonal candidates are filed here; the rest wait in anyo.
            final ArrayList[] levels = new ArrayList[4];
            for (int level = 0; level < 4; level++) {
                levels[level] = new ArrayList();
            }

            final y.graph.Config anyo = new y.graph.Config();
            PortConstraint2 pc3;
            for (Iterator it = m.iterator(); it.hasNext();) {
                pc3 = (PortConstraint2) it.next();
                if (isOrthogonalPort(pc3)) {
                    levels[sideLevel(1, 2, 1, 4, 8, 2, pc3)].add(pc3);
                } else {
                    anyo.add(pc3);
                }
            }
            // The loop runs once for each incoming edge level 0 cannot cover. Each pass moves a
            // non-orthogonal candidate into level 0, or lowers the larger of level3Start and
            // level1Count, with ties lowering level1Count. For example, 3 incoming edges, level
            // sizes 1 at level 0, 1 at level 1 and 2 at level 3, and no extras: level3Start goes
            // from 2 to 1 and level1Count from 1 to 0.
            int level3Start = levels[3].size();
            int level1Count = levels[1].size();
            for (int i = outs.length - levels[0].size(); i > 0; i--) {
                if (!anyo.isEmpty()) {
                    levels[0].add(anyo.pop());
                } else if (level3Start > level1Count) {
                    level3Start--;
                } else {
                    level1Count--;
                }
            }
            // Non-orthogonal candidates not needed for incoming edges go to level 2.
            if (!anyo.isEmpty()) {
                levels[2].addAll(anyo);
            }

            // Collections.sort is stable, so candidates that compareInLevel ranks equal keep their
            // recorded order.
            for (int level = 0; level < levels.length; level++) {
                Collections.sort(levels[level], new CandidateComparator(level));
            }

            // Incoming edges take, in order, the tail of level 3 from level3Start, all of level 0,
            // and then the head of level 1 until they run out. In the example above that is one,
            // one and one.
            int outIndex = 0;
            for (int i = level3Start; i < levels[3].size(); i++) {
                placePort(graph, outs[outIndex++], (PortConstraint2) levels[3].get(i), false, operations);
            }
            for (Iterator it2 = levels[0].iterator(); it2.hasNext();) {
                placePort(graph, outs[outIndex++], (PortConstraint2) it2.next(), false, operations);
            }
            int portI = 0;
            while (outIndex < outs.length) {
                placePort(graph, outs[outIndex++], (PortConstraint2) levels[1].get(portI++), false, operations);
            }

            // Outgoing edges take the rest of level 1 and all of level 2. Only the level 3 loop
            // also stops when ins is exhausted.
            int inIndex = 0;
            for (int i = portI; i < levels[1].size(); i++) {
                placePort(graph, ins[inIndex++], (PortConstraint2) levels[1].get(i), true, operations);
            }
            for (Iterator it2 = levels[2].iterator(); it2.hasNext();) {
                placePort(graph, ins[inIndex++], (PortConstraint2) it2.next(), true, operations);
            }
            for (Iterator it2 = levels[3].iterator(); it2.hasNext() && inIndex < ins.length;) {
                placePort(graph, ins[inIndex++], (PortConstraint2) it2.next(), true, operations);
            }
            return;
        }

        // with no extra choices and edgeCount equal to node.degree(), each end takes the first
        // candidate in its list and the slot search is skipped.
        if (assigned <= 0 && edgeCount == node.degree()) {
            // Here every end has one candidate. Incoming edges use the list for their target end
            // and outgoing edges the list for their source end.
            if (edgeCount > 0) {
                y.graph.Edge e;
                Collection targets;
                for (int i = 0; i < outs.length; i++) {
                    e = outs[i];
                    targets = getCandidates(e, false, context, graph);
                    if (targets != null && targets.size() > 0) {
                        placePort(graph, e, (PortConstraint2) targets.iterator().next(), false, operations);
                    }
                }

                for (int i = 0; i < ins.length; i++) {
                    e = ins[i];
                    targets = getCandidates(e, true, context, graph);
                    if (targets != null && targets.size() > 0) {
                        placePort(graph, e, (PortConstraint2) targets.iterator().next(), true, operations);
                    }
                }
            }
            return;
        }

        // Any node with extra choices, or whose candidate count differs from its degree, gets the
        // full search.
        assignSlots(node, outs, ins, graph, context, operations);
    }

    /**
     * builds a graph with one node per distinct candidate and one per edge, each arc weighted by
     * the candidate's getCost(). manifest[i] holds edge i's chosen arc, starting at the cheapest, and
     * outs2 counts the edges on each candidate node.
     */
    private void assignSlots(y.graph.Node node, y.graph.Edge[] outs, y.graph.Edge[] ins, app.layout.LayoutGraph graph, ElementResolver context, GraphOperations operations) {

        final y.graph.Graph g = new y.graph.Graph();

        // Incoming edges first, then outgoing. Index i in manifest, original and inComingPairs
        // follows this order.
        final y.graph.Edge[] edges = new y.graph.Edge[outs.length + ins.length];
        System.arraycopy(outs, 0, edges, 0, outs.length);
        System.arraycopy(ins, 0, edges, outs.length, ins.length);

        // Direction codes used when an end has no explicit constraint. Edges ending at the node
        // use getPortSpacing(true). The same codes become the sides of the candidates created when
        // nothing fits.
        final int sourcePortSpacing = getPortSpacing(true);
        final int targetSpacing = getPortSpacing(false);

        // Holds each arc's candidate cost; the self loop gets 0.
        final y.graph.EdgeSet cost = g.createEdgeMap();
        final y.graph.Edge[] manifest = new y.graph.Edge[edges.length];
        // Maps a candidate node to either a PortCandidateSet.Candidate or a plain PortConstraint2;
        // both forms are unwrapped later.
        final y.graph.NodeMap nodeEdges = g.createNodeMap();

        // cachedNodes keeps one node per candidate identity. indexOfConstraints lists only the
        // Candidate-wrapped candidates, which serve as the shared fallback. assemblyNodes collects
        // every candidate node for sorting.
        final Map cachedNodes = new HashMap();
        final List indexOfConstraints = new ArrayList();
        final List assemblyNodes = new ArrayList();

        final y.graph.DataMap map = getCandidateMap(graph);
        if (map != null) {
            final PortCandidateSet constraints = (PortCandidateSet) map.get(node);
            if (constraints != null) {
                PortCandidateSet.Candidate fixedCandidate;
                y.graph.Node nm;
                // Step one: every shared candidate of the node gets a node, whether or not an edge
                // can use it.
                for (Iterator asz = constraints.iterator(); asz.hasNext();) {
                    fixedCandidate = (PortCandidateSet.Candidate) asz.next();
                    // keys compare candidates by reference, so two distinct PortConstraint2 objects always get
                    // separate nodes.
                    if (cachedNodes.get(CandidateKey.of(fixedCandidate.getCandidate())) == null) {
                        nm = g.createNode();
                        cachedNodes.put(CandidateKey.of(fixedCandidate.getCandidate()), nm);
                        nodeEdges.set(nm, fixedCandidate);
                        assemblyNodes.add(nm);
                        indexOfConstraints.add(fixedCandidate);
                    }
                }
            }
        }

        // Step two: with the edges holding explicit constraints first, the selector's takeBest
        // pick for each edge with its own list is added as a shared candidate if new.
        final PortCandidateSet.CandidateSelector selector = getEdgeInfo(map, node);
        if (selector != null) {
            final y.graph.EdgeList list = new y.graph.EdgeList(edges);
            list.sort(new FixedPortFirstComparator(node, context));
            for (y.graph.EdgeCursor cursor = list.edges(); cursor.ok(); cursor.next()) {
                y.graph.Edge next = cursor.edge();
                boolean isPair = next.target().equals(node);
                final LayoutContext info = context.getEdgeContext(next);
                final Collection ca = getCandidates(next, !isPair, context, graph);
                if (ca == null || ca.isEmpty()) {
                    continue;
                }
                // The direction is the explicit constraint side mapped through toLocalSide when
                // the end holds one of the eight constants, and otherwise the end's spacing code.
                int flag;
                if (isPair && isPortConstraint(info.getTargetConstraint())) {
                    flag = toLocalSide(info.getTargetConstraint().getSide());
                } else if (!isPair && isPortConstraint(info.getSourceConstraint())) {
                    flag = toLocalSide(info.getSourceConstraint().getSide());
                } else {
                    flag = isPair ? sourcePortSpacing : targetSpacing;
                }

                PortCandidateSet.Candidate c3 = selector.takeBest(next, !isPair, flag);
                final Object k = CandidateKey.of(c3.getCandidate());
                if (cachedNodes.get(k) == null) {
                    final y.graph.Node nm = g.createNode();
                    cachedNodes.put(k, nm);
                    nodeEdges.set(nm, c3);
                    assemblyNodes.add(nm);
                    indexOfConstraints.add(c3);
                }
            }
        }

        PortConstraint2 fixedCandidate;
        Collection s2;
        boolean found;
        boolean isPair;
        int constraint;
        y.graph.Node nm;
        // Step three: the edge's own candidates that admit the direction get nodes. If none do and
        // no shared candidate does either, a new candidate is created and its self loop is parked
        // in manifest[i].
        for (int i = 0; i < edges.length; i++) {
            y.graph.Edge next = edges[i];
            isPair = next.target().equals(node);
            final LayoutContext info = context.getEdgeContext(next);
            if (isPair && isPortConstraint(info.getTargetConstraint())) {
                constraint = toLocalSide(info.getTargetConstraint().getSide());
            } else if (!isPair && isPortConstraint(info.getSourceConstraint())) {
                constraint = toLocalSide(info.getSourceConstraint().getSide());
            } else {
                constraint = isPair ? sourcePortSpacing : targetSpacing;
            }

            found = false;
            s2 = getCandidates(next, !isPair, context, graph);
            if (s2 != null && s2.size() > 0) {
                for (Iterator i2 = s2.iterator(); i2.hasNext();) {
                    fixedCandidate = (PortConstraint2) i2.next();
                    if (!fixedCandidate.isInDirection(constraint)) {
                        continue;
                    }
                    found = true;
                    if (cachedNodes.get(CandidateKey.of(fixedCandidate)) == null) {
                        nm = g.createNode();
                        cachedNodes.put(CandidateKey.of(fixedCandidate), nm);
                        nodeEdges.set(nm, fixedCandidate);
                        assemblyNodes.add(nm);
                    }
                }
            }
            // Runs only while nothing matched, and stops at the first shared candidate that admits
            // the direction.
            for (int j = 0; j < indexOfConstraints.size() && !found; j++) {
                found = ((PortCandidateSet.Candidate) indexOfConstraints.get(j)).getCandidate().isInDirection(constraint);
            }
            if (!found) {
                // no usable candidate at all: create a side candidate held by a self loop
                nm = g.createNode();
                // Built with the edge's own spacing code, so the new candidate is one per edge and
                // never shared.
                fixedCandidate = PortConstraint2.of(isPair ? sourcePortSpacing : targetSpacing);
                cachedNodes.put(CandidateKey.of(fixedCandidate), nm);
                nodeEdges.set(nm, fixedCandidate);
                assemblyNodes.add(nm);

                // The self loop is a placeholder that step four re-targets to the edge node.
                y.graph.Edge loop = g.createEdge(nm, nm);
                cost.setDouble(loop, 0.0);
                manifest[i] = loop;
            }
        }

        // The sorted position of each candidate node becomes its cache value, which computeCost
        // compares to count crossings.
        Collections.sort(assemblyNodes, new CandidateNodeComparator(nodeEdges));

        final int outf = assemblyNodes.size();

        y.graph.Node[] portNodes = new y.graph.Node[outf];
        assemblyNodes.toArray(portNodes);
        y.graph.Node[] original = new y.graph.Node[edges.length];
        // Sized before any edge node exists, so it holds exactly one slot per candidate node,
        // indexed by node index.
        final int[] outs2 = new int[g.nodeCount()];

        // Sum of each edge's cheapest cost. annealAssignment stops as soon as the current cost is
        // not above it.
        double tlc = 0;
        final y.graph.Edge[][] inComingPairs = new y.graph.Edge[edges.length][];

        // Step four: every edge gets its own node with arcs from each candidate it may take, and
        // manifest[i] points at the cheapest one.
        for (int i = 0; i < edges.length; i++) {
            y.graph.Edge next = edges[i];
            isPair = next.target().equals(node);
            final LayoutContext info = context.getEdgeContext(next);

            if (isPair && isPortConstraint(info.getTargetConstraint())) {
                constraint = toLocalSide(info.getTargetConstraint().getSide());
            } else if (!isPair && isPortConstraint(info.getSourceConstraint())) {
                constraint = toLocalSide(info.getSourceConstraint().getSide());
            } else {
                constraint = isPair ? sourcePortSpacing : targetSpacing;
            }

            y.graph.Node nd = g.createNode();
            original[i] = nd;
            // The comparison below is strict, so among equal costs the first arc created wins.
            double max = Double.MAX_VALUE;

            found = false;
            s2 = getCandidates(next, !isPair, context, graph);
            if (s2 != null && s2.size() > 0) {
                for (Iterator i2 = s2.iterator(); i2.hasNext();) {
                    fixedCandidate = (PortConstraint2) i2.next();
                    if (fixedCandidate.isInDirection(constraint)) {
                        found = true;
                        nm = (y.graph.Node) cachedNodes.get(CandidateKey.of(fixedCandidate));

                        final y.graph.Edge ee = g.createEdge(nm, nd);
                        double pc2 = fixedCandidate.getCost();
                        cost.setDouble(ee, pc2);
                        // For costs 3, 1, 1 in list order, manifest ends on the first cost-1 arc.
                        // The cost-3 candidate's count in outs2 is raised and then lowered again.
                        if (pc2 < max) {
                            if (manifest[i] != null) {
                                outs2[manifest[i].source().index()]--;
                            }
                            manifest[i] = ee;
                            max = pc2;
                            outs2[nm.index()]++;
                        }
                    }
                }
            }

            if (!found) {
                // Shared fallback: used only when none of the edge's own candidates admits the
                // direction.
                for (int j = 0; j < indexOfConstraints.size(); j++) {
                    fixedCandidate = ((PortCandidateSet.Candidate) indexOfConstraints.get(j)).getCandidate();
                    if (fixedCandidate.isInDirection(constraint)) {
                        found = true;
                        nm = (y.graph.Node) cachedNodes.get(CandidateKey.of(fixedCandidate));
                        final y.graph.Edge ee = g.createEdge(nm, nd);
                        double pc2 = fixedCandidate.getCost();
                        cost.setDouble(ee, pc2);
                        if (pc2 < max) {
                            if (manifest[i] != null) {
                                outs2[manifest[i].source().index()]--;
                            }
                            manifest[i] = ee;
                            max = pc2;
                            outs2[nm.index()]++;
                        }
                    }
                }
                if (!found) {
                    // move the self loop so that it connects the side candidate with this edge
                    nm = manifest[i].source();
                    y.graph.Edge ee = manifest[i];
                    g.changeEdge(ee, nm, nd);
                    cost.setDouble(ee, 0.0);
                    max = 0d;
                    outs2[nm.index()] = 1;
                }
            }

            // Every arc into the edge node, that is, every candidate the edge may take.
            // annealAssignment draws from these when it moves the edge.
            inComingPairs[i] = new y.graph.Edge[nd.inDegree()];
            y.graph.Edge co = nd.firstInEdge();
            for (int j = 0; j < inComingPairs[i].length; j++) {
                inComingPairs[i][j] = co;
                co = co.nextInEdge();
            }
            tlc += max;
        }

        // indexers maps a candidate node to its PortConstraint2, centroids to its limit, and cache to its
        // sorted position.
        final y.graph.NodeMap indexers = y.util.Maps.createNodeMap(new Object[g.nodeCount()]);
        final y.graph.NodeMap centroids = y.util.Maps.createIntNodeMap(new int[g.nodeCount()]);
        final y.graph.NodeMap cache = y.util.Maps.createIntNodeMap(new int[g.nodeCount()]);

        Object o;
        for (int j = 0; j < portNodes.length; j++) {
            nm = portNodes[j];
            o = nodeEdges.get(nm);
            // A Candidate contributes its getConnections() as its limit. A plain candidate gets
            // Integer.MAX_VALUE, so it never counts as overloaded.
            if (o instanceof PortCandidateSet.Candidate) {
                PortCandidateSet.Candidate candidate = (PortCandidateSet.Candidate) o;
                indexers.set(nm, candidate.getCandidate());
                centroids.setInt(nm, candidate.getConnections());
            } else {
                indexers.set(nm, o);
                centroids.setInt(nm, Integer.MAX_VALUE);
            }
            cache.setInt(portNodes[j], j);
        }
        // A per-arc copy of the costs, which is the map computeCost reads.
        final y.graph.EdgeSet capacities = y.util.Maps.createDoubleEdgeMap(new double[g.edgeCount()]);
        for (y.graph.EdgeCursor cursor1 = g.edges(); cursor1.ok(); cursor1.next()) {
            y.graph.Edge next = cursor1.edge();
            capacities.setDouble(next, cost.getDouble(next));
        }

        // With budget left, a full annealing run follows, then pairwise swaps if time still
        // remains. Without budget, a single round of one step per candidate node is run instead.
        if (canImprove(g)) {
            annealAssignment(node, g, original, portNodes, edges, manifest, capacities, outs2, centroids, indexers, cache, tlc, inComingPairs, searchDepth, maxIterations);
            if (canImprove(g)) {
                improveAssignment(node, g, original, portNodes, edges, manifest, capacities, outs2, centroids, indexers, cache);
            }
        } else {
            annealAssignment(node, g, original, portNodes, edges, manifest, capacities, outs2, centroids, indexers, cache, tlc, inComingPairs, 1, 1);
        }

        // Whatever manifest holds at this point is written out through placePort.
        applyAssignment(node, edges, manifest, nodeEdges, graph, operations);
    }

    /**
     * Besides answering, this can set the shared timeLimited flag to false, which makes every
     * later call in the same layout return false for large graphs.
     */
    private boolean canImprove(y.graph.Graph g) {
        // when g.edgeCount() is below 10 or no deadline is set, this returns true without reading
        // the clock. Otherwise deadline is compared with the milliseconds since startTime. Once
        // that budget is exceeded, timeLimited stays false until revertLayout resets it.
        if (g.edgeCount() < 10 || deadline == Long.MAX_VALUE) {
            return true;
        }
        if (!timeLimited) {
            return false;
        } else {
            final long now = System.currentTimeMillis();
            timeLimited = deadline > (now - startTime);
            return timeLimited;
        }
    }

    // tries pairwise swaps of the assignments and keeps those that lower the cost
    private void improveAssignment(y.graph.Node node, y.graph.Graph g, y.graph.Node[] original, y.graph.Node[] portNodes, y.graph.Edge[] edges,
            y.graph.Edge[] manifest, y.graph.DataMap capacities, int[] outs2, y.graph.DataMap centroids, y.graph.DataMap indexers, y.graph.DataMap cache) {

        // Tries each pair i ≤ j once. When each edge's current candidate has an arc to the other
        // edge's node, the two manifest entries are exchanged and kept only if the total cost
        // drops strictly; otherwise they are restored. outs2 is left unchanged.
        double oc, c2;
        oc = computeCost(node, original, portNodes, edges, manifest, capacities, outs2, centroids, indexers, cache);
        y.graph.Node n0, n1, n2, n3;
        for (int i = 0; i < original.length; i++) {
            n0 = original[i];
            n1 = manifest[i].opposite(n0);
            for (int j = i; j < original.length; j++) {
                n2 = original[j];
                n3 = manifest[j].opposite(n2);
                // Pairs already on the same candidate are skipped, which also excludes j == i.
                if (n1 != n3 && g.containsEdge(n1, n2) && g.containsEdge(n3, n0)) {
                    y.graph.Edge swapped = manifest[i];
                    manifest[i] = manifest[j];
                    manifest[j] = swapped;
                    c2 = computeCost(node, original, portNodes, edges, manifest, capacities, outs2, centroids, indexers, cache);
                    if (c2 < oc) {
                        oc = c2;
                        // After an accepted exchange, later pairs for i are checked against the
                        // candidate it now holds.
                        n1 = n3;
                    } else {
                        manifest[j] = manifest[i];
                        manifest[i] = swapped;
                    }
                }
            }
        }
    }

    /**
     * with getMode() == 0 sides pass unchanged, and for any other getMode() the four sides are permuted. For
     * example, getMode() == 1 turns 1 into 8 and 8 into 2. Values outside 1, 2, 4 and 8 become 255.
     */
    private int toLocalSide(int side) {
        // Mode 2 swaps 1 and 2 and keeps 4 and 8. Any mode other than 0, 1 and 2 maps 1 to 4, 2 to
        // 8, 8 to 1 and 4 to 2.
        final byte m = getMode();
        if (m == 0) {
            return side;
        }
        if (m == 2) {
            if (side == 1) {
                return 2;
            }
            if (side == 2) {
                return 1;
            }
            if (side == 8) {
                return 8;
            }
            if (side == 4) {
                return 4;
            }
            return 255;
        }
        if (m == 1) {
            if (side == 1) {
                return 8;
            }
            if (side == 2) {
                return 4;
            }
            if (side == 8) {
                return 2;
            }
            if (side == 4) {
                return 1;
            }
            return 255;
        }
        if (side == 1) {
            return 4;
        }
        if (side == 2) {
            return 8;
        }
        if (side == 8) {
            return 1;
        }
        if (side == 4) {
            return 2;
        }
        return 255;
    }

    /**
     * Returns fixed direction codes per mode, with one table for true and one for false; modes
     * other than 1, 2 and 3 use the default. The codes go to isInDirection and PortConstraint2.of
     * and are matched against getSides() in isOfKind.
     */
    private int getPortSpacing(boolean in) {
        if (in) {
            switch (getMode()) {
                case 1:
                    return 235;
                case 2:
                    return 238;
                case 3:
                    return 231;
                default:
                    return 237;
            }
        } else {
            switch (getMode()) {
                case 1:
                    return 215;
                case 2:
                    return 221;
                case 3:
                    return 219;
                default:
                    return 222;
            }
        }
    }

    // simulated annealing over the edges that have more than one candidate edge
    private void annealAssignment(y.graph.Node node,
            y.graph.Graph g,
            y.graph.Node[] original,
            y.graph.Node[] portNodes,
            y.graph.Edge[] edges,
            y.graph.Edge[] manifest,
            y.graph.DataMap capacities,
            int[] flows,
            y.graph.DataMap centroids,
            y.graph.DataMap indexers,
            y.graph.DataMap cache,
            double fc,
            y.graph.Edge[][] ins,
            int depth,
            int limit) {

        // The starting cost and a copy of the starting state are the best so far; the best copy is
        // restored at the end if the run ends worse.
        double c = computeCost(node, original, portNodes, edges, manifest, capacities, flows, centroids, indexers, cache);
        double best = c;
        int[] bundle = new int[flows.length];
        System.arraycopy(flows, 0, bundle, 0, flows.length);
        y.graph.Edge[] bestManifest = new y.graph.Edge[manifest.length];
        System.arraycopy(manifest, 0, bestManifest, 0, manifest.length);
        int[] c2 = new int[flows.length];
        y.graph.Edge[] m2 = new y.graph.Edge[manifest.length];
        // Indices of the edges with more than one possible candidate, trimmed into uv. Only these
        // are moved.
        int[] multiple = new int[ins.length];
        int m = 0;
        for (int j = 0; j < ins.length; j++) {
            if (ins[j].length > 1) {
                multiple[m++] = j;
            }
        }

        int[] uv = new int[m];
        for (int k = 0; k < uv.length; k++) {
            uv[k] = multiple[k];
        }
        final app.cursor.SeededRandom r = fixedSeed ? new app.cursor.SeededRandom(4242L) : new app.cursor.SeededRandom();
        // Starts at the number of candidate nodes, which is the network's node count minus the
        // edge nodes, and is multiplied by 0.85 after each round. For 5 candidate nodes it goes 5,
        // 4.25, 3.6125.
        double temp = (g.nodeCount() - original.length);
        final int t = limit * (g.nodeCount() - original.length);
        final double alpha = 0.85;

        for (int j = 0; j < depth; j++) {
            // Once the cost reaches the sum of each edge's cheapest cost, no further search can do
            // better, so the run stops.
            if (!(c > fc)) {
                break;
            }
            boolean swappable = true;
            for (int i = t; i > 0 && c > fc; i--) {
                double oi = c;
                // The snapshot is refreshed only after a successful move. After a failed draw
                // nothing changed, so the old snapshot still matches the current state.
                if (swappable) {
                    System.arraycopy(flows, 0, c2, 0, flows.length);
                    System.arraycopy(manifest, 0, m2, 0, manifest.length);
                }
                swappable = swapRandomSlot(uv, manifest, ins, flows, r);
                if (swappable) {
                    c = computeCost(node, original, portNodes, edges, manifest, capacities, flows, centroids, indexers, cache);
                    final double delta = c - oi;
                    if (delta > 0) {
                        // A worse move is undone with probability 1 - exp(-delta / temp), so it is
                        // kept with probability exp(-delta / temp). For example, delta 10 at temp
                        // 5 keeps it about 13.5% of the time. Equal or better moves are always
                        // kept.
                        final double ot = 1 - Math.exp(-delta / temp);
                        if (r.nextDouble() < ot) {
                            System.arraycopy(c2, 0, flows, 0, flows.length);
                            System.arraycopy(m2, 0, manifest, 0, manifest.length);
                            c = oi;
                        }
                    }
                    if (c < best) {
                        best = c;
                        System.arraycopy(flows, 0, bundle, 0, flows.length);
                        System.arraycopy(manifest, 0, bestManifest, 0, manifest.length);
                    }
                }
            }
            temp *= alpha;
            // Time is checked once per round, so a round that has started always completes.
            if (!canImprove(g)) {
                break;
            }
        }

        if (c > best) {
            System.arraycopy(bundle, 0, flows, 0, flows.length);
            System.arraycopy(bestManifest, 0, manifest, 0, bestManifest.length);
        }
    }

    /**
     * Moves one randomly chosen multi-option edge to a randomly chosen arc into its node and
     * updates the candidate counts. It returns false when there are no such edges or the draw hits
     * the current arc, and the caller then skips the cost update.
     */
    private static boolean swapRandomSlot(int[] uv, y.graph.Edge[] manifest, y.graph.Edge[][] ins, int[] flows, app.cursor.SeededRandom r) {
        if (uv.length == 0) {
            return false;
        }
        int ii = uv[r.nextInt(uv.length)];
        int ff = r.nextInt(ins[ii].length);
        y.graph.Edge f = ins[ii][ff];
        y.graph.Edge m = manifest[ii];
        if (m != f) {
            flows[m.source().index()]--;
            manifest[ii] = f;
            flows[f.source().index()]++;
            return true;
        } else {
            return false;
        }
    }

    // sum of the chosen candidate costs, the crossings between the assignments and the overload of each candidate
    private double computeCost(y.graph.Node node, y.graph.Node[] original, y.graph.Node[] portNodes,
            y.graph.Edge[] edges, y.graph.Edge[] manifest, y.graph.DataMap capacities, int[] flows, y.graph.DataMap centroids, y.graph.DataMap indexers, y.graph.DataMap cache) {

        // For each edge, the total adds the arc cost plus unitCost per crossing with later edges,
        // then adds the overload of each candidate node.
        final int sourceSpacing = getPortSpacing(true);
        final int targetSpacing = getPortSpacing(false);
        double cost = 0;
        y.graph.Edge f;
        for (int i = 0; i < original.length; i++) {
            f = manifest[i];
            cost += capacities.getDouble(f);
            boolean ip = edges[i].target() == node;
            final PortConstraint2 port = (PortConstraint2) indexers.get(f.source());
            // An edge whose candidate is non-fixed with getSides() equal to getPortSpacing(true)
            // adds only its arc cost and is not compared with the others.
            if (isOfKind(port, sourceSpacing)) {
                continue;
            }

            // k counts the crossings between edge i and later edges; a later edge whose candidate
            // is non-fixed with getSides() equal to getPortSpacing(false) is skipped.
            int k = 0;
            for (int j = i + 1; j < original.length; j++) {
                boolean jp = edges[j].target() == node;
                final PortConstraint2 other = (PortConstraint2) indexers.get(manifest[j].source());
                if (isOfKind(other, targetSpacing)) {
                    continue;
                }

                // the positions compared come from the sorted order of portNodes held in cache.
                // The sign of mm, together with the directions of both edges and port.isInDirection(8),
                // decides whether the pair counts as one crossing.
                final int mm = app.cursor.ArraySorter2.compare(cache.getInt(f.source()), cache.getInt(manifest[j].source()));
                // ip and jp are true when the node is the target of edge i or edge j. The four
                // direction combinations each decide which sign of mm counts as a crossing.
                if (!ip && !jp) {
                    if (mm > 0) {
                        k++;
                    }
                } else if (ip && !jp) {
                    if (!port.isInDirection(8)) {
                        if (mm > 0) {
                            k++;
                        }
                    } else if (mm < 0) {
                        k++;
                    }
                } else if (port.isInDirection(8) != other.isInDirection(8)) {
                    if (mm < 0) {
                        k++;
                    }
                } else if (mm > 0) {
                    k++;
                }
            }
            cost += unitCost * k;
        }
        y.graph.Node p;
        for (int i = 0; i < portNodes.length; i++) {
            p = portNodes[i];
            // centroids holds the candidate's limit from PortCandidateSet.Candidate, or Integer.MAX_VALUE for plain
            // candidates, which therefore never count as overloaded. Three edges on a candidate
            // with limit 1 add 2 * overloadCost, which is 200 by default.
            final int fc = flows[p.index()] - centroids.getInt(p);
            if (fc > 0) {
                cost += fc * overloadCost;
            }
        }

        return cost;
    }

    /**
     * True only for a candidate without coordinates whose mask equals the given code exactly.
     */
    private static boolean isOfKind(PortConstraint2 c2, int targetSpacing) {
        return (!c2.isFixed() && c2.getSides() == targetSpacing);
    }

    // maps the candidate's side and the reference side to level indices and returns their distance modulo 4
    final int sideLevel(int reference, int for16, int for32, int for128, int for64, int for255, final PortConstraint2 port) {
        int d1 = 0;
        int side = port.getSides();
        switch (side) {
            case 16:
                side = for16;
                break;
            case 32:
                side = for32;
                break;
            case 64:
                side = for64;
                break;
            case 128:
                side = for128;
                break;
            case 255:
                side = for255;
                break;
            default:
                break;
        }
        switch (side) {
            case 4:
                d1 = 1;
                break;
            case 2:
                d1 = 2;
                break;
            case 8:
                d1 = 3;
                break;
            default:
                d1 = 0;
                break;
        }
        int d2 = 0;
        int referenceSide = reference;
        switch (referenceSide) {
            case 16:
                referenceSide = for16;
                break;
            case 32:
                referenceSide = for32;
                break;
            case 64:
                referenceSide = for64;
                break;
            case 128:
                referenceSide = for128;
                break;
            case 255:
                referenceSide = for255;
                break;
            default:
                break;
        }
        switch (referenceSide) {
            case 4:
                d2 = 1;
                break;
            case 2:
                d2 = 2;
                break;
            case 8:
                d2 = 3;
                break;
            default:
                d2 = 0;
                break;
        }
        // Adding 4 when d1 is below d2 keeps the result within 0 to 3.
        d1 += (d1 < d2) ? 4 : 0;
        return d1 - d2;
    }

    /**
     * The flag picks the end: true writes the source-side offset. Callers pass true when the node
     * is the edge's source, and false for the incoming edges in sequenceEdge.
     */
    private void placePort(app.layout.LayoutGraph graph, y.graph.Edge e, PortConstraint2 port, boolean target, GraphOperations operations) {
        // candidates of the opposite end's kind, and those without coordinates whose getSides() is 255,
        // get no constraint and no point.
        if (isOfKind(port, getPortSpacing(!target))) {
            return;
        } else if (!port.isFixed() && port.getSides() == 255) {
            return;
        }
        operations.setPortConstraint(e, target, toConstraint(port, target));
        if (port.isFixed()) {
            // Only fixed candidates carry coordinates, so non-fixed ones receive a constraint but
            // keep their current offset.
            final app.geometry.Point2 p = new app.geometry.Point2(port.getX(getMode(), getSpacing()), port.getY(getMode(), getSpacing()));
            if (target) {
                graph.setSourceOffset(e, p);
            } else {
                graph.setTargetOffset(e, p);
            }
        }
    }

    /**
     * must stay in step with toConstraintFlagged: levels 1, 2, 3 and 0 give the bytes 4, 2, 8 and
     * 1 used by the BOTTOM, LEFT, RIGHT and TOP constants. Source and target ends pass different
     * tables to sideLevel.
     */
    private app.layout.ArrowEnd toConstraint(PortConstraint2 port, boolean target) {
        // Example: a source end with mask 128 maps to 8, which is level 3 and gives WEST;
        // fixedness carries over as the create flag.
        switch (target
                ? sideLevel(1, 2, 1, 8, 4, 2, port)
                : sideLevel(1, 1, 2, 8, 4, 1, port)) {
            case 1:
                return app.layout.ArrowEnd.create(app.layout.ArrowEnd.EAST, port.isFixed());
            case 2:
                return app.layout.ArrowEnd.create(app.layout.ArrowEnd.SOUTH, port.isFixed());
            case 3:
                return app.layout.ArrowEnd.create(app.layout.ArrowEnd.WEST, port.isFixed());
            default:
                return app.layout.ArrowEnd.create(app.layout.ArrowEnd.NORTH, port.isFixed());
        }
    }

    /**
     * Hands out the shared constants rather than new objects, so isPortConstraint can recognise
     * these constraints later by reference.
     */
    private app.layout.ArrowEnd toConstraintFlagged(PortConstraint2 port, boolean target, boolean group) {
        switch (target
                ? sideLevel(1, 2, 1, 8, 4, 2, port)
                : sideLevel(1, 1, 2, 8, 4, 1, port)) {
            case 1:
                if (group) {
                    return BOTTOM_GROUP;
                }
                return BOTTOM_PORT;
            case 2:
                if (group) {
                    return LEFT_GROUP;
                }
                return LEFT_PORT;
            case 3:
                if (group) {
                    return RIGHT_GROUP;
                }
                return RIGHT_PORT;
            default:
                if (group) {
                    return TOP_GROUP;
                }
                return TOP_PORT;
        }
    }

    /**
     * Each edge takes the candidate behind the source of its chosen arc. Candidate-wrapped entries
     * are unwrapped first.
     */
    private void applyAssignment(y.graph.Node node, y.graph.Edge[] edges, y.graph.Edge[] manifest, y.graph.DataMap nodeEdges, app.layout.LayoutGraph graph, GraphOperations operations) {

        PortConstraint2 c;
        y.graph.Edge e;
        Object o;
        for (int i = 0; i < edges.length; i++) {
            e = edges[i];
            o = nodeEdges.get(manifest[i].source());
            if (o instanceof PortCandidateSet.Candidate) {
                c = ((PortCandidateSet.Candidate) o).getCandidate();
            } else {
                c = (PortConstraint2) o;
            }
            placePort(graph, e, c, e.source().equals(node), operations);
        }
    }

    /**
     * orders candidate nodes by their level from sideLevel, then by CandidateComparator's ordering for that level; the
     * level given to super is not used by this compare.
     */
    class CandidateNodeComparator extends CandidateComparator {

        /**
         * The candidate node to Candidate or PortConstraint2 map filled in assignSlots.
         */
        private final y.graph.DataMap nodeEdges;

        CandidateNodeComparator(y.graph.DataMap nodeEdges) {
            super(0);
            this.nodeEdges = nodeEdges;
        }

        /**
         * Unwraps a Candidate; plain candidates are returned as they are.
         */
        private PortConstraint2 resolve(y.graph.Node n) {
            final Object o = nodeEdges.get(n);
            return o instanceof PortCandidateSet.Candidate ? ((PortCandidateSet.Candidate) o).getCandidate() : (PortConstraint2) o;
        }

        public int compare(Object o1, Object o2) {

            PortConstraint2 c1 = resolve((y.graph.Node) o1);
            PortConstraint2 c2 = resolve((y.graph.Node) o2);
            if (c1 == c2) {
                return 0;
            }
            int a1 = PortCandidateSequencer.this.sideLevel(1, 2, 1, 4, 8, 2, c1);
            int a2 = PortCandidateSequencer.this.sideLevel(1, 2, 1, 4, 8, 2, c2);
            if (a1 != a2) {
                return app.cursor.ArraySorter2.compare(a1, a2);
            }
            return compareInLevel(c1, c2, a1);
        }
    }

    class CandidateComparator implements Comparator {

        /**
         * Picks the coordinate and direction that compare uses; CandidateNodeComparator passes its
         * own level instead.
         */
        private final int level;

        CandidateComparator(int level) {
            this.level = level;
        }

        public int compare(Object o1, Object o2) {
            return compareInLevel((PortConstraint2) o1, (PortConstraint2) o2, level);
        }

        /**
         * candidates with coordinates come first. Among those, level 0 ascends by getX(side,
         * spacing), level 1 ascends by getY, level 3 descends by getY, and any other level
         * descends by getX.
         */
        int compareInLevel(PortConstraint2 c1, PortConstraint2 c2, int level) {
            if (c1 == c2) {
                return 0;
            }
            if (c1.isFixed() && c2.isFixed()) {
                final byte side = PortCandidateSequencer.this.getMode();
                final int portSpacing = PortCandidateSequencer.this.getSpacing();
                switch (level) {
                    case 0:
                        return app.cursor.ArraySorter2.compare(c1.getX(side, portSpacing), c2.getX(side, portSpacing));
                    case 1:
                        return app.cursor.ArraySorter2.compare(c1.getY(side, portSpacing), c2.getY(side, portSpacing));
                    case 3:
                        return app.cursor.ArraySorter2.compare(c2.getY(side, portSpacing), c1.getY(side, portSpacing));
                    default:
                        return app.cursor.ArraySorter2.compare(c2.getX(side, portSpacing), c1.getX(side, portSpacing));
                }
            } else if (c1.isFixed()) {
                return -1;
            } else if (c2.isFixed()) {
                return 1;
            } else {
                // Two candidates without coordinates compare equal, so a stable sort keeps their
                // existing order.
                return 0;
            }
        }
    }

    // puts the edges whose end at the node carries a fixed port constraint first
    private static class FixedPortFirstComparator implements Comparator {

        /**
         * Decides, for each edge, which end's constraint to read.
         */
        private final y.graph.Node node;
        private final ElementResolver context;

        private FixedPortFirstComparator(y.graph.Node node, ElementResolver context) {
            this.node = node;
            this.context = context;
        }

        public int compare(Object o1, Object o2) {
            y.graph.Edge e = (y.graph.Edge) o1;
            final LayoutContext l1 = context.getEdgeContext(e);
            // Reads the source constraint when the node is the edge's source and the target
            // constraint otherwise; only the eight shared constants count.
            boolean c1 = isPortConstraint(e.source().equals(node) ? l1.getSourceConstraint() : l1.getTargetConstraint());

            e = (y.graph.Edge) o2;
            final LayoutContext l2 = context.getEdgeContext(e);
            boolean c2 = isPortConstraint(e.source().equals(node) ? l2.getSourceConstraint() : l2.getTargetConstraint());

            if (c1 && !c2) {
                return -1;
            }
            if (!c1 && c2) {
                return 1;
            }
            // Ties return 0, so edges of the same kind are not reordered relative to each other by
            // this comparison.
            return 0;
        }
    }

    // identity key for a candidate
    static class CandidateKey {

        /**
         * Must be non-null, since hashCode calls it directly.
         */
        final PortConstraint2 candidate;

        private CandidateKey(PortConstraint2 member) {
            this.candidate = member;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Equality is by reference to the wrapped candidate, so two PortConstraint2 objects
            // that are equal by equals still give different keys.
            if (o != null && getClass() == o.getClass()) {
                return candidate == ((CandidateKey) o).candidate;
            }
            return false;
        }

        public int hashCode() {
            return candidate.hashCode();
        }

        /**
         * Creates a new key on every call; lookups still succeed because equality follows the
         * wrapped reference, not the key object.
         */
        static CandidateKey of(PortConstraint2 member) {
            return new CandidateKey(member);
        }
    }
}
