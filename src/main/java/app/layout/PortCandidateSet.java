/*
 * Keeps a weighted list of port constraints, where a candidate's weight is how many connections it
 * may serve, and hands them out through selector views. Each view copies the entries into a
 * cost-sorted Config and decrements only the copies. Taking from a view therefore leaves the set's
 * own entries and total weight unchanged, and several views can run side by side. A view picks
 * either the first entry in cost order, the allowed entry with the highest score, or the allowed
 * entry with the lowest positive cost. Subclasses can change the last two through the protected
 * score and cost hooks.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.cursor.ArraySorter2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;

public class PortCandidateSet {
    public static final Object DP_KEY = "y.layout.PortCandidateSet.DP_KEY";
    /**
     * Shared comparator that orders view entries by their candidate's cost.
     */
    static final Comparator CANDIDATE_ORDER = new EntryComparator();
    private List candidates = new ArrayList();
    /**
     * A long, so adding many large weights cannot overflow before getTotalWeight caps the value.
     */
    private long totalWeight;

    public void addCandidate(PortConstraint2 portConstraint2) {
        addCandidate(portConstraint2, 1);
    }

    public void addCandidate(PortConstraint2 portConstraint2, int i) {
        // A weight of zero or less is ignored: the candidate is not added and the total is
        // unchanged.
        if (i > 0) {
            this.totalWeight += i;
            this.candidates.add(new Entry(portConstraint2, i));
        }
    }

    public int getTotalWeight() {
        // Caps at Integer.MAX_VALUE. Example: weights 2,000,000,000 and 500,000,000 sum to
        // 2,500,000,000 in the long and are reported as 2,147,483,647.
        return this.totalWeight > 2147483647L ? Integer.MAX_VALUE : (int) this.totalWeight;
    }

    public void removeCandidate(Candidate candidate) {
        // Entry does not override equals, so the match is by identity. Only objects obtained from
        // iterator() are found, and anything else is silently ignored.
        int indexOf = this.candidates.indexOf(candidate);
        if (indexOf < 0) {
            return;
        }
        // Subtracts the entry's full weight, matching what addCandidate added.
        this.totalWeight -= candidate.getConnections();
        this.candidates.remove(indexOf);
    }

    public Iterator iterator() {
        return this.candidates.iterator();
    }

    public CandidateSelector createCandidateView() {
        // Each call builds a fresh, independent queue from the current list.
        return new CandidateQueue(this.candidates);
    }

    /**
     * The base version returns the candidate's cost whether or not it is fixed, and ignores the
     * edge, flag and two distance arguments.
     */
    protected double candidateCost(Candidate candidate, Edge edge, boolean z, double d, double d2) {
        return candidate.getCandidate().isFixed() ? candidate.getCandidate().getCost() : candidate.getCandidate().getCost();
    }

    /**
     * Negated cost, so takeBest's highest score is the lowest cost.
     */
    protected double candidateScore(Candidate candidate, Edge edge, boolean z) {
        return -candidate.getCandidate().getCost();
    }

    public interface CandidateSelector {
        Candidate takeBest(Edge edge, boolean z, int i);

        Candidate takeBestWithin(Edge edge, boolean z, double d, double d2, int i);

        Candidate take();
    }

    public interface Candidate {
        PortConstraint2 getCandidate();

        int getConnections();
    }

    static final class Entry implements Candidate {
        PortConstraint2 candidate;
        int connections;
        /**
         * Counts how many more times a view may hand this entry out. connections keeps the
         * original weight.
         */
        int remaining;

        Entry(PortConstraint2 portConstraint2, int i) {
            this.candidate = portConstraint2;
            this.remaining = i;
            this.connections = i;
        }

        /**
         * Copies with remaining as the new weight. Views build copies from set entries, whose
         * remaining is never decremented, so a copy starts with the full weight.
         */
        public Entry(Entry entry) {
            this(entry.candidate, entry.remaining);
        }

        @Override // app.layout.PortCandidateSet.Candidate
        public int getConnections() {
            return this.connections;
        }

        @Override // app.layout.PortCandidateSet.Candidate
        public PortConstraint2 getCandidate() {
            return this.candidate;
        }

        public String toString() {
            return new StringBuffer().append("PortCandidateSet.Entry(candidate=").append(this.candidate).append(", connections=").append(this.connections).append(')').toString();
        }
    }

    static final class EntryComparator implements Comparator {
        @Override // java.util.Comparator
        public int compare(Object obj, Object obj2) {
            Entry entry = (Entry) obj;
            // Ascending cost, so take() hands out the cheapest candidate first.
            return ArraySorter2.compare(entry.getCandidate().getCost(), ((Entry) obj2).getCandidate().getCost());
        }
    }

    /**
     * Selector over copied entries. An entry leaves the queue once its remaining count reaches
     * zero.
     */
    final class CandidateQueue implements CandidateSelector {
        Config queue;

        CandidateQueue(Collection collection) {
            boolean z = LayoutGraph.enabled;
            this.queue = new Config();
            Iterator it = collection.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                this.queue.add(new Entry((Entry) it.next()));
                if (z) {
                    break;
                }
            }
            // Sorted once at construction. Later takes search or pop from this order without
            // re-sorting.
            this.queue.sort(PortCandidateSet.CANDIDATE_ORDER);
        }

        @Override // app.layout.PortCandidateSet.CandidateSelector
        public Candidate take() {
            // Throws instead of returning null when every copy is used up.
            if (this.queue.isEmpty()) {
                throw new IllegalStateException("No candidates left");
            }
            Entry entry = (Entry) this.queue.first();
            // Example: an entry of weight 3 is returned by three calls before it is removed from
            // the queue.
            entry.remaining--;
            if (entry.remaining <= 0) {
                this.queue.removeCell(this.queue.firstCell());
            }
            return entry;
        }

        @Override // app.layout.PortCandidateSet.CandidateSelector
        public Candidate takeBest(Edge edge, boolean z, int i) {
            boolean z2 = LayoutGraph.enabled;
            if (this.queue.isEmpty()) {
                throw new IllegalStateException("No candidates left");
            }
            ListCell listCell = null;
            // Starts below every possible score, so the first allowed candidate is always
            // selected.
            double d = -1.7976931348623157E308d;
            ListCell next = this.queue.firstCell();
            while (true) {
                ListCell listCell2 = next;
                if (listCell2 == null) {
                    break;
                }
                Entry entry = (Entry) listCell2.getInfo();
                PortConstraint2 candidate = entry.candidate;
                if (z2) {
                    break;
                }
                // Only candidates whose isAllowed accepts i compete, and the others stay in the
                // queue untouched.
                if (candidate.isAllowed(i)) {
                    double candidateScore = PortCandidateSet.this.candidateScore(entry, edge, z);
                    // Strictly greater, so among equal scores the earliest in cost order wins.
                    if (candidateScore > d) {
                        listCell = listCell2;
                        d = candidateScore;
                    }
                }
                next = listCell2.getNext();
            }
            // Also reached when the queue is non-empty but no candidate is allowed.
            if (listCell == null) {
                throw new IllegalStateException("No candidates left");
            }
            Entry entry2 = (Entry) listCell.getInfo();
            entry2.remaining--;
            if (entry2.remaining <= 0) {
                this.queue.removeCell(listCell);
            }
            return entry2;
        }

        @Override // app.layout.PortCandidateSet.CandidateSelector
        public Candidate takeBestWithin(Edge edge, boolean z, double d, double d2, int i) {
            boolean z2 = LayoutGraph.enabled;
            if (this.queue.isEmpty()) {
                throw new IllegalStateException("No candidates left");
            }
            ListCell listCell = null;
            // Tracks the lowest positive cost seen.
            double d3 = Double.MAX_VALUE;
            ListCell next = this.queue.firstCell();
            while (true) {
                ListCell listCell2 = next;
                if (listCell2 == null) {
                    break;
                }
                Entry entry = (Entry) listCell2.getInfo();
                PortConstraint2 candidate = entry.candidate;
                if (z2) {
                    break;
                }
                if (candidate.isAllowed(i)) {
                    double candidateCost = PortCandidateSet.this.candidateCost(entry, edge, z, d, d2);
                    // Example: allowed costs 5, 2 and 0 in that order select 5, then 2, then stop
                    // at 0 and return that candidate.
                    if (candidateCost > 0.0d) {
                        if (candidateCost < d3) {
                            listCell = listCell2;
                            d3 = candidateCost;
                        }
                    } else {
                        // a candidate without positive cost is taken at once
                        listCell = listCell2;
                        break;
                    }
                }
                next = listCell2.getNext();
            }
            if (listCell == null) {
                throw new IllegalStateException("No candidates left");
            }
            Entry entry2 = (Entry) listCell.getInfo();
            entry2.remaining--;
            if (entry2.remaining <= 0) {
                this.queue.removeCell(listCell);
            }
            return entry2;
        }
    }
}
