package app.layout;

/**
 * LayoutStage that can be chained with other layout stages.
 */
public interface ChainedLayouter extends LayouterKeys
{

  /**
   * Sets the next <code>LayouterKeys</code> instance that will be applied by
   * the receiver.
   * 
   * @param childCore The next <code>LayouterKeys</code> that will perform
   * layout with the layout graph.
   */
  void addChild(LayouterKeys childCore);

  /**
   * Returns the next <code>LayouterKeys</code> instance that will be applied
   * by the receiver.
   * 
   * @return The next core that will perform layout.
   */
  LayouterKeys getChild();
}
