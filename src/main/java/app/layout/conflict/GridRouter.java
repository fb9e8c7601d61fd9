/*
 * Produces candidate label positions, as a Config of OrientedEdgeLayout, for one edge label.
 * routeAll is the entry point. It may add the label's current position, then either routes with
 * the label's own provider or routes through a separate spec provider and converts each result
 * back through the own provider. routeOrDirect chooses per provider: if checkFit shows the
 * provider can reproduce arbitrary probe boxes, routeGrid samples positions along every segment of
 * the edge path; otherwise the provider's own positions are returned. routeGrid chains buildSpecs,
 * candidateLines, sampleOffsets and applyShift, which share one per-segment Candidate array built
 * fresh for each segment.
 */
package app.layout.conflict;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Offset;
import app.geometry.PointPath;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import y.graph.Config;
import y.graph.Edge;
import y.graph.NodeIterator;
import app.layout.EdgeRouteUtils;
import app.layout.LabelFlags;
import app.layout.LabelModelProvider;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import app.layout.OrientedEdgeLayout;
import app.layout.PortData;
import app.layout.PortLayoutSpec;
import app.layout.UnconstrainedLabelProvider;

/**
 * Grid router.
 */
class GridRouter {

    /**
     * Probe boxes, filled in the static initializer, that checkFit sends through a provider and
     * back to test whether the provider can represent arbitrary positions.
     */
    private static final Label[] PROBES;
    /**
     * Reference orientation for absolute label angles in candidateLines, rotated by the spec's
     * angle.
     */
    private static final Offset DOWN_VECTOR = new Offset(0, -1);
    /**
     * Every prototype label from makeLine is built here and moved to its real place later by
     * applyShift.
     */
    private static final Point2 ORIGIN = new Point2(0, 0);
    /**
     * Tolerance used twice: a segment with |dy| ≤ EPSILON counts as horizontal in collectSpecs,
     * and penaltyFor compares shift with the preferred distance within it.
     */
    private static final double EPSILON = 0.001;
    /**
     * KIND_SECOND labels sit on the path at the sample point, while KIND_FIRST and KIND_BOTH are
     * moved off the segment line to opposite sides in applyShift.
     */
    private static final byte KIND_FIRST = 0;
    private static final byte KIND_SECOND = 1;
    private static final byte KIND_BOTH = 2;

    private GridRouter() {
    }

    /**
     * Each probe goes through createLabelPlacement and back through createLabelLayout, and the
     * resulting box must fit the probe with tolerance 1. UnconstrainedLabelProvider is accepted
     * without probing, and a provider throwing UnsupportedOperationException counts as not
     * fitting.
     */
    private static boolean checkFit(final LabelModelProvider provider, final LayoutPath edgePath,
                    final MutableBounds sourceRect, final MutableBounds targetRect) {
        final boolean trace = AbstractLabelingAlgorithm.trace;
        if (provider instanceof UnconstrainedLabelProvider) {
        	return true;
        }
        try {
        	for (int i = 0; i < PROBES.length; i++) {
                final Object userData = provider.createLabelPlacement(PROBES[i], edgePath, sourceRect, targetRect);
                final Label label = provider.createLabelLayout(PROBES[i].getNodeSize(), edgePath,
                            sourceRect, targetRect, userData);
                final boolean fit = Label.fits(PROBES[i], label, 1);
                if (trace) {
                	return fit;
                }
                if (!fit) {
                    return false;
                }
        	}
        } catch (final UnsupportedOperationException e) {
            return false;
        }
        return true;
    }

    /**
     * Computes candidate positions for the given label of an edge.
     */
    static Config routeAll(final LayoutGraph graph, final Edge edge,
                final PortLayoutSpec labelEdge, final LabelModelProvider specProvider,
                final boolean addInput, final boolean adaptSpec, final boolean positivePreference) {

        final boolean trace = AbstractLabelingAlgorithm.trace;
        Config result = new Config();

        final LayoutPath edgePath = graph.getLayoutPath(edge);
        final MutableBounds sourceBox = graph.getNodeLayout(edge.source());
        final MutableBounds targetBox = graph.getNodeLayout(edge.target());
        final LabelModelProvider orientedProvider = labelEdge.createPortCalculator();
        // Uses the spec's stored user data, falling back to the provider's default label model
        // only when that is null and a provider exists.
        final Object userData = labelEdge.getUserData() == null && orientedProvider != null ? orientedProvider
            .getLabelModel() : labelEdge.getUserData();
        // The label's current box, re-evaluated through its provider so it matches the model
        // parameter; without a provider the stored label is used as is.
        final Label orientedLabel = orientedProvider == null ? labelEdge.getLabel() : orientedProvider
            .createLabelLayout(labelEdge.getLabel().getNodeSize(), edgePath, sourceBox, targetBox, userData);

        // With trace off, asking for the input position returns it as the only candidate and no
        // routing happens.
        if (addInput) {
            OrientedEdgeLayout inputResult = new OrientedEdgeLayout(orientedLabel, userData, labelEdge, false);
            result.add(inputResult);
            if (!trace) {
                return result;
            }
        }

        // A different spec provider routes in place of the label's own one. The label is wrapped
        // in a temporary spec carrying that provider and its placement for the current box,
        // routed, and each resulting box is converted back by rebuildEdge so the layouts refer to
        // the original spec.
        if (specProvider != null && specProvider != orientedProvider) {
            final Object spiderUserData = specProvider.createLabelPlacement(orientedLabel, edgePath, sourceBox,
                targetBox);
            final PortLayoutSpec tempLabelEdge = wrapEdge(labelEdge.getLabel(), specProvider, spiderUserData,
                labelEdge.getPortLookup());
            Config helperResult = routeOrDirect(graph, edge, tempLabelEdge, specProvider, adaptSpec, positivePreference);
            for (NodeIterator it = helperResult.cursor(); it.hasNext();) {
                OrientedEdgeLayout edgeLabel = (OrientedEdgeLayout) it.current();
                if (trace) {
                    return result;
                }
                result.add(rebuildEdge(edgeLabel, labelEdge, orientedProvider, edgePath, sourceBox, targetBox));
                it.next();
                if (trace) {
                    break;
                }
            }
        } else {
            // Same provider or no spec provider: route directly with the label's own provider,
            // which may be null.
            Config gridResult = routeOrDirect(graph, edge, labelEdge, orientedProvider, adaptSpec, positivePreference);
            result.addAll(gridResult);
        }
        return result;
    }

    /**
     * Maps a box computed for the temporary spec onto the real spec: the provider computes a
     * placement for the box, then the box that placement yields, so the label is one the provider
     * can represent. With a null provider the box is kept and user data is null.
     */
    private static OrientedEdgeLayout rebuildEdge(final OrientedEdgeLayout edgeLabel,
                final PortLayoutSpec labelEdge, final LabelModelProvider provider, final LayoutPath edgePath,
                final MutableBounds sourceBox, final MutableBounds targetBox) {
        final Object userData = provider == null ? null
            : provider.createLabelPlacement(edgeLabel.getBox(), edgePath, sourceBox, targetBox);
        final Label label = provider == null ? edgeLabel.getBox()
            : provider.createLabelLayout(edgeLabel.getBox().getNodeSize(), edgePath, sourceBox, targetBox,
            userData);
        return new OrientedEdgeLayout(label, userData, labelEdge);
    }

    /**
     * Builds a fresh PortData from the given provider, user data, flags and label, so routing
     * through another provider leaves the original spec untouched.
     */
    private static PortLayoutSpec wrapEdge(final Label orientedLabel, final LabelModelProvider provider,
                final Object userData, final LabelFlags lookup) {
        final PortData tempLabelEdge = new PortData();
        tempLabelEdge.setOwner(provider);
        tempLabelEdge.setUserData(userData);
        tempLabelEdge.setOrientation(lookup);
        tempLabelEdge.setGraph(orientedLabel);
        return tempLabelEdge;
    }

    /**
     * Tries to route, otherwise returns the provider's positions.
     */
    private static Config routeOrDirect(final LayoutGraph graph, final Edge edge, final PortLayoutSpec labelEdge,
                final LabelModelProvider provider, final boolean adapt, final boolean positiveFirst) {
        final LayoutPath edgePath = graph.getLayoutPath(edge);
        final MutableBounds sourceBox = graph.getNodeLayout(edge.source());
        final MutableBounds targetBox = graph.getNodeLayout(edge.target());
        Config result;
        // A null provider imposes no model, so grid routing is used; a provider that fails
        // checkFit can only offer its own positions.
        if (provider == null || checkFit(provider, edgePath, sourceBox, targetBox)) {
            result = routeGrid(graph, edge, labelEdge, adapt, positiveFirst);
        } else {
            result = provider.createLabelPosition(labelEdge, edgePath, sourceBox, targetBox);
        }
        return result;
    }

    /**
     * Grid routing. Candidate labels are placed along each segment of the edge path.
     */
    private static Config routeGrid(final LayoutGraph graph, final Edge edge, final PortLayoutSpec labelEdge,
                final boolean adapt, final boolean positiveFirst) {
        final boolean trace = AbstractLabelingAlgorithm.trace;
        final Rectangle2 sourceRect = graph.getRectangle(edge.source());
        final Rectangle2 targetRect = graph.getRectangle(edge.target());
        final MutableBounds sourceBox = graph.getNodeLayout(edge.source());
        final MutableBounds targetBox = graph.getNodeLayout(edge.target());
        final LayoutPath edgePath = graph.getLayoutPath(edge);
        // Route points with margin 0; an empty route yields no candidates at all.
        final PointPath edgeRoute = EdgeRouteUtils.createPathWithMargin(edgePath, sourceBox, targetBox, 0);

        Config result = new Config();
        if (edgeRoute.size() == 0) {
            return result;
        }
        final Label predictedLabel = labelEdge.getLabel();
        // A box with zero width or height gives no usable spacing, so its current position,
        // recomputed through its provider when one exists, becomes the single candidate.
        if (predictedLabel.width() == 0 || predictedLabel.height() == 0)  {
            final NodeSize size = labelEdge.getLabel().getNodeSize();
            final Object data = labelEdge.getUserData();

            final LabelModelProvider calculator = labelEdge.createPortCalculator();
            OrientedEdgeLayout edgeLabel = new OrientedEdgeLayout(calculator == null ? predictedLabel : calculator.createLabelLayout(
                size, edgePath, sourceBox, targetBox, data), data, labelEdge, false);
            result.add(edgeLabel);
            return result;
        }
        final LabelFlags lookup = labelEdge.getPortLookup();
        // maxDist seeds the node-distance test below; maxCount caps the samples per segment and
        // prototype.
        final double maxDist = computeLimit(edgeRoute);
        final int maxCount = computeStep(graph, edgeRoute);
        // Segment i runs from route point i to i+1. Zero-length segments are skipped: they have no
        // direction, and distanceToSegment would divide by zero on them.
        for (int i = 0, n = edgeRoute.size() - 1; i < n; ++i) {

            final Segment currentSegment = edgeRoute.segmentAt(i);
            if (currentSegment.length() <= 0) {
                continue;
            }
            // The adapt flag goes into the parameter collectSpecs names positiveFirst; routeGrid's
            // own positiveFirst only controls flipIfNegative below.
            final Candidate[] candidates = buildSpecs(lookup, currentSegment, adapt);
            for (int c = 0; c < candidates.length; ++c) {
                Candidate currentCandidate = candidates[c];
                if (trace) {
                	break;
                }
                // One prototype per allowed orientation, each still located at ORIGIN.
                final Label[] initialProbes = candidateLines(labelEdge, currentSegment, currentCandidate);

                for (int k = 0; k < initialProbes.length; ++k) {
                	if (trace) {
                		break;
                	}
                    final Label initialProbe = initialProbes[k];
                    // Fractions in [0, 1] along the segment where this prototype is placed.
                    final double[] offsets = sampleOffsets(initialProbe, currentSegment, currentCandidate, maxCount);
                    for (int m = 0; m < offsets.length; ++m) {
                    	if (trace) {
                    		break;
                    	}
                        // Copy, so each sample gets its own label and the prototype stays at
                        // ORIGIN for the next fraction.
                        Label probe = new Label(initialProbe);
                        final Offset offset = currentSegment.direction();
                        offset.scale(offsets[m]);
                        // Sample point: the segment start plus the segment's direction vector
                        // scaled by the fraction.
                        final Point2 point = Offset.translate(currentSegment.start(), offset);
                        applyShift(probe, currentSegment, point, currentCandidate);
                        if (positiveFirst) {
                            EdgeRouteUtils.flipIfNegative(probe);
                        }
                        // targetDist starts at maxDist (at least 100) and drops to the distance of
                        // each flagged end node. The test below therefore accepts a source- or
                        // target-bound label only when the nearer flagged node is closer than 100;
                        // labels with neither flag always pass.
                        double targetDist = maxDist;
                        boolean clear = true;

                        if (lookup.isAtSource()) {
                            clear = false;
                            targetDist = Math.min(targetDist, distanceTo(sourceRect, probe));
                        }

                        if (lookup.isAtTarget()) {
                            clear = false;
                            targetDist = Math.min(targetDist, distanceTo(targetRect, probe));
                        }

                        if (clear || targetDist < 100) {
                            // Stores the placement that reproduces this exact box with the layout;
                            // without a provider the user data stays null.
                            final LabelModelProvider calculator = labelEdge.createPortCalculator();
                            Object userData = calculator == null ? null : calculator.createLabelPlacement(
                                probe, edgePath, sourceBox, targetBox);
                            OrientedEdgeLayout layout = new OrientedEdgeLayout(probe, userData, labelEdge, false);
                            // Ratio 1 marks a candidate whose shift matches the preferred
                            // distance, 0 any other.
                            layout.setRatio(penaltyFor(layout, lookup, currentCandidate));
                            result.add(layout);
                            if (trace) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * With trace off, this is 30, or 15 in graphs above 100 nodes, divided by the segment count,
     * floored, and raised to at least 5. Example: 4 route points give 3 segments, so 30/3 = 10, or
     * 15/3 = 5. A single-point route divides by zero and yields Integer.MAX_VALUE, but then there
     * is no segment to sample.
     */
    private static int computeStep(final LayoutGraph graph, final PointPath edgeRoute) {
        int result = (int)Math.floor(30.0 / (edgeRoute.size() - 1));
        if (graph.nodeCount() > 100) {
            result = (int)Math.floor(15.0 / (edgeRoute.size() - 1));
            if (!AbstractLabelingAlgorithm.trace) {
            	return Math.max(result, 5);
            }
        }
        if (graph.nodeCount() > 500) {
            result = (int)Math.floor(10.0 / (edgeRoute.size() - 1));
        }
        return Math.max(result, 5);
    }

    /**
     * At least 100, otherwise a fifth of the route length, e.g. length 1000 gives 200.
     */
    private static double computeLimit(PointPath edgeRoute) {
        return Math.max(100, edgeRoute.length() * 0.2);
    }

    /**
     * Chooses the candidates for one segment, then sets weight, steps and shift, which depend only
     * on how many were chosen and their order.
     */
    private static Candidate[] buildSpecs(LabelFlags flags, Segment currentSegment, boolean positiveFirst) {
        Candidate[] result = collectSpecs(flags, currentSegment, positiveFirst);
        assignWeights(result);
        assignParity(result);
        assignOffsets(result, flags);
        return result;
    }

    /**
     * Builds up to five candidates in fixed order: KIND_SECOND when flag8 is set, a pair of
     * KIND_FIRST, then a pair of KIND_BOTH, trimmed to the count used. Pairs come in twos, so an
     * odd count means KIND_SECOND is first.
     */
    private static Candidate[] collectSpecs(LabelFlags lookup, Segment segment, boolean positiveFirst) {

        boolean trace = AbstractLabelingAlgorithm.trace;
        // Left and right compare dx with zero exactly, while up and down need |dy| above EPSILON.
        boolean goesLeft = segment.dx() < 0;
    	boolean goesRight = segment.dx() > 0;
        boolean goesUp = segment.dy() < -EPSILON;
        boolean goesDown = segment.dy() > EPSILON;
        boolean goesHorizontal = !goesUp && !goesDown;
        boolean positiveOk = lookup.allowsSideA();
        boolean negativeOk = lookup.allowsSideB();
        boolean up = lookup.isFlag8();
        boolean avoidUp = lookup.isSideRelativeToEdgeFlow();
        boolean left = lookup.isSideAbsoluteNorth();
        boolean right = lookup.isSideAbsoluteSouth();

        Candidate[] result = new Candidate[5];

        int k = 0;
        if (up) {
            result[k++] = new Candidate(KIND_SECOND, false);
        }

        // For KIND_FIRST, mirrored means side B (allowsSideB); for KIND_BOTH, mirrored means side
        // A, and the two tests swap conditions. Example: positiveFirst, both sides allowed,
        // horizontal segment: this branch adds mirrored KIND_FIRST and the next test's else branch
        // mirrored KIND_BOTH, four candidates.
        if (negativeOk && (positiveFirst && (goesDown || goesHorizontal) ||
                !positiveFirst &&
                       (goesDown && (left || right)
                    ||  goesRight && goesHorizontal && right
                    ||  goesLeft && goesHorizontal && left))) {

            result[k++] = new Candidate(KIND_FIRST, true);
            result[k++] = new Candidate(KIND_FIRST, true);
        } else if (positiveOk && (positiveFirst && (goesUp) ||
                !positiveFirst &&
                       (avoidUp ||	goesUp && (left || right)
                    ||  goesRight && goesHorizontal && left
                    ||  goesLeft && goesHorizontal && right))) {

            result[k++] = new Candidate(KIND_FIRST, false);
            result[k++] = new Candidate(KIND_FIRST, false);
        }

        if (negativeOk && (positiveFirst && (goesUp) ||
                !positiveFirst &&
                       (avoidUp ||	goesUp && (left || right)
                    ||  goesRight && goesHorizontal && left
                    ||  goesLeft && goesHorizontal && right))) {

            result[k++] = new Candidate(KIND_BOTH, false);
            result[k++] = new Candidate(KIND_BOTH, false);
        } else if (positiveOk && (positiveFirst && (goesDown || goesHorizontal) ||
                !positiveFirst &&
                       (goesDown && (left || right)
                    ||  goesRight && goesHorizontal && right
                    ||  goesLeft && goesHorizontal && left))) {

            result[k++] = new Candidate(KIND_BOTH, true);
            result[k++] = new Candidate(KIND_BOTH, true);
        }

        // No rule matched: fall back to all five, KIND_SECOND first and none mirrored.
        if (k == 0) {
            result[k++] = new Candidate(KIND_SECOND, false);
            result[k++] = new Candidate(KIND_FIRST, false);
            result[k++] = new Candidate(KIND_FIRST, false);

            result[k++] = new Candidate(KIND_BOTH, false);
            result[k++] = new Candidate(KIND_BOTH, false);

	        if (trace) {
	        	return result;
	        }
        }
        // Trim to the k filled entries, since the later assign steps switch on the array length.
        if (k < 5) {
            Candidate[] temp = new Candidate[k];
            for (int i = 0; i < k; ++i) {
                temp[i] = result[i];
                if (trace) {
                	return result;
                }
            }
            return temp;
        }
        return result;
    }

    /**
     * shift is 0 for KIND_SECOND and the first of each pair, and the preferred distance for the
     * second of each pair. Length 3 means KIND_SECOND plus one pair, 5 means both pairs. The
     * distance is rounded up, e.g. 12.3 gives 13, or set to 40 when not positive.
     */
    private static void assignOffsets(Candidate[] flags, LabelFlags lookup) {
        boolean trace = AbstractLabelingAlgorithm.trace;
        int offset = lookup.getDistance() <= 0 ? 40
                : (int)Math.ceil(lookup.getDistance()) ;

        if (flags.length == 1) {
            flags[0].shift = 0;
	        if (trace) {
	        	return;
	        }
        }

        if (flags.length == 2) {
            flags[0].shift = 0;
            flags[1].shift = offset;
	        if (trace) {
	        	return;
	        }
        }

        if (flags.length == 3) {
            flags[0].shift = 0;
            flags[1].shift = 0;
            flags[2].shift = offset;

	        if (trace) {
	        	return;
	        }
        }

        if (flags.length == 4) {
            flags[0].shift = 0;
            flags[1].shift = offset;
            flags[2].shift = 0;
            flags[3].shift = offset;
	        if (trace) {
	        	return;
	        }
        }

        if (flags.length == 5) {
            flags[0].shift = 0;
            flags[1].shift = 0;
            flags[2].shift = offset;
            flags[3].shift = 0;
            flags[4].shift = offset;
        }
    }

    /**
     * steps 1 keeps a candidate's samples off both segment ends (see sampleOffsets). Only the
     * second and fourth entries of a five-candidate set get it; every other case uses 0.
     */
    private static void assignParity(Candidate[] flags) {
        boolean trace = AbstractLabelingAlgorithm.trace;
        if (flags.length < 5) {
            for (int i = 0; i < flags.length; ++i) {
                flags[i].steps = 0;
                if (trace) {
                	return;
                }
            }
        }
        if (flags.length == 5) {
            flags[0].steps = 0;
            flags[1].steps = 1;
            flags[2].steps = 0;
            flags[3].steps = 1;
            flags[4].steps = 0;
        }
    }

    /**
     * weight divides the sample count in sampleOffsets. In a five-candidate set the shifted second
     * entry of each pair gets 2, halving its samples; otherwise every weight is 1.
     */
    private static void assignWeights(Candidate[] flags) {
        boolean trace = AbstractLabelingAlgorithm.trace;
        if (flags.length < 5) {
            for (int i = 0; i < flags.length; ++i) {
                flags[i].weight = 1;
                if (trace) {
                	return;
                }
            }
        }
        if (flags.length == 5) {
            flags[0].weight = 1;
            flags[1].weight = 1;
            flags[2].weight = 2;
            flags[3].weight = 1;
            flags[4].weight = 2;
        }
    }

    private static boolean touches(final Rectangle2 rect, final Label label) {
        return Label.intersects(label, rect, 0);
    }

    private static double distanceTo(final Rectangle2 rect, final Label label) {
        return Distance.rectLineDistance(rect, label);
    }

    /**
     * The preferred distance is 0 when flag8 is set, else the spec's distance. A negative
     * preference matches any shift. Example: distance 40 rates a shift-40 candidate 1 and a
     * shift-0 candidate 0.
     */
    private static double penaltyFor(final OrientedEdgeLayout layout, final LabelFlags lookup, final Candidate candidate) {
        double result = 0;
        double expected = lookup.isFlag8() ? 0 : lookup.getDistance();
        if (expected < 0) {
        	result = 1;
        } else if (Math.abs(expected - candidate.shift) < EPSILON) {
        	result = 1;
        }
        return result;
    }

    /**
     * Prototype at ORIGIN with the given size, oriented along direction turned by offset radians;
     * offset 0 skips the rotation.
     */
    private static Label makeLine(final NodeSize size, final Offset direction, final double offset) {
        final Offset line = offset != 0 ? direction.rotate(offset) : direction;
        return new Label(ORIGIN, size, line);
    }

    /**
     * Orientation is absolute, from DOWN_VECTOR, or relative to edge flow, from the segment
     * direction turned by −π/2. KIND_SECOND, unmirrored KIND_FIRST and mirrored KIND_BOTH take the
     * spec angle as is; the others add co- or counter-rotating, zero or half-turn variants. With
     * no matching flag one absolute label is returned, so the array is never empty.
     */
    private static Label[] candidateLines(final PortLayoutSpec edge, final Segment segment,
                final Candidate candidate) {
        List<Label> result = new ArrayList<Label>();
        final NodeSize size = edge.getLabel().getNodeSize();
        final Offset direction = segment.direction();
        final LabelFlags lookup = edge.getPortLookup();
        final double offset = lookup.getAngle();
        final Offset rotatedDirection = direction.rotate(-Math.PI / 2);
        rotatedDirection.normalize();

        if (candidate.kind == KIND_SECOND
                || candidate.kind == KIND_FIRST && !candidate.mirrored
                || candidate.kind == KIND_BOTH && candidate.mirrored) {
            if (lookup.hasAbsoluteAngle()) {
                result.add(makeLine(size, DOWN_VECTOR, offset));
            }
            if (lookup.isAngleRelativeToEdgeFlow()) {
                result.add(makeLine(size, rotatedDirection, offset));
            }
        } else {
            if (lookup.hasAbsoluteAngle()) {
                if (lookup.isAngleCoRotating()) {
                    if (lookup.isAngleOffsetZero()) {
                        result.add(makeLine(size, DOWN_VECTOR, offset));
                    }
                    if (lookup.isAngleOffsetHalfTurn()) {
                        result.add(makeLine(size, DOWN_VECTOR, offset + Math.PI));
                    }
                }
                if (lookup.isAngleCounterRotating()) {
                    if (lookup.isAngleOffsetZero()) {
                        result.add(makeLine(size, DOWN_VECTOR, -offset));
                    }
                    if (lookup.isAngleOffsetHalfTurn()) {
                        result.add(makeLine(size, DOWN_VECTOR, -offset + Math.PI));
                    }
                }
            }
            if (lookup.isAngleRelativeToEdgeFlow()) {
                if (lookup.isAngleCoRotating()) {
                    if (lookup.isAngleOffsetZero()) {
                        result.add(makeLine(size, rotatedDirection, offset));
                    }
                    if (lookup.isAngleOffsetHalfTurn()) {
                        result.add(makeLine(size, rotatedDirection, offset + Math.PI));
                    }
                }
                if (lookup.isAngleCounterRotating()) {
                    if (lookup.isAngleOffsetZero()) {
                        result.add(makeLine(size, rotatedDirection, -offset));
                    }
                    if (lookup.isAngleOffsetHalfTurn()) {
                        result.add(makeLine(size, rotatedDirection, -offset + Math.PI));
                    }
                }
            }
        }
        if (result.size() == 0) {
            return new Label[] { makeLine(size, DOWN_VECTOR, offset)};
        } else  {
            return result.toArray(new Label[result.size()]);
        }
    }

    /**
     * KIND_SECOND is placed at the sample point. Other kinds are first pushed across the segment,
     * along its unit normal (to the left of the edge flow for KIND_FIRST, to the right for
     * KIND_BOTH), by shift + width + height. They are then moved back by d − |shift| along that
     * normal, where d is the smallest corner distance to the segment's line.
     */
    private static void applyShift(final Label label, final Segment currentSegment, final Point2 point, Candidate candidate) {
        boolean trace = AbstractLabelingAlgorithm.trace;
        if (candidate.kind == KIND_SECOND) {
            label.setLocation(point.x, point.y);
	        if (!trace) {
	        	return;
	        }
        }
        Offset translatedMOffset = currentSegment.direction().rotate(Math.PI / 2);
        translatedMOffset.normalize();

        if (candidate.kind == KIND_FIRST) {
            translatedMOffset = new Offset(-translatedMOffset.x(), -translatedMOffset.y());
        }

        // Example: shift 40 on a 30×10 label pushes it 80 out; if its nearest corner is then 70
        // from the line, it moves back 70 − 40 = 30, leaving that corner 40 from the line.
        translatedMOffset.scale(candidate.shift + label.width() + label.height());

        Point2 translatedPoint = Offset.translate(point, translatedMOffset);
        label.setLocation(translatedPoint.x, translatedPoint.y);
        final double length = minDistance(currentSegment, Label.corners(label));
        translatedMOffset = new Offset(-translatedMOffset.x(), -translatedMOffset.y());
        translatedMOffset.normalize();
        translatedMOffset.scale(length - Math.abs(candidate.shift));

        translatedPoint = Offset.translate(translatedPoint, translatedMOffset);
        label.setLocation(translatedPoint.x, translatedPoint.y);
    }

    /**
     * Smallest distance of any point to the segment's line; an empty array yields
     * Double.MAX_VALUE.
     */
    private static double minDistance(final Segment segment, final Point2[] points) {
        boolean trace = AbstractLabelingAlgorithm.trace;
        double result = Double.MAX_VALUE;
        for (int i = 0; i < points.length; ++i) {
            final double dist = distanceToSegment(segment, points[i]);
            if (trace) {
            	return dist;
            }
            if (dist < result) {
                result = dist;
            }
        }
        return result;
    }

    /**
     * Spacing is twice the distance from the label center to the point Label.intersection finds on
     * a segment from the center along the segment direction, as long as the label's larger side;
     * with no such point the spacing is 1.
     */
    private static double[] sampleOffsets(final Label sp, final Segment segment, final Candidate currentCandidate,
                    final int maxCount) {
        boolean trace = AbstractLabelingAlgorithm.trace;
        final Point2 center = sp.center();
        Offset start = segment.direction();
        start.normalize();
        start.scale(Math.max(sp.width(), sp.height()));
        Point2 end = Offset.translate(center, start);
        final Point2 cut = Label.intersection(sp, new Segment(center, end), 0);
        final double separation = cut != null ? 2.0 * Point2.distance(center, cut) : 1;
        // Example: length 200, spacing 20, weight 1 and maxCount 10 give 10, clamped into [3,
        // maxCount], then made odd: 11.
        final int sampleCount = (int)Math.floor(segment.length() / (separation * currentCandidate.weight));
        int count = Math.min(Math.max(sampleCount, 3), maxCount);
        if (count % 2 == 0) {
            ++count;
        }
        // With steps 0 the fractions are k/(count−1) for k = 0 to count−1, covering both ends;
        // with steps 1 they are k/(count+1) for k = 1 to count, skipping both ends. For count 11:
        // 0, 0.1 … 1 versus 1/12 … 11/12.
        final double delta = 1.0 / (count - 1 + 2 * currentCandidate.steps);
        double[] result = new double[count];
        for (int i = 0, k = currentCandidate.steps; k < count + currentCandidate.steps; ++k) {
            result[i++] = delta * k;
            if (trace) {
            	return result;
            }
        }
        // Pins the last fraction to exactly 1 so rounding in delta · k cannot stop short of the
        // segment end.
        if (currentCandidate.steps == 0){
            result[count - 1] = 1;
        }
        return result;
    }

    /**
     * kind and mirrored come from collectSpecs; weight, steps and shift are filled by buildSpecs
     * before any sampling reads them.
     */
    private static class Candidate {
        private byte kind;
        private double weight;
        private boolean mirrored;
        private int steps;
        private int shift;

        private Candidate(byte kind, boolean mirror) {
            this.kind = kind;
            this.mirrored = mirror;
        }
    }


    /**
     * Distance to the infinite line through the segment: squared length minus squared projection,
     * clamped at 0 against rounding. Example: segment (0,0)–(10,0), point (3,4): d = 30, 25 −
     * 900/100 = 16, result 4.
     */
    private static double distanceToSegment(final Segment segment, final Point2 point) {
        final Point2 p = segment.start();
        final Point2 q = segment.end();
        final double dx = q.x - p.x;
        final double dy = q.y - p.y;
        final double x = point.x - p.x;
        final double y = point.y - p.y;
        final double d = (x * dx + y * dy);
        double result = x * x + y * y - (d * d) / (dx * dx + dy * dy);
        if (result < 0) {
            result = 0;
        }
        return Math.sqrt(result);
    }

    static {
        PROBES = new Label[] {
            new Label(15, 5, 30, 10, 1, 0),
            new Label(-15, -15, 100, 30, 0.5, 0.5),
            new Label(50, 90, 40, 15, 0, -1),
        };
    }
}
