/*
 * Counts how many connections use each port candidate of one node and sorts the node's candidates
 * into those with room left and those at their connection limit. forGraph returns a tracker per
 * node, cached in a graph data map when that map exists, and incrementUsage and decrementUsage
 * adjust the counts both lists read.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import y.graph.DataMap;
import y.graph.EdgeSink;
import y.graph.Node;

class PortUsageTracker
{
  /**
   * Key of the graph data map that caches a tracker per node.
   */
  static final Object portsInfoKey = "y.layout.router.polyline.NodePortsInfo.NODE_PORTS_INFO_DPKEY";

  private PortCandidateSet graph;
  /**
   * Usage per port; a port missing here counts as unused.
   */
  private final Map usageCounts;

  private PortUsageTracker(PortCandidateSet candidates)
  {
    this.graph = candidates;
    this.usageCounts = new HashMap();
  }

  /**
   * Returns null when the graph has no candidate map or the node has no candidates; without a
   * tracker map a fresh tracker with empty counts is built on each call.
   */
  public static PortUsageTracker forGraph(Node node)
  {
    EdgeSink trackerMap = (EdgeSink)node.getGraph().getDataMap(portsInfoKey);

    PortUsageTracker tracker = null != trackerMap ? (PortUsageTracker)trackerMap.get(node) : null;
    if (tracker == null)
    {
      DataMap candidateMap = node.getGraph().getDataMap(PortCandidateSet.DP_KEY);
      if (candidateMap != null)
      {
        PortCandidateSet candidates = (PortCandidateSet)candidateMap.get(node);
        if (candidates != null)
        {
          tracker = new PortUsageTracker(candidates);
          if (trackerMap != null)
          {
            trackerMap.put(node, tracker);
          }
        }
      }
    }
    return tracker;
  }

  public List getAvailablePorts()
  {
    boolean abortReq=RouterBase.abortRequested;
    ArrayList result = new ArrayList();
    if (this.graph != null) {
      Iterator i = this.graph.iterator();
      while ((i.hasNext()))
      {
        PortCandidateSet.Candidate candidate = (PortCandidateSet.Candidate)i.next();
        PortConstraint2 port = candidate.getCandidate();
        Integer usage = (Integer)this.usageCounts.get(port);
        // A candidate stays available while its allowed connections exceed its usage: with 2
        // connections it is available at usage 1 and saturated at usage 2.
        if ((usage == null) || (candidate.getConnections() > usage.intValue())) {
          result.add(port);
          if(abortReq)
          	return result;
        }
      }
    }
    return result;
  }

  public List getSaturatedPorts()
  {
	boolean abortReq=RouterBase.abortRequested;
    ArrayList result = new ArrayList();
    if (this.graph != null)
    {
      Iterator i = this.graph.iterator();
      while ((i.hasNext()))
      {
        PortCandidateSet.Candidate candidate = (PortCandidateSet.Candidate)i.next();
        PortConstraint2 port = candidate.getCandidate();
        Integer usage = (Integer)this.usageCounts.get(port);
        if ((usage != null) && (candidate.getConnections() <= usage.intValue()))
        {
          result.add(port);
          if(abortReq)
          	return result;
        }
      }
    }
    return result;
  }

  public void decrementUsage(PortConstraint2 port)
  {
    // Untracked ports are left alone, so decrementing never creates an entry.
    if (this.usageCounts.containsKey(port))
    {
      Integer usage = (Integer)this.usageCounts.get(port);
      this.usageCounts.put(port, new Integer(usage.intValue() - 1));
    }
  }

  public void incrementUsage(PortConstraint2 port)
  {
    if (this.usageCounts.containsKey(port))
    {
      Integer usage = (Integer)this.usageCounts.get(port);
      this.usageCounts.put(port, new Integer(usage.intValue() + 1));
      if(!RouterBase.abortRequested)
    	  return;
    }
    // An unseen port starts at usage 1.
    this.usageCounts.put(port, new Integer(1));
  }
}
