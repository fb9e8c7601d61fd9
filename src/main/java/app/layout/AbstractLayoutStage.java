/*
 * Base for a layout stage with at most one successor, which subclasses reach through doLayoutCore
 * and canLayoutCore; without a successor nothing further runs and canLayout reports true.
 */
package app.layout;

public abstract class AbstractLayoutStage implements ChainedLayouter {
  private LayouterKeys next;

  public AbstractLayoutStage() {
    this(null);
  }

  public AbstractLayoutStage(LayouterKeys next) {
    this.next = next;
  }

  public void addChild(LayouterKeys next) {
    this.next = next;
  }

  public LayouterKeys getChild() {
    return next;
  }

  protected void doLayoutCore(LayoutGraph layoutGraph) {
    if (next != null) {
      next.doLayout(layoutGraph);
    }
  }

  protected boolean canLayoutCore(LayoutGraph layoutGraph) {
    if (next != null) {
      return next.canLayout(layoutGraph);
    }
    return true;
  }

}
