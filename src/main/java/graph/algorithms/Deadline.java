package graph.algorithms;

import y.util.DataProviders;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.GraphException;

/**
 * Time limit for long running methods. The timer starts at creation time and restarts on {@link #reset()}.
 */
public class Deadline {
  /**
   * The fields are volatile so that a deadline read on one thread sees stop(), markExpired() and
   * reset() calls made on another.
   */
  private volatile long startMillis;   // Start time in msec
  private volatile long timeoutMillis;  // timeout in msec
  private volatile long idleMillis;  // idle timeout in msec
  private volatile boolean expired;
  private volatile boolean stopped;

  public Deadline() {
    startMillis = System.currentTimeMillis();
  }

  /**
   * Mark this Timer instance as expired.
   */
  public void markExpired() {
    // This only raises the flag; isExpired() then returns true without reading the clock, until
    // reset() clears it.
    if (!expired) {
      expired = true;
    }
  }

  /**
   * Return the number of milli-seconds that are left until the timer expires.
   */
  public long getRemaining() {
    return remainingAfter(timeoutMillis);
  }

  /**
   * Get the current timeout in milliseconds.
   * The timer runs from the time when this class was instantiated or when the {@link #reset()} method was called.
   *
   * @return the timeout in milliseconds.
   */
  public long getTimeout() {
    return timeoutMillis;
  }

  /**
   * Set the current timeout in milliseconds.
   * The timer will run from the time when this class was instantiated or when the {@link #reset()} method
   * was called. The timer will expire when the current time since the last reset exceeds the specified timeout.
   *
   * @param timeoutMillis the timeout in milliseconds.
   */
  public void setTimeout(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Mark this Deadline instance as stopped.
   */
  public void stop() {
    if (!stopped) {
      stopped = true;
      // stop() also sets expired, so isExpired() skips the clock check and throws GraphException
      // instead of returning true.
      expired = true;
    }
  }

  /**
   * Return the number of milli-seconds that are left until the timer expires due to idleness.
   */
  public long getRemainingIdle() {
    return remainingAfter(idleMillis);
  }

  /**
   * Get the current idle timeout in milliseconds.
   * The idle timer runs from the time when this class was instantiated or when the {@link #reset()} method was called.
   *
   * @return the timeout in milliseconds.
   */
  public long getIdleTimeout() {
    return idleMillis;
  }

  /**
   * Set the current idle timeout in milliseconds.
   * The idle timer will run from the time when this class was instantiated or when the {@link #reset()} method
   * was called. The timer will expire when the current time since the last reset exceeds the specified timeout.
   *
   * @param idleMillis the timeout in milliseconds.
   */
  public void setIdleTimeout(long idleMillis) {
    this.idleMillis = idleMillis;
  }

  /**
   * This shared instance is what getOrDefault returns when no deadline is attached. Its mutators
   * do nothing, so no caller can alter it, and isExpired() is always false.
   */
  private static final Deadline NO_DEADLINE = new Deadline() {
    public boolean isExpired() {
      return false;
    }

    public void reset() {
    }

    public void stop() {
    }

    public void markExpired() {
    }

    
    public void setTimeout(long timeoutMillis) {
    }

    
    public void setIdleTimeout(long idleMillis) {
    }
  };

  private long remainingAfter(long timeoutMillis) {
    // Returns -1 when no limit is set (zero or less). Otherwise the result goes negative once the
    // limit has passed: a timeout of 5000 after 2000 elapsed gives 3000.
    return  (timeoutMillis> 0 ?timeoutMillis - (System.currentTimeMillis() - startMillis):-1);
  }

  /**
   * Tells whether this deadline has expired.
   * Throws a {@link GraphException} if the idle timeout was exceeded or {@link #stop()} was called.
   */
  public boolean isExpired() {
    //throw exception if was stopped
    boolean expired = this.expired, stopped = this.stopped;

    // The clock is checked only when no flag is set yet. The results go to locals, not fields, so
    // every call re-evaluates against the current time.
    if (!expired) {
      long timeout = timeoutMillis;
      long idle = idleMillis;
      // The clock is not read when neither limit is set; a delta of 0 can then exceed nothing.
      long delta = (timeout>0 || idle>0? System.currentTimeMillis()-startMillis:0);
      
      // Going past the idle limit counts as stopped, not just expired. An idle limit of 1000 with
      // a delta of 1500 makes this call throw.
      stopped = delta>idle && idle>0;
      expired = stopped ||delta > timeout && timeout>0;
    }
    
    if(!expired) {
      return false;
    } else if (stopped){
      throw new GraphException();
    } else {
      return true;
    }
  }

  /**
   * Reset the timer to the current time.
   */
  public void reset() {
    // Both limits share this one start time, so a reset restarts the idle timer and the overall
    // timer together.
    startMillis = System.currentTimeMillis();
    stopped = false;
    expired = false;
  }

  /**
   * Global flag read by the algorithms in this package.
   */
  public static boolean stopRequested = false;

  /**
   * Key for the graph attached instance.
   *
   * @see #getOrCreate(Graph )
   */
  public final static Object abortKey = "y.algo.AbortHandler.ABORT_HANDLER_DPKEY";

  /**
   * Returns the deadline that was attached to the given graph, or <tt>null</tt> if there is none.
   *
   * @see #store(Graph , Deadline )
   */
  private static Deadline lookup(Graph graph) {
    // The graph itself is the lookup key; store() attaches a constant map, which returns the same
    // deadline for any key.
    DataMap m = graph.getDataMap(abortKey);
    return m == null ? null : (Deadline) m.get(graph);
  }

  /**
   * Attaches the given deadline to the graph under {@link #abortKey}.
   *
   * @see #lookup(Graph )
   */
  private static void store(Graph graph, Deadline ah) {
    DataMap m = DataProviders.constant(ah);
    graph.addDataMap(abortKey, m);
  }

  /**
   * Returns a deadline for the given graph.
   * If the graph already has an attached instance, that
   * one is returned. Else, a new instance is created, attached and returned.
   */
  public static Deadline getOrCreate(Graph graph) {
    Deadline ah = lookup(graph);
    if (ah == null) {
      Deadline created = new Deadline();
      // The new instance is attached so that later calls for this graph get the same object.
      store(graph, created);
      return created;
    }
    return ah;
  }

  /**
   * Removes the deadline attached to the given graph, if any.
   */
  public static void remove(Graph graph) {
    if (has(graph)) {
      graph.removeDataMap(abortKey);
    }
  }

  /**
   * Returns the deadline that was attached to the given graph.
   * If no such instance could be found the default instance, which never expires, is returned.
   *
   * @see #store(Graph , Deadline )
   */
  public static Deadline getOrDefault(Graph graph) {
    Deadline ah = lookup(graph);
    return ah == null ? NO_DEADLINE : ah;
  }

  /**
   * Makes the sourceGraph Deadline available to the subgraph graph.
   */
  public static void copy(Graph sourceGraph, Graph subgraph) {
    Deadline dl = lookup(sourceGraph);
    // The same instance is shared, not a copy, so stopping or expiring it through the subgraph
    // affects the source graph too.
    if (dl != null && subgraph != null)
      store(subgraph, dl);
  }

  /**
   * Tells whether the given graph has an attached instance.
   */
  public static boolean has(Graph graph) {
    return lookup(graph) != null;
  }

  /**
   * Convenience method tells whether an attached instance for the given graph
   * exists and has expired.
   */
  public static boolean isDeadlineExpired(Graph graph) {
    Deadline ah = lookup(graph);
    // Returns false when nothing is attached. May throw GraphException if the attached deadline
    // was stopped or its idle limit was passed.
    return ah != null && ah.isExpired();
  }
}
