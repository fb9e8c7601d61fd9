package layout.routing;

import app.layout.LayoutGraph;
import java.util.Comparator;
import y.graph.Config;

/**
 * <p>This algorithm arranges the nodes in each chain of a NodeLayers
 * according to a given criterion specified in the associate comparator.</p>
 *
 */
public class EdgeOrderer implements RoutedStep 
{
  private Comparator comparator;

  public EdgeOrderer()
  {
    this(null);
  }

  /**
   * 
   * @param cmp the comparator to set
   */
  public EdgeOrderer(Comparator cmp)
  {
    setComparator(cmp);
  }

  /**
   * @return the comparator
   * @see #setComparator(Comparator)
 * @see Comparator
   */
  public Comparator getComparator()
  {
    return comparator;
  }
  /**
   * @param cmp the comparator to set
   */
  public void setComparator(Comparator cmp)
  {
    this.comparator=cmp;
  }

  /**
   * Nodes are reordered only within their own chain and never move between chains.
   */
  public void apply(LayoutGraph g,NodeLayer theLayer,ElementResolver o,GraphOperations opr)
  {
    for(int i=0; i<theLayer.size(); i++)
    {
      Config sequence=new Config(theLayer.getChain(i).getNodes().nodes());
      sequence.sort(comparator);
      theLayer.getChain(i).setSequence(sequence);
    }
  }
}
