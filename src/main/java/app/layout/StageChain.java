/*
 * Runs a list of layout stages as a single stage. Each doLayout call links every stage to the next
 * through addChild, gives the last stage this chain's own child, and then starts the first stage.
 * An empty list fails with an index error.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

public class StageChain extends AbstractLayoutStage {
  private List stages;

  public StageChain() {
    this.stages = new ArrayList();
  }

  public StageChain(ChainedLayouter stage1, ChainedLayouter stage2) {
    this();
    this.stages.add(stage1);
    this.stages.add(stage2);
  }

  public void addFirst(ChainedLayouter priorityStage) {
    stages.add(0, priorityStage);
  }

  public List getStages() {
    return stages;
  }

  public void addStage(ChainedLayouter stage) {
    stages.add(stage);
  }

  /**
   * Reports true without consulting any stage.
   */
  public boolean canLayout(LayoutGraph layoutGraph) {
    return true;
  }

  public void doLayout(LayoutGraph layoutGraph) {
    for (int i = 0; i < stages.size() -1; i++) {
      getStage(i).addChild(getStage(i + 1));
      if (LayoutGraph.loopBreakFlag) {
        return;
      }
    }
    getStage(stages.size() - 1).addChild(getChild());
    getStage(0).doLayout(layoutGraph);
  }

  private ChainedLayouter getStage(int i) {
    return (ChainedLayouter) stages.get(i);
  }
}
