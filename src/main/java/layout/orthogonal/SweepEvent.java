/*
 * Describes one event of a sweep: a start coordinate, an end-to-limit range, a kind that is OPEN
 * or CLOSE, an id and optional user data. It also keeps two lists of linked events or orthogonal
 * segments, kept apart by an open flag. In hash-based collections only the id decides identity, so
 * two events with the same id count as the same even when their coordinates differ.
 */
package layout.orthogonal;

import y.graph.Config;
import y.graph.NodeIterator;

/**
 * A sweep event with a start coordinate, a range from end to limit,
 * a kind (OPEN or CLOSE) and an id. Two events are equal if their ids
 * are equal.
 */

class SweepEvent {
  public static final byte OPEN = 8;
  public static final byte CLOSE = -8;
  private double start;
  private double end;
  private double limit;
  private byte kind;
  public Config openEvents; // entries added as open
  public Config closeEvents; // entries added as not open
  private long id;
  private Object userData;

  public SweepEvent(double start, double end, double limit, byte kind, long id) {
    this.start = start;
    this.end = end;
    this.limit = limit;
    this.kind = kind;
    this.id = id;
    openEvents = new Config();
    closeEvents = new Config();
  }

  public boolean equals(Object obj) {
    if (obj instanceof SweepEvent)
    return ((SweepEvent) obj).id == id;

    return false;
    }

    public int hashCode() {
      // Folds the 64-bit id into an int by XOR of its high and low halves, consistent with equals,
      // which compares only ids.
      return (int) (id ^ (id >>> 32));
      }

      /**
       * Both add methods put entries into openEvents when the flag is true and into closeEvents
       * otherwise, with no duplicate check.
       */
      public void addEvent(boolean openEvent, SweepEvent event) {
      if (openEvent) openEvents.add(event); else closeEvents.add(event);
    }

    public void addEventLink(boolean openEvent, OrthogonalSegment segment) {
      if (openEvent) openEvents.add(segment); else closeEvents.add(segment);
    }

    private void addUnique(Config config, OrthogonalSegment segment) {
      boolean ABRT = OrthogonalEdgeRouter.abort;

      if (config.isEmpty()) {
        config.add(segment);
        return;
      }
      boolean found = false;
      for (NodeIterator ni = config.cursor(); ni.hasNext() && !found; ) {
        if(ABRT) break;

        found = (OrthogonalSegment) ni.current() == segment;
        ni.next();
      }
      if(!found) config.add(segment);
    }

    public void setUserData(Object object) {
      userData = object;
    }

    public double getStart() {
      return start;
    }

    public double getEnd() {
      return end;
    }

    public double getLimit() {
      return limit;
    }

    public byte getKind() {
      return kind;
    }

    public long getId() {
      return id;
    }

    public Object getUserData() {
      return userData;
    }

    public String toString() {
	    // Any kind other than OPEN prints as CLOSE.
	    return (kind == OPEN ? "OPEN;" : "CLOSE;")
	            + start + ";[" + end + ".." + limit + "];" + "#" + id;
    }
}
