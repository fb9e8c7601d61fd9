/*
 * Splits each face of a FlowGraph into rectangles. It turns the face's boundary into a cyclic list
 * of HullTurn records and rewrites that list with pattern rules; every rule that fires removes a
 * net two turns and hands pairs of PathLists to PathList.connectAll on the horizontal or vertical
 * CoordMap. decompose walks the faces, and decomposeFace builds each list with collectCorners and
 * reduces it with applyRules. If more than four turns are left, extractRects regroups them and
 * FullRule reduces the result. The graph and both maps are held in fields for the duration of
 * decompose, and the inner rule classes read the maps from there.
 */
package app.layout.flow;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeIterator;
import app.cursor.Logger2;
import graph.cursor.Bend;
import graph.cursor.KeyCursor;
import app.geometry.CoordMap;
import app.geometry.Point2;
import orthogonal.general.Direction;
import orthogonal.general.FlowGraph;

class RectDecomposer implements Decomposable {
    /**
     * Set at the start of each decompose call. collectCorners reads markedGraph, and the inner
     * rules and separateCorner read both maps, so none of them may run before decompose has
     * assigned these fields.
     */
    private MarkedGraph markedGraph;
    private CoordMap horizontalEdges;
    private CoordMap verticalEdges;
    /**
     * Faces whose key is in this set are skipped by decompose; null, the initial value, means
     * every face is decomposed. It must be set before decompose to have any effect.
     */
    private Config skipSet;

    public void setSkipSet(Config skipSet) {
        this.skipSet = skipSet;
    }

    public void decompose(FlowGraph graph, CoordMap hEdges, CoordMap vEdges) {
        // The cast fails with ClassCastException unless the caller passes a MarkedGraph, because
        // later steps need its angles, directions and mark flags.
        markedGraph = (MarkedGraph) graph;
        horizontalEdges = hEdges;
        verticalEdges = vEdges;
        KeyCursor nCur = markedGraph.getEmbeddedGraph().faces();
        while (nCur.valid()) {
            if (skipSet == null || !skipSet.contains(nCur.currentKey()))
                decomposeFace(nCur.currentKey());
            nCur.next();
        }
    }

    private void decomposeFace(Bend face) {
        // The list holds one HullTurn per boundary edge whose angle is not 2, and two for angle 4,
        // in the face's edge order.
        Config hull = collectCorners(face);
        // No two of these three rules can match the same window: LeftRule needs bend type 0 and
        // htTop2 type 1, TopRule needs bend type 1 and htTop2 type 0, and DispatchRule needs both
        // to be type 1. Their order in the list therefore never decides between competing matches.
        Config rules = new Config();
        rules.add(new LeftRule());
        rules.add(new TopRule());
        rules.add(new DispatchRule());
        applyRules(hull, rules);
        // When the rules have cut the hull down to four turns, applyRules has already handled the
        // final rectangle. Otherwise extractRects consumes the remaining hull and returns a new
        // turn list that only FullRule is run on.
        if (!(hull.size() == 4)) {
            Config rects = extractRects(hull);
            Config simpleRT = new Config();
            simpleRT.add(new FullRule());
            applyRules(rects, simpleRT);
        }
    }

    /**
     * Builds one HullTurn per turning edge of the face, taking from and to as single-entry
     * PathLists. One of these comes from the edge's own point and the other from the target node's
     * point in the opposite CoordMap.
     */
    private Config collectCorners(Bend face) {
        Config result = new Config();
        EdgeCursor eCur = face.edgeCursor();
        while (eCur.valid()) {
            Edge curEdge = eCur.currentEdge();
            // Angle value 2 produces no turn, so only edges with angle 1, 3 or 4 reach the switch;
            // any other value falls to the default branch and is only reported.
            if (!(markedGraph.getAngle(curEdge) == 2)) {
                // Edges pointing LEFT or RIGHT take their own coordinate from verticalEdges and
                // the node coordinate from horizontalEdges; UP and DOWN edges swap the two maps.
                CoordMap hor = verticalEdges;
                CoordMap ver = horizontalEdges;
                if (markedGraph.getDirection(curEdge) == Direction.UP ||
                        markedGraph.getDirection(curEdge) == Direction.DOWN) {
                    hor = horizontalEdges;
                    ver = verticalEdges;
                }
                Point2 horCoord = hor.getPoint(curEdge);
                Node targetNode = curEdge.getTargetNode();
                PathList u = new PathList(horCoord);
                horCoord = ver.getNodePoint(targetNode);
                PathList v = new PathList(horCoord);
                // The index stored in the turn defaults to 2. It drops to 1 for a port node and to
                // 0 for a node with a mark state; because the mark test runs second, it wins when
                // both hold.
                int state = 2;
                if (markedGraph.isPort(targetNode))
                    state = 1;
                if (markedGraph.hasMarkState(targetNode))
                    state = 0;
                switch (markedGraph.getAngle(curEdge)) {
                    // Angle 1 yields a single turn of type 0.
                    case 1:
                        result.add(new HullTurn(v, u, 0,
                                markedGraph.getDirection(curEdge), state));
                        break;
                    // Angle 3 yields a type 1 turn. At a bend node it is marked visited if this
                    // edge's original edge is marked, and flagged if the reverse edge's original
                    // edge is marked. DispatchRule later reads these flags to choose between
                    // MirrorRule and FlipRule.
                    case 3:
                        HullTurn nT = new HullTurn(v, u, 1,
                                markedGraph.getDirection(curEdge), state);
                        if (markedGraph.isBend(targetNode)) {
                            if (markedGraph.isMarked(markedGraph.getOriginalEdge(curEdge)))
                                nT.setVisited(true);
                            if (markedGraph.isMarked(markedGraph.getOriginalEdge(markedGraph.getReverse(curEdge))))
                                nT.setFlagged(true);
                        }
                        result.add(nT);
                        break;
                    // Angle 4 yields two type 1 turns. The first has from and to swapped and uses
                    // the previous direction; the second matches the angle 3 case. For an edge
                    // pointing UP, the first turn carries UP.previous() and the second carries UP.
                    case 4:
                        Direction dir = markedGraph.getDirection(curEdge).previous();
                        result.add(new HullTurn(u, v, 1, dir, state));
                        result.add(new HullTurn(v, u, 1,
                                markedGraph.getDirection(curEdge), state));
                        break;
                    default:
                        System.err.println("Impossible Angle :" +
                                markedGraph.getAngle(curEdge));
                        break;
                }
            }
            eCur.next();
        }
        return result;
    }

    /**
     * Regroups a reduced hull into a new cyclic list of type 0 or 1 turns, each with index 2, and
     * calls separateCorner between groups. The input list is rotated and then consumed by
     * removeFirst, so it must not be reused afterwards.
     */
    Config extractRects(Config simpleInput) {
        int state = 0;
        HullTurn last = null;
        HullTurn cur = null;
        // rotate the turns until a suitable start turn has been moved to the end
        while (true) {
            last = cur;
            cur = (HullTurn) simpleInput.get(0);
            simpleInput.removeFirst();
            simpleInput.add(cur);
            if (cur.getIndex() == 2) {
                state = 0;
                break;
            }
            if (cur.getType() == 0 &&
                    (state == 2 || state == 4 || state == 5))
                break;
            if (cur.getType() == 1 && (state == 4 || state == 5))
                state = 5;
            else if (cur.getType() == 1 && state == 3)
                state = 4;
            else if (cur.getType() == 1 && state == 2)
                state = 3;
            else if (cur.getType() == 1 && state == 1)
                state = 2;
            else if (cur.getType() == 0)
                state = 1;
            else
                state = 0;
        }

        PathList curFrom = null;
        PathList firstTo = null;
        PathList lastFrom = null;
        Direction stdOutDir = null;
        PathList curList = new PathList();
        // A nonzero state means the loop stopped on the type rule, which cannot happen on the
        // first pass, so last is non-null here. Its from point opens the first group ahead of
        // cur's to point.
        if (state != 0) {
            curList.add(last.getFrom().first());
        }
        curList.add(cur.getTo().first());
        int outgoingPort = -1;
        Config result = new Config();
        // The start turn now sits at the tail of the list, so the do loop ends exactly when it is
        // consumed again.
        HullTurn first = cur;
        do {
            PathList curCell = null;
            state = 0;
            // Reads turns while they continue the pattern type 0, type 1, type 1, type 0, cycling
            // states 0→1→2→3→0. The to point is appended on the 1→2 and 3→0 steps. The scan stops
            // on the first turn that does not advance the state, or on an index 2 turn (state -1).
            // curCell keeps the to list of the first turn read in this scan.
            while (true) {
                last = cur;
                cur = (HullTurn) simpleInput.get(0);
                simpleInput.removeFirst();
                if (curCell == null)
                    curCell = cur.getTo();
                if (cur.getIndex() == 2) {
                    state = -1;
                    break;
                }
                int oldState = state;
                if (state == 0 && cur.getType() == 0)
                    state = 1;
                else if (state == 1 && cur.getType() == 1) {
                    curList.add(cur.getTo().first());
                    state = 2;
                } else if (state == 2 && cur.getType() == 1)
                    state = 3;
                else if (state == 3 && cur.getType() == 0) {
                    curList.add(cur.getTo().first());
                    state = 0;
                }
                if (oldState == state)
                    break;
            }
            // The first group is held back as firstTo and lastFrom so the closing turn after the
            // loop can join the ring back to its start. Every later group is emitted at once as a
            // turn from the previous group.
            if (firstTo == null) {
                firstTo = curList;
                lastFrom = curCell;
            } else {
                result.add(new HullTurn(curFrom, curList, outgoingPort,
                        stdOutDir, 2));
                if (curCell != cur.getTo())
                    separateCorner(stdOutDir, curFrom, curCell);
            }
            curFrom = curList;
            curList = new PathList();
            if (state == -1) {
                curList.add(cur.getTo().first());
                stdOutDir = cur.getDirection();
                outgoingPort = cur.getType();
                continue;
            }
            // A scan that stops in state 0 or 1 means the turn pattern is broken, so it is raised
            // as a runtime error rather than producing wrong rectangles.
            if (state == 0 || state == 1)
                throw new RuntimeException("Consistency error: State == "
                        + state);
            // Stopping in state 2 means a type 0 turn followed a single type 1 turn; the new group
            // starts with last's from point and cur's to point, and the outgoing type is 0.
            if (state == 2) {
                curList.add(last.getFrom().first());
                curList.add(cur.getTo().first());
                stdOutDir = cur.getDirection();
                outgoingPort = 0;
                continue;
            }
            // Stopping in state 3 means a third type 1 turn arrived. The next turn is consumed as
            // well: if it is type 0 it closes the group with type 1. Otherwise an extra turn with
            // the previous direction is emitted, and a new group is started from cur's and the
            // following turn's to points.
            if (state == 3) {
                curList.add(cur.getFrom().first());
                HullTurn next = (HullTurn) simpleInput.get(0);
                simpleInput.removeFirst();
                if (next.getType() == 0) {
                    curList.add(next.getTo().first());
                    outgoingPort = 1;
                    stdOutDir = next.getDirection();
                    cur = next;
                    continue;
                }
                outgoingPort = 1;
                stdOutDir = cur.getDirection();
                Direction prevDir = stdOutDir.previous();
                result.add(new HullTurn(curFrom, curList, outgoingPort, prevDir, 2));
                curFrom = curList;
                curList = new PathList();
                curList.add(cur.getTo().first());
                cur = (HullTurn) simpleInput.get(0);
                simpleInput.removeFirst();
                curList.add(cur.getTo().first());
            }
        } while (cur != first);
        // Closes the ring from the last group back to firstTo and separates that final corner
        // against lastFrom.
        result.add(new HullTurn(curFrom, firstTo, outgoingPort,
                stdOutDir, 2));
        separateCorner(stdOutDir, curFrom, lastFrom);
        return result;
    }

    /**
     * Chooses map and argument order from the direction before curDir. UP and RIGHT pass from
     * before to, on horizontalEdges and verticalEdges respectively, while DOWN and LEFT pass to
     * before from. A null direction only logs, which happens when no group has set stdOutDir yet.
     */
    private void separateCorner(Direction curDir, PathList from, PathList to) {
        if (curDir == null) {
            Logger2.log("Error: Corner separate: direction == null");
            return;
        }
        Direction prev = curDir.previous();
        if (prev.isSameAs(Direction.UP))
            PathList.connectAll(horizontalEdges, from, to, 1);
        if (prev.isSameAs(Direction.DOWN))
            PathList.connectAll(horizontalEdges, to, from, 1);
        if (prev.isSameAs(Direction.LEFT))
            PathList.connectAll(verticalEdges, to, from, 1);
        if (prev.isSameAs(Direction.RIGHT))
            PathList.connectAll(verticalEdges, from, to, 1);
    }

    /**
     * s counts consecutive rotations in which no rule fired, and length is the list size when
     * counting began. The loop ends once every rotation of the list has been tried with no match.
     * Each firing removes a net two turns and resets the count, so the loop always ends: six turns
     * can shrink to four, and then at most four more rotations run.
     */
    private void applyRules(Config input, Config rules) {
        int s = 0;
        int length = input.size();
        while (s < length) {
            boolean triedYet = false;
            NodeIterator nI = rules.cursor();
            // Rules are tried in list order and the first one that returns true ends the search
            // for this rotation.
            while (nI.valid() && !triedYet) {
                triedYet = ((Rule) nI.current()).apply(input);
                nI.next();
            }
            if (triedYet) {
                s = 0;
                length = input.size();
            } else {
                // No rule matched at this head, so the head moves to the tail and the next
                // rotation is tried.
                input.add(input.removeFirst());
                s++;
            }
        }
        // A final rectangle of four type 0 turns is closed by the turn pointing UP. If turns[2]
        // points UP, turns[3].getTo() is paired with turns[2].getFrom() on verticalEdges, and
        // turns[1].getFrom() with turns[2].getTo() on horizontalEdges.
        if (input.size() == 4) {
            HullTurn[] turns = new HullTurn[4];
            turns[0] = (HullTurn) input.get(0);
            turns[1] = (HullTurn) input.get(1);
            turns[2] = (HullTurn) input.get(2);
            turns[3] = (HullTurn) input.get(3);
            if (turns[0].getType() == 0 && turns[1].getType() == 0 &&
                    turns[2].getType() == 0 && turns[3].getType() == 0) {
                int dir = 0;
                while (dir < 4 && !turns[dir].getDirection().isSameAs(Direction.UP)) {
                    dir++;
                }
                PathList.connectAll(verticalEdges, turns[(dir + 1) % 4].getTo(),
                        turns[dir].getFrom(), 1);
                PathList.connectAll(horizontalEdges, turns[(dir + 3) % 4].getFrom(),
                        turns[dir].getTo(), 1);
            }
        }
    }

    /**
     * Needs at least six turns, although the pattern reads only four. It matches type 1, 0, 0, 1
     * with indexes 2, 1, 1, 2 from the head, with bend as the fourth turn. Mirror and flip
     * re-check the same pattern, so once dispatched they always match and return true.
     */
    class DispatchRule implements Rule {
        private MirrorRule mirrorRule = new MirrorRule();
        private FlipRule flipRule = new FlipRule();

        public boolean apply(Config input) {
            if (input.size() < 6)
                return false;
            ListCell top = input.firstCell();
            HullTurn htTop2 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop3 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop4 = (HullTurn) top.getValue();
            HullTurn bend = (HullTurn) top.getNext().getValue();
            if (bend.getType() == 1
                    && htTop4.getType() == 0
                    && htTop3.getType() == 0
                    && htTop2.getType() == 1
                    && bend.getIndex() == 2
                    && htTop4.getIndex() == 1
                    && htTop3.getIndex() == 1
                    && htTop2.getIndex() == 2) {
                // A flagged first turn selects mirrorRule and a visited bend selects flipRule.
                // Flagged wins when both are set, and a match with neither flag is raised as an
                // error.
                if (htTop2.isFlagged())
                    return mirrorRule.apply(input);
                else if (bend.isVisited())
                    return flipRule.apply(input);
                else
                    throw new RuntimeException("Cannot dispatch 1001 rule in KanCompactor !");
            }
            return false;
        }
    }

    /**
     * Matches a type 0 head followed by two type 0 turns with index 1 and a type 1 bend with index
     * 2. For [A,B,C,D,E,...] with bend D, the list becomes [E,...,N,A], where N runs from D's from
     * to B's to with B's direction.
     */
    class TopRule implements Rule {
        public boolean apply(Config input) {
            if (input.size() < 4)
                return false;
            ListCell top = input.firstCell();
            HullTurn htTop2 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop3 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop4 = (HullTurn) top.getValue();
            HullTurn bend = (HullTurn) top.getNext().getValue();
            if (bend.getType() == 1
                    && htTop4.getType() == 0
                    && htTop3.getType() == 0
                    && htTop2.getType() == 0
                    && bend.getIndex() == 2
                    && htTop4.getIndex() == 1
                    && htTop3.getIndex() == 1) {
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.add(new HullTurn(bend.getFrom(), htTop3.getTo(),
                        0,
                        htTop3.getDirection(), 2));
                input.add(htTop2);

                // The pair bend.from and htTop2.to is passed in an order chosen by the bend's
                // direction. An unknown direction is logged but still reported as a match, since
                // the list has already been rewritten.
                PathList s = bend.getFrom();
                PathList t = htTop2.getTo();
                if (bend.getDirection().isSameAs(Direction.LEFT)) {
                    PathList.connectAll(horizontalEdges, s, t, 1);
                    return true;
                }
                if (bend.getDirection().isSameAs(Direction.RIGHT)) {
                    PathList.connectAll(horizontalEdges, t, s, 1);
                    return true;
                }
                if (bend.getDirection().isSameAs(Direction.DOWN)) {
                    PathList.connectAll(verticalEdges, t, s, 1);
                    return true;
                }
                if (bend.getDirection().isSameAs(Direction.UP)) {
                    PathList.connectAll(verticalEdges, s, t, 1);
                    return true;
                }
                Logger2.log("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Matches a type 1, index 2 head, two type 0 index 1 turns and a type 0 bend of any index. It
     * drops three turns and keeps the bend: [A,B,C,D,E,...] becomes [D,E,...,N], where N runs from
     * D's to to A's to with A's direction.
     */
    class LeftRule implements Rule {
        public boolean apply(Config input) {
            if (input.size() < 4)
                return false;
            ListCell top = input.firstCell();
            HullTurn htTop2 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop3 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop4 = (HullTurn) top.getValue();
            HullTurn bend = (HullTurn) top.getNext().getValue();
            if (bend.getType() == 0
                    && htTop4.getType() == 0
                    && htTop3.getType() == 0
                    && htTop2.getType() == 1
                    && htTop2.getIndex() == 2
                    && htTop4.getIndex() == 1
                    && htTop3.getIndex() == 1) {
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.add(new HullTurn(bend.getTo(), htTop2.getTo(),
                        0,
                        htTop2.getDirection(), 2));
                PathList s = bend.getFrom();
                PathList t = htTop2.getTo();
                // Unlike TopRule, the connection order here is chosen by the second turn's
                // direction, not the bend's.
                if (htTop3.getDirection().isSameAs(Direction.LEFT)) {
                    PathList.connectAll(horizontalEdges, s, t, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.RIGHT)) {
                    PathList.connectAll(horizontalEdges, t, s, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.DOWN)) {
                    PathList.connectAll(verticalEdges, t, s, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.UP)) {
                    PathList.connectAll(verticalEdges, s, t, 1);
                    return true;
                }
                Logger2.log("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Used only on extractRects output, whose turns all have index 2, so it tests types alone. It
     * rewrites the list like TopRule and makes three connections per direction: two along the
     * bend's axis through the bend's from point, and one across it between bend.to and htTop3.to.
     */
    class FullRule implements Rule {
        public boolean apply(Config input) {
            if (input.size() < 4)
                return false;
            ListCell top = input.firstCell();
            HullTurn htTop2 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop3 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop4 = (HullTurn) top.getValue();
            HullTurn bend = (HullTurn) top.getNext().getValue();
            if (bend.getType() == 1
                    && htTop4.getType() == 0
                    && htTop3.getType() == 0) {
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.add(new HullTurn(bend.getFrom(), htTop3.getTo(),
                        0,
                        htTop3.getDirection(), 2));
                input.add(htTop2);
                PathList a = bend.getFrom();
                PathList b = htTop2.getTo();
                PathList c = bend.getTo();
                PathList d = htTop3.getTo();
                PathList e = htTop4.getTo();
                if (bend.getDirection().isSameAs(Direction.LEFT)) {
                    PathList.connectAll(horizontalEdges, a, b, 1);
                    PathList.connectAll(horizontalEdges, e, a, 1);
                    PathList.connectAll(verticalEdges, c, d, 1);
                    return true;
                }
                if (bend.getDirection().isSameAs(Direction.RIGHT)) {
                    PathList.connectAll(horizontalEdges, b, a, 1);
                    PathList.connectAll(horizontalEdges, a, e, 1);
                    PathList.connectAll(verticalEdges, d, c, 1);
                    return true;
                }
                if (bend.getDirection().isSameAs(Direction.DOWN)) {
                    PathList.connectAll(verticalEdges, b, a, 1);
                    PathList.connectAll(verticalEdges, a, e, 1);
                    PathList.connectAll(horizontalEdges, c, d, 1);
                    return true;
                }
                if (bend.getDirection().isSameAs(Direction.UP)) {
                    PathList.connectAll(verticalEdges, a, b, 1);
                    PathList.connectAll(verticalEdges, e, a, 1);
                    PathList.connectAll(horizontalEdges, d, c, 1);
                    return true;
                }
                Logger2.log("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Same pattern and list rewrite as LeftRule, dropping three turns and keeping the bend. For
     * every direction it passes the pair bend.from and htTop2.to in the same order that LeftRule
     * does.
     */
    class MirrorRule implements Rule {
        public boolean apply(Config input) {
            if (input.size() < 4)
                return false;
            ListCell top = input.firstCell();
            HullTurn htTop2 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop3 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop4 = (HullTurn) top.getValue();
            HullTurn bend = (HullTurn) top.getNext().getValue();
            if (bend.getType() == 1
                    && htTop4.getType() == 0
                    && htTop3.getType() == 0
                    && htTop2.getType() == 1
                    && bend.getIndex() == 2
                    && htTop4.getIndex() == 1
                    && htTop3.getIndex() == 1
                    && htTop2.getIndex() == 2) {
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.add(new HullTurn(bend.getTo(), htTop2.getTo(),
                        0,
                        htTop2.getDirection(), 2));
                PathList a = bend.getFrom();
                PathList b = htTop2.getTo();
                if (htTop3.getDirection().isSameAs(Direction.LEFT)) {
                    PathList.connectAll(horizontalEdges, a, b, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.RIGHT)) {
                    PathList.connectAll(horizontalEdges, b, a, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.DOWN)) {
                    PathList.connectAll(verticalEdges, b, a, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.UP)) {
                    PathList.connectAll(verticalEdges, a, b, 1);
                    return true;
                }
                Logger2.log("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Same pattern as MirrorRule but rewrites the list like TopRule: four turns are dropped and
     * htTop2 is appended after the new turn. For each direction the pair is passed in the order
     * opposite to MirrorRule.
     */
    class FlipRule implements Rule {
        public boolean apply(Config input) {
            if (input.size() < 4)
                return false;
            ListCell top = input.firstCell();
            HullTurn htTop2 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop3 = (HullTurn) top.getValue();
            top = top.getNext();
            HullTurn htTop4 = (HullTurn) top.getValue();
            HullTurn bend = (HullTurn) top.getNext().getValue();
            if (bend.getType() == 1
                    && htTop4.getType() == 0
                    && htTop3.getType() == 0
                    && htTop2.getType() == 1
                    && bend.getIndex() == 2
                    && htTop4.getIndex() == 1
                    && htTop3.getIndex() == 1
                    && htTop2.getIndex() == 2) {
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();
                input.dropFirst();

                input.add(new HullTurn(bend.getFrom(), htTop3.getTo(),
                        0,
                        htTop3.getDirection(), 2));
                input.add(htTop2);

                PathList a = bend.getFrom();
                PathList b = htTop2.getTo();
                if (htTop3.getDirection().isSameAs(Direction.LEFT)) {
                    PathList.connectAll(horizontalEdges, b, a, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.RIGHT)) {
                    PathList.connectAll(horizontalEdges, a, b, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.DOWN)) {
                    PathList.connectAll(verticalEdges, a, b, 1);
                    return true;
                }
                if (htTop3.getDirection().isSameAs(Direction.UP)) {
                    PathList.connectAll(verticalEdges, b, a, 1);
                    return true;
                }
                Logger2.log("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * apply returns true only after it has rewritten the list, which applyRules uses to restart
     * its rotation count; returning true without shrinking the list would keep applyRules from
     * ending.
     */
    interface Rule {
        public boolean apply(Config input);
    }
}
