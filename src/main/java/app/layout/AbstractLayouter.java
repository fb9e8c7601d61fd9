package app.layout;

import layout.grouping.GroupingLayouter;

/**
 * Base of the layouters that run their core algorithm inside a fixed set of stages. From the
 * outside in these are the layout stage (hides group nodes, a {@link GroupingLayouter} by
 * default), the component layouter, the label layouter, the self-loop layouter, the orientation
 * layouter and the edge router. A stage that is disabled or <code>null</code> is left out.
 * Subclasses write {@link #canLayoutCore(LayoutGraph)} and {@link #doLayoutCore(LayoutGraph)}.
 */
public abstract class AbstractLayouter implements LayouterKeys {

  private ChainedLayouter layoutStage = new GroupingLayouter();
  private boolean layoutStageEnabled = true;
  private ChainedLayouter componentLayouter;
  private boolean componentLayouterEnabled = true;
  private ChainedLayouter labelLayouter = new LabelLayouter();
  private boolean labelingEnabled = false;
  private ChainedLayouter selfLoopLayouter = new SelfLoopLayouter();
  private boolean selfLoopLayouterEnabled = true;
  private ChainedLayouter orientationLayouter = new PartitionOrientation();
  private boolean orientationLayouterEnabled = true;
  private ChainedLayouter router;
  private byte portStyle;

  protected AbstractLayouter() {
  }

  /**
   * Puts the stages back to their defaults: grouping, self-loop and orientation stages on,
   * labeling off, no component layouter and no router.
   */
  protected void init() {
    layoutStage = new GroupingLayouter();
    layoutStageEnabled = true;
    componentLayouter = null;
    labelLayouter = new LabelLayouter();
    labelingEnabled = false;
    selfLoopLayouter = new SelfLoopLayouter();
    selfLoopLayouterEnabled = true;
    orientationLayouter = new PartitionOrientation();
    orientationLayouterEnabled = true;
    router = null;
  }

  /**
   * Whether the core algorithm can lay out the graph as the stages hand it over.
   */
  protected abstract boolean canLayoutCore(LayoutGraph graph);

  /**
   * Runs the core algorithm on the graph as the stages hand it over.
   */
  protected abstract void doLayoutCore(LayoutGraph graph);

  public boolean canLayout(LayoutGraph graph) {
    return buildChain().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    buildChain().doLayout(graph);
  }

  /**
   * Links the enabled stages, each one the child of the stage before it, with the core last.
   */
  private LayouterKeys buildChain() {
    LayouterKeys chain = new LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    };
    chain = wrap(router, router != null, chain);
    chain = wrap(orientationLayouter, orientationLayouterEnabled, chain);
    chain = wrap(selfLoopLayouter, selfLoopLayouterEnabled, chain);
    chain = wrap(labelLayouter, labelingEnabled, chain);
    chain = wrap(componentLayouter, componentLayouterEnabled, chain);
    chain = wrap(layoutStage, layoutStageEnabled, chain);
    return chain;
  }

  private static LayouterKeys wrap(ChainedLayouter stage, boolean enabled, LayouterKeys inner) {
    if (stage == null || !enabled) {
      return inner;
    }
    stage.addChild(inner);
    return stage;
  }

  public ChainedLayouter getLayoutStage() {
    return layoutStage;
  }

  public void setLayoutStage(ChainedLayouter layoutStage) {
    this.layoutStage = layoutStage;
  }

  public void setStageEnabled(boolean enabled) {
    this.layoutStageEnabled = enabled;
  }

  public boolean isStageEnabled() {
    return layoutStageEnabled;
  }

  public void setComponentLayouterEnabled(boolean enabled) {
    this.componentLayouterEnabled = enabled;
  }

  public boolean isComponentLayouterEnabled() {
    return componentLayouterEnabled;
  }

  public ChainedLayouter getLabelLayouter() {
    return labelLayouter;
  }

  public void setLabelLayouter(ChainedLayouter labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  public boolean isLabelingEnabled() {
    return labelingEnabled;
  }

  public void setLabelingEnabled(boolean enabled) {
    this.labelingEnabled = enabled;
  }

  public ChainedLayouter getSelfLoopLayouter() {
    return selfLoopLayouter;
  }

  public boolean isSelfLoopLayouterEnabled() {
    return selfLoopLayouterEnabled;
  }

  public void setSelfLoopLayouterEnabled(boolean enabled) {
    this.selfLoopLayouterEnabled = enabled;
  }

  public ChainedLayouter getOrientationLayouter() {
    return orientationLayouter;
  }

  public void setOrientationLayouter(ChainedLayouter orientationLayouter) {
    this.orientationLayouter = orientationLayouter;
  }

  public void setOrientationLayouterEnabled(boolean enabled) {
    this.orientationLayouterEnabled = enabled;
  }

  /**
   * The edge router runs right around the core; <code>null</code> means no routing stage.
   */
  public ChainedLayouter getRouter() {
    return router;
  }

  public void setRouter(ChainedLayouter router) {
    this.router = router;
  }

  public boolean isRouting() {
    return router != null;
  }

  public byte getPortStyle() {
    return portStyle;
  }
}
