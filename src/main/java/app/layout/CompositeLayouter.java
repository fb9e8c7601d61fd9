package app.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Composite layout stage combining several layout stages that are applied
 * subsequently.
 * 
 * <pre>
 * CompositeLayouter compositeLayouter = new CompositeLayouter();
 * compositeLayouter.addLayouter(Layouter1);
 * ...
 * compositeLayouter.addLayouter(LayouterN);
 * ...
 * compositeLayouter.doLayout(graph);
 * </pre>
 */
public class CompositeLayouter implements LayouterKeys
{
  List layouters = new ArrayList();

  public CompositeLayouter()
  {
  }

  /**
   * Creates a composite that applies the two given layouters in this order.
   */
  public CompositeLayouter(LayouterKeys first, LayouterKeys second)
  {
    addLayouter(first);
    addLayouter(second);
  }

  /**
   * @return Whether all aggregated layouters can layout the given graph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    // An empty list yields true. The loop stops at the first layouter that refuses the graph.
    boolean result = true;
    for(Iterator iter = layouters.iterator(); iter.hasNext();)
    {
      if(!((LayouterKeys) iter.next()).canLayout(graph))
      {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Applies all aggregated layouters in the order they have been added to the
   * receiver.
   */
  public void doLayout(LayoutGraph graph)
  {
    // With no layouters the graph is left unchanged.
    if(layouters.size() > 0)
    {
      for(Iterator iter = layouters.iterator(); iter.hasNext();)
      {
        // Each layouter works on the graph as the previous one left it, so the order of addition
        // is the order of application.
        LayouterKeys layouter = (LayouterKeys) iter.next();
        // apply layouter
        layouter.doLayout(graph);
      }
    }
  }

  /**
   * Adds the given layouter to the receivers list of layouters that shall be
   * applied to the graph
   * 
   * @param layouter The given layouter to be appended to the list of layouters.
   */
  public void addLayouter(LayouterKeys layouter)
  {
    layouters.add(layouter);
  }

  /**
   * Adds the given list of layouters to the receiver.
   * 
   * @param layouters The layouters to add.
   */
  public void addLayouters(List layouters)
  {
    // The whole list is checked before anything is added, so a rejected list leaves the receiver
    // unchanged.
    checkAllLayouters(layouters);
    this.layouters.addAll(layouters);
  }

  /**
   * Returns the list of layouters associated with the receiver.<br>
   * This list is not a copy of the internal list, so one can query and modify
   * the configuration of these layouters.
   * 
   * @return The list of layouters that will be applied by the receiver.
   */
  public List getLayouters()
  {
    // This is the live internal list, so changes to it affect later layout calls.
    return this.layouters;
  }

  /**
   * Sets the given list of layouters as internal list of layouters of the
   * receiver.
   * 
   * @param layouters The layouters to set.
   */
  public void setLayouters(List layouters)
  {
    // The given list object itself becomes the internal list, so later changes by the caller show
    // up here. It is checked first, so a rejected list keeps the old one in place.
    checkAllLayouters(layouters);
    this.layouters = layouters;
  }

  /**
   * Removes all of the layouters in the list of layouters.
   */
  public void clearLayouters()
  {
    this.layouters.clear();
  }

  /**
   * Checks whether the given List contains <code>Layouter</code>
   * implementations only.
   * 
   * @param layouters The list to check.
   * @throws IllegalArgumentException if the List does not contain
   * <code>Layouter</code> implementations only.
   */
  private static void checkAllLayouters(final List layouters)
  {
    for(Iterator it = layouters.iterator(); it.hasNext();)
    {
      // A null element fails instanceof, so lists containing null are rejected.
      if(!(it.next() instanceof LayouterKeys))
      {
        throw new IllegalArgumentException(
            "Given list does not contain Layouter objects only.");
      }
    }
  }
}
