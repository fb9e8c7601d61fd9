package y.layout.hierarchic;

import java.util.Iterator;
import java.util.TreeMap;

import app.layout.LayoutGraph;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Turns ranks counted in half layers, as a constraint layering computes them, into layer indices
 * from 0: the lowest rank in use becomes layer 0, and each next rank in use lies one layer further
 * for a rank step of 1 or 2, two layers for a step of 3 or 4, and so on. Ranks 0, 2, 3 and 8 give
 * layers 0, 1, 2 and 5, so a distance of 2k ranks keeps at least k layers.
 */
public class LayerNormalizer {

  /**
   * Reads the rank of every node from <code>ranks</code>, writes its layer to <code>result</code>
   * and returns the number of layers.
   */
  public int normalize(LayoutGraph graph, DataMap ranks, NodeMap result) {
    TreeMap layerOfRank = new TreeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerOfRank.put(Integer.valueOf(ranks.getInt(nc.node())), null);
    }
    int layer = -1;
    int previous = 0;
    for (Iterator it = layerOfRank.keySet().iterator(); it.hasNext();) {
      Integer rank = (Integer) it.next();
      layer += layer < 0 ? 1 : (rank.intValue() - previous + 1) / 2;
      previous = rank.intValue();
      layerOfRank.put(rank, Integer.valueOf(layer));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      result.setInt(v, ((Integer) layerOfRank.get(Integer.valueOf(ranks.getInt(v)))).intValue());
    }
    return layer + 1;
  }
}
