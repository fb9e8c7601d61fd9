/*
 * Keeps an ordered collection of Point2 values in a Config and hands out NodeIterator cursors over
 * it. connectAll walks two such lists in nested loops and asks a CoordMap to connect point pairs,
 * all with one shared weight.
 */
package app.layout.flow;

import app.geometry.CoordMap;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.NodeIterator;

public class PathList
{
  private Config paths;
  
  public PathList()
  {
    paths = new Config();
  }
  
  /**
   * Builds a list that already holds p, through the empty constructor followed by add.
   */
  public PathList(Point2 p)
  {
    this();
    add(p);
  }
  
  public void add(Point2 p) {
    paths.add(p);
  }
  
  public NodeIterator iterator() {
    return paths.cursor();
  }
  
  /**
   * Reads the current element of a fresh cursor, which is the start of the list.
   */
  public Point2 first() {
    return (Point2)iterator().current();
  }
  

  public static void connectAll(CoordMap map, PathList pl1, PathList pl2, int weight)
  {
    NodeIterator i1 = pl1.iterator();
    
    while (i1.hasNext()) {
      Point2 p = (Point2)i1.current();
      
      // A new cursor over pl2 is taken for every point of pl1, so pl2 is walked again from its
      // start each time.
      NodeIterator i2 = pl2.iterator();
      while (i2.hasNext()) {
        map.connect(p, (Point2)i2.current(), weight);
        i2.next();
      }
      i1.next();
    }
  }
  
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    
    NodeIterator i = iterator();
    while (i.hasNext()) {
      Point2 p = (Point2)i.current();
      // Every point is followed by two spaces, so a non-empty result ends with trailing spaces.
      buffer.append(p.toString() + "  ");
      i.next();
    }
    return buffer.toString();
  }
}
