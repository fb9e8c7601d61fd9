/*
 * Adds a penalty to candidate routing segments when the channel router of a node cannot give them
 * a track next to the paths already recorded for earlier steps. computeMinimum records two things
 * for each step: the list of borders and side segments its route covers, and a map from routing
 * node to such lists, shared through pathInfoOwner. removeLayer clears both again.
 * computeSegmentCosts reads those maps, fills the per-candidate arrays forwardDist, baseDist,
 * reverseDist and endPenalty, resets nextIndex and delegates to the base class. computeSegmentCost
 * then reads those arrays by that index. setContext must run before any cost call, because it
 * allocates the buffers that reset drops.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import y.graph.EdgeCursor;

class EdgeDistancePenalizer extends RouterBase {
    /**
     * Extra cost per candidate from computeDistances, refreshed only for route kinds 0 and 1 and
     * indexed like the edges array.
     */
    private double[] reverseDist;
    /**
     * One-element array so assignPenalties can write the cost of the side segment next to the
     * source node.
     */
    private double[] endPenalty;
    /**
     * Penalty per candidate measured against the source node and the paths recorded for it.
     */
    private double[] forwardDist;
    /**
     * Penalty per candidate measured against the target node; computeSegmentCost starts from this
     * value.
     */
    private double[] baseDist;
    /**
     * Marks candidates that already have a match in the edge info; computeDistances skips them,
     * and assignPenalties gets them as exemption when it has no path list.
     */
    private boolean[] satisfied;
    /**
     * Read cursor into the cost arrays: computeSegmentCosts sets it to 0 and each
     * computeSegmentCost call advances it by one, so those calls must come in the order of the
     * edges array.
     */
    private int nextIndex;
    /**
     * When false, no path lists are looked up and computeMinimum records nothing.
     */
    private boolean enabled = true;
    /**
     * Set in onLayoutBound; when false computeSegmentCosts only passes 0 to configureDouble and
     * fills no arrays.
     */
    private boolean active;
    /**
     * One-element target array reused for the end penalty.
     */
    private CellBorder[] endEdges;
    /**
     * Reused list for kind 3 that holds the source paths plus the step's entry border.
     */
    private ArrayList pathEdges;
    /**
     * Candidates that computeDistances still has to measure, in the same order as their indices in
     * edgeIndex.
     */
    private ArrayList pendingEdges;
    /**
     * Maps a position in pendingEdges back to the candidate's index in the edges array.
     */
    private int[] edgeIndex;
    /**
     * Accumulated difference per target in computeDistances; the slot after the candidates belongs
     * to the entry border.
     */
    private double[] totals;
    private double[] tempTotals;
    /**
     * Cache of CellBorder arrays where the entry at index n, once created, is an array of length
     * n.
     */
    private ArrayList edgeCache;
    /**
     * Cost for each target that gets no track, taken from the penalty settings.
     */
    private double penalty;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void setContext(final LayoutContext layoutContext) {
        super.setContext(layoutContext);
        // Buffers start with 15 slots; computeSegmentCosts grows them when a call brings more
        // edges.
        reverseDist = new double[15];
        endPenalty = new double[1];
        forwardDist = new double[15];
        baseDist = new double[15];
        satisfied = new boolean[15];
        endEdges = new CellBorder[1];
        pathEdges = new ArrayList(15);
        pendingEdges = new ArrayList(15);
        edgeIndex = new int[15];
        totals = new double[15];
        tempTotals = new double[15];
        edgeCache = new ArrayList(15);
    }

    @Override
    protected void onLayoutBound(final NodeInfo node) {
        super.onLayoutBound(node);

        final LabelingSettings labelingSettings = node.getPortState();
        penalty = labelingSettings.getPenaltySettings().getEdgeDistancePenalty();
        final boolean advanced = getContext().getConfig().getGrid() != null;
        // The penalty applies only if it is positive and either the port state has a positive gap
        // or the config has a grid.
        active = penalty > 0 && (labelingSettings.getGap() > 0 || advanced);
    }

    protected void reset() {
        super.reset();
        // Drops every buffer, so setContext must run again before the next cost computation.
        reverseDist = null;
        endPenalty = null;
        forwardDist = null;
        baseDist = null;
        satisfied = null;
        endEdges = null;
        pathEdges = null;
        pendingEdges = null;
        edgeIndex = null;
        totals = null;
        tempTotals = null;
        edgeCache = null;
    }

    void computeSegmentCosts(final PathStep source,
            final RoutingNode target,
            final CellBorder[] edges,
            final EdgeRouteState[] routeState,
            final double[] sourcesCosts,
            final double[] targetCosts) {
        // Without an active penalty or a source node only 0 is reported; the arrays keep their old
        // contents and the base class is not called.
        if (!active || source.getNode() == null) {
            configureDouble("min edge dist penalty", 0, false);
            return;
        }

        if (forwardDist.length <= edges.length) {
            // the arrays are too small and must be enlarged
            final int size = Math.max(forwardDist.length + 10, edges.length + 1);
            forwardDist = new double[size];
            baseDist = new double[size];
            satisfied = new boolean[size];
            reverseDist = new double[size];
            pendingEdges = new ArrayList(size);
            edgeIndex = new int[size];
            totals = new double[size];
            tempTotals = new double[size];

            if (abortRequested) {
                Arrays.fill(satisfied, false);
            }
        } else {
            // Fresh arrays start all false; reused ones are cleared so no mark from an earlier
            // call survives.
            Arrays.fill(satisfied, false);
        }
        // Path lists recorded by the owning step for the source node and for the target; both are
        // null when disabled or when no step owns path info yet.
        final List preferredSources = enabled && source.pathInfoOwner != null ? (List) source.pathInfoOwner.pathsByNode.get(source.getNode()) : null;
        final List preferredTargets = enabled && source.pathInfoOwner != null ? (List) source.pathInfoOwner.pathsByNode.get(target) : null;
        final RoutingNode sourceNode = source.getNode();

        // The kind of the first route state decides the handling for all candidates.
        final byte kind = routeState[0].getKind();
        // Kinds 0 and 1 first mark satisfied candidates, then measure the unsatisfied ones against
        // the path behind the step.
        if (kind == 0 || kind == 1) {
            markSatisfied(source, target, edges, routeState, satisfied);
            computeDistances(source, edges, routeState, satisfied, reverseDist);
        }
        if (kind != 2) {
            // Every kind except 2 gets an end penalty: 0 if the source node's side segment, chosen
            // by the first edge's direction, gets a track, otherwise penalty.
            endEdges[0] = selectEndpoint(sourceNode, edges[0].isOutDirection());
            assignPenalties(sourceNode, endEdges, preferredSources, null, endPenalty);
        }
        final List effectiveSources;

        if (kind == 3) {
            // take path into account
            pathEdges.clear();
            if (preferredSources != null) {
                pathEdges.addAll(preferredSources);
            }
            pathEdges.add(source.getBorder());
            effectiveSources = pathEdges;
        } else {
            effectiveSources = preferredSources;
        }

        // Both calls pass satisfied, which assignPenalties uses only when the path list is null or
        // empty.
        assignPenalties(sourceNode, edges, effectiveSources, satisfied, forwardDist);
        assignPenalties(target, edges, preferredTargets, satisfied, baseDist);

        // now trigger the calls to computeSegmentCost
        nextIndex = 0;
        super.computeSegmentCosts(source, target, edges, routeState, sourcesCosts, targetCosts);
    }

    /**
     * Sets satisfied[i] when the edge info of the current layout edge has a match for a key built
     * from source node, target and edges[i]. For steps other than the start, and only if the true
     * side has port constraints, kind-0 candidates are checked with the true key. If the false
     * side has port constraints, the false-key match is then ORed in, so an earlier true stays
     * true.
     */
    private void markSatisfied(final PathStep source,
            final RoutingNode target,
            final CellBorder[] edges,
            final EdgeRouteState[] routeState,
            final boolean[] satisfied) {
        final boolean mergeUpdateRequired = abortRequested;

        final EdgeIndex edgeInfo = getContext().getEdgeInfo(getLayout().getEdge());
        int value;
        checkMerges:
        {
            if (!source.isStart() && edgeInfo.getPortConstraints(true).size() > 0) {
                for (int i = 0; i < edges.length; i++) {
                    value = routeState[i].getKind();
                    if (mergeUpdateRequired) {
                        break checkMerges;
                    }
                    if (value == 0) {
                        final List mergePartners = edgeInfo.getMatches(edgeInfo.createKey(source.getNode(), target, edges[i], true));
                        satisfied[i] = mergePartners.size() > 0;
                    }
                }
            }
            value = edgeInfo.getPortConstraints(false).size();
        }

        if (value > 0) {
            for (int i = 0; i < edges.length; i++) {
                final List order = edgeInfo.getMatches(edgeInfo.createKey(source.getNode(), target, edges[i], false));
                satisfied[i] |= order.size() > 0;
                if (mergeUpdateRequired) {
                    break;
                }
            }
        }
    }

    /**
     * Writes into results, for each measured candidate, how much worse its track assignment is
     * than the entry border's, summed over the steps walked back from source; all other slots stay
     * 0.
     */
    private void computeDistances(final PathStep source,
            final CellBorder[] edges,
            final EdgeRouteState[] routeState,
            final boolean[] satisfied,
            final double[] results) {
        final boolean loopsInterrupted = abortRequested;

        // collect edges to which we will add distances
        pendingEdges.clear();
        Arrays.fill(results, 0);
        final double dist = source.getBorder().getLength();
        for (int i = 0; i < edges.length; i++) {
            // Only kind-0 candidates that are shorter than the entry border and not satisfied are
            // measured.
            if (routeState[i].getKind() == 0 && dist > edges[i].getLength() && !satisfied[i]) {
                edgeIndex[pendingEdges.size()] = i;
                pendingEdges.add(edges[i]);
            }
            if (loopsInterrupted) {
                break;
            }
        }

        // abort, if there is nothing to do
        if (pendingEdges.isEmpty()) {
            return;
        }

        final int count = pendingEdges.size();

        // fill the target array with the collected segments and the entry
        // segment of the step
        Arrays.fill(totals, 0);
        // The array holds the count measured candidates plus the entry border in the last slot,
        // which serves as the reference.
        final CellBorder[] allTargets = getEdgeArray(count + 1);
        for (int i = 0; i < count; i++) {
            allTargets[i] = (CellBorder) pendingEdges.get(i);
            if (loopsInterrupted) {
                break;
            }
        }
        allTargets[count] = source.getBorder();

        // iterate the path
        PathStep current = source;
        EdgeRouteState state = current.getRouteState();
        // Walks back while steps have kind 0; the first step of another kind is still counted,
        // then the walk stops.
        while (state != null) {
            // compute the penalties of the targets against the path of the
            // current step
            Arrays.fill(tempTotals, 0);
            assignPenalties(state.getPath(), allTargets, current.path, null, tempTotals);
            // accumulate relative to the entry segment
            final double dtot = tempTotals[count];
            if (loopsInterrupted) {
                break;
            }
            for (int i = 0; i < allTargets.length; i++) {
                // Each step adds the candidate's penalty minus the entry border's. With penalty 5,
                // a candidate without a track next to a border that got one adds 5; if both miss,
                // it adds 0.
                totals[i] = totals[i] - dtot + tempTotals[i];
                if (loopsInterrupted) {
                    break;
                }
            }
            if (state.getKind() != 0) {
                break;
            }
            current = current.getPrevious();
            state = current.getRouteState();
            if (loopsInterrupted) {
                break;
            }
        }

        for (int i = 0; i < count; i++) {
            // Results go back to the candidate's position in edges through edgeIndex.
            results[edgeIndex[i]] = totals[i];
            if (loopsInterrupted) {
                break;
            }
        }
    }

    /**
     * Returns the cost for the next candidate from the arrays computeSegmentCosts filled. It
     * starts from baseDist, and if that already exceeds the given cost it is returned alone.
     * Otherwise kind 0 adds reverseDist, kinds 1 and 3 add forwardDist and endPenalty, kind 2 adds
     * forwardDist, and other kinds keep the base. With base 0, forward 5 and end 5, a kind-1
     * candidate costs 10.
     */
    protected double computeSegmentCost(final PathStep source,
            final RoutingNode target,
            final CellBorder edge,
            final EdgeRouteState routeState,
            final double cost) {
        final boolean mergeUpdateRequired = abortRequested;
        double result = baseDist[nextIndex++];
        if (result > cost) {
            configureString("min edge dist penalty", result, false);
            return result;
        }

        switch (routeState.getKind()) {
            case 0:
                result += reverseDist[nextIndex - 1];
                configureString("min edge dist penalty", result, false);
                return result;
            case 3:
            case 1:
                result = result + forwardDist[nextIndex - 1] + endPenalty[0];
                if (mergeUpdateRequired) {
                    break;
                }
                configureString("min edge dist penalty", result, false);
                return result;
            default:
                configureString("min edge dist penalty", result, false);
                return result;

            case 2:
                // handled below the switch
                break;
        }

        result += forwardDist[nextIndex - 1];
        if (mergeUpdateRequired) {
            result += reverseDist[nextIndex - 1];
        }
        configureString("min edge dist penalty", result, false);
        return result;
    }

    /**
     * Asks the channel router of the node's parent group for track assignments. With no path list
     * it uses assignTracks with the exemption flags, otherwise assignTracksFor with the paths. A
     * target that gets a track costs 0 and any other costs penalty; penalties needs at least
     * targets.length slots.
     */
    protected void assignPenalties(final RoutingNode node,
            final CellBorder[] targets,
            List sources,
            final boolean[] exemption,
            final double[] penalties) {
        final boolean mergeUpdateRequired = abortRequested;

        // assign tracks to target
        final ChannelRouter chr = node.getParentGroup();
        final boolean[] assignments;
        if (sources == null || sources.isEmpty()) {
            assignments = chr.assignTracks(targets, exemption);
        } else {
            assignments = chr.assignTracksFor(targets, sources);
        }

        for (int i = 0; i < targets.length; i++) {
            penalties[i] = assignments[i] ? 0 : penalty;
            if (mergeUpdateRequired) {
                break;
            }
        }
    }

    // collects the path info of the step, adds no minimum distance
    protected double computeMinimum(final PathStep path) {

        final boolean mergeUpdateRequired = abortRequested;
        // Kinds 0 and 1 share the previous step's owner and extend the owner's list for the
        // state's path node. Any other kind makes this step a new owner: it copies the old owner's
        // map, adds the paths of the steps back to that owner, and then adds its own path.
        if (active && enabled && path.getRouteState() != null) {
            final byte kind = path.getRouteState().getKind();
            if (kind == 0 || kind == 1) {
                path.pathInfoOwner = path.getPrevious().pathInfoOwner;
                path.path = buildPath(path.getRouteState(), path.pathInfoOwner);
                if (!mergeUpdateRequired) {
                    return 0;
                }
            }
            final PathStep parent = path.getPrevious().pathInfoOwner;
            if (parent != null) {
                // The map is copied, not shared, so entries added for this owner do not appear in
                // the parent's map.
                path.pathsByNode = new HashMap(parent.pathsByNode);
                if (mergeUpdateRequired) {
                    path.pathsByNode = new HashMap();
                }
            } else {
                path.pathsByNode = new HashMap();
            }

            path.pathInfoOwner = path;

            // insert the paths of the intermediate steps (if any)
            PathStep intermediate = path.getPrevious();
            // Each step between this one and the parent adds its path under its own path node; the
            // walk stops at the parent or at a step without a route state.
            while (intermediate != parent) {
                final EdgeRouteState route = intermediate.getRouteState();
                if (mergeUpdateRequired) {
                    return 0;
                }
                if (route == null) {
                    break;
                }
                path.pathsByNode.put(intermediate.getRouteState().getPath(), intermediate.path);
                intermediate = intermediate.getPrevious();
                if (mergeUpdateRequired) {
                    break;
                }
            }
            path.path = buildPath(path.getRouteState(), parent);
            path.pathsByNode.put(path.getRouteState().getPath(), path.path);
        }
        return 0;
    }

    /**
     * Copies the parent's list for the state's path node, or starts empty when there is none, then
     * appends the source range. Kind 0 stops there, kind 2 adds the target range, and any other
     * kind adds the target range and the side segment of the path node. Capacities of size + 1 and
     * size + 3 fit those additions.
     */
    private ArrayList buildPath(final EdgeRouteState source,
            final PathStep parent) {
        // copy the entry path, and add the start and eventually the end segments
        final boolean mergeUpdateRequired = abortRequested;
        final byte code = source.getKind();
        final ArrayList parentPath = parent == null ? null : (ArrayList) parent.pathsByNode.get(source.getPath());
        final int size = parentPath == null ? 0 : parentPath.size();
        final int additional = code == 0 ? 1 : 3;
        final ArrayList result = new ArrayList(size + additional);
        if (parentPath != null) {
            for (int i = 0; i < parentPath.size(); i++) {
                result.add(parentPath.get(i));
                if (mergeUpdateRequired) {
                    return result;
                }
            }
        }
        result.add(source.getSourceRange());
        if (code == 0) {
            return result;
        }
        result.add(source.getTargetRange());
        if (code == 2) {
            return result;
        }
        // add the side segment of the node holding this state
        result.add(selectEndpoint(source.getPath(), source.getSourceRange().isOutDirection()));
        return result;
    }

    /**
     * For each edge at the layout's path end whose group has an entrance route, clears the path
     * info of every step so the lists and maps from computeMinimum are no longer held.
     */
    protected void removeLayer(final NodeInfo layoutSpec) {
        final boolean mergeUpdateRequired = abortRequested;
        final EdgeCursor pathEnds = layoutSpec.getPathEnd();
        while (pathEnds.ok()) {
            final RoutePath route = layoutSpec.getGroup().getEntrance(pathEnds.edge());
            if (route != null) {
                final ArrayList steps = route.getSteps();
                for (int j = 0; j < steps.size(); j++) {
                    final PathStep step = (PathStep) steps.get(j);
                    step.pathsByNode = null;
                    step.path = null;
                    step.pathInfoOwner = null;
                    if (mergeUpdateRequired) {
                        break;
                    }
                }
            }
            pathEnds.next();
            if (mergeUpdateRequired) {
                break;
            }
        }
    }

    /**
     * Returns a cached array of exactly size slots, creating it on first request; the list is
     * padded with nulls up to index size. For size 3 the list grows to four entries and index 3
     * holds a length-3 array. Contents from an earlier use remain, so callers must write every
     * slot they read.
     */
    private CellBorder[] getEdgeArray(final int size) {
        final boolean mergeUpdateRequired = abortRequested;

        final int count = edgeCache.size();
        for (int i = count; !mergeUpdateRequired && i <= size; i++) {
            edgeCache.add(null);
            if (mergeUpdateRequired) {
                break;
            }
        }
        CellBorder[] result = (CellBorder[]) edgeCache.get(size);
        if (result == null) {
            result = new CellBorder[size];
            edgeCache.set(size, result);
        }
        return result;
    }

    private CellBorder selectEndpoint(final RoutingNode node, final boolean outDirection) {
        // An out-directed edge chooses the north side segment, otherwise the east one.
        return node.getSideSegment(outDirection ? RoutingNode.Side.NORTH : RoutingNode.Side.EAST);
    }
}
