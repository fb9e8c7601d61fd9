/*
 * Shared base for nodes and edges holding a state (ADDED by default) and alive and benchmark
 * flags. writeXml packs these into one "st" attribute, such as "2,t,f", and the Options
 * constructor parses that format back. Subclasses supply the tag name and any further attributes,
 * which writeXml writes after "st" and before closing the element.
 */
package com.miretra.foundation.graph.vol;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

import java.util.StringTokenizer;

/**
 * Edge or node.
 */
public abstract class Element2 {

  /**
   * Also indexes STATE_NAMES; Delta reuses the first three as list indices.
   */
  public static final int ADDED = 0, REMOVED = 1, CHANGED = 2, UNCHANGED = 3;

  public static final String[] STATE_NAMES = { "added", "removed", "changed",
      "unchanged" };

  private int state = ADDED;

  /** If this flag is false the node/edge is stale on the repository ... */
  private boolean alive;

  /** If this flag is true the node/edge is a snapshot of the old models */
  private boolean benchmark;

  public Element2() {
  }

  public Element2(Options options) {
    // Expects three comma-separated tokens, e.g. "1,t,f" gives REMOVED, alive and not benchmark;
    // any flag token other than "t" reads as false, and fewer than three tokens throws
    // NoSuchElementException.
    StringTokenizer t = new StringTokenizer(options.get("st"), ",");
    state = new Integer(t.nextToken()).intValue();
    alive = t.nextToken().equals("t");
    benchmark = t.nextToken().equals("t");
  }

  public final void writeXml(XmlWriter w) {
    w.startElement(tagName());

    StringBuffer v = new StringBuffer();
    v.append(new Integer(state).toString()).append(",");
    // Only the first letter of "true" or "false" is written, matching the constructor's "t" test.
    v.append(new Boolean(alive).toString().charAt(0)).append(",");
    v.append(new Boolean(benchmark).toString().charAt(0));

    w.addAttribute("st", v.toString());
    writeAttributes(w);
    w.endElement(tagName());
  }

  /**
   * Graph.save and Node.writeEdges write only active elements; subclasses may add conditions.
   */
  public boolean isActive() {
    return isAlive();
  }

  public abstract String tagName();

  public abstract void writeAttributes(XmlWriter w);

  // ---
  // Flags
  // ---

  public final int getState() {
    return state;
  }

  public final String getStateName() {
    // A state outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    return Element2.STATE_NAMES[state];
  }

  public final boolean isAlive() {
    return alive;
  }

  public final boolean isBenchmark() {
    return benchmark;
  }

  public final boolean isAliveNotBenchmark() {
    return isAlive() && !isBenchmark();
  }

  /**
   * Can be overridden to work recursively for containers.
   */
  public void setState(int state) {
    this.state = state;
    if (state == CHANGED && this instanceof Edge) {
      HeadwayLogger.info("???");
    }
  }

  public final void setAlive(boolean alive) {
    this.alive = alive;
  }

  public final void setBenchmark(boolean benchmark) {
    this.benchmark = benchmark;
  }

  // ---
  // Misc
  // ---

  public final String describeState() {
    StringBuffer sb = new StringBuffer();
    sb.append("state=").append(getStateName());
    sb.append("; alive=").append(alive);
    sb.append("; benchmark=").append(benchmark);
    return sb.toString();
  }
}
