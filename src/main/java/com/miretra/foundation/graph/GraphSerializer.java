package com.miretra.foundation.graph;

import com.miretra.util.keys.Keyed;
import com.miretra.util.load.LoadException;
import com.miretra.util.load.LoadListener;
import com.miretra.util.xml.XmlWriter;

import java.io.IOException;

/**
 * What this interface does is pretty clear from the method names.
 */

public interface GraphSerializer {

  /**
   * Serialize the graph to the XML stream.
   * @param xmlWriter the serialization stream
   * @param g the graph to serialize
   * @throws IOException on IO error while writing
   */
  public void writeGraph(XmlWriter xmlWriter, Graph g) throws IOException;

  public void addListener(LoadListener l);

  /**
   * The single-node and single-edge writers report writer failures as IOException, like
   * writeGraph.
   */
  public void writeNode(XmlWriter xmlWriter, Node node) throws IOException;
  
  public void writeEdge(XmlWriter xmlWriter, Edge edge) throws IOException;

  /**
   * Loads one element at the given nesting depth and name, reporting to the parent listener.
   * Failures surface as LoadException.
   */
  public Keyed loadElement(int depth, String name, LoadListener parent) throws LoadException;


}
