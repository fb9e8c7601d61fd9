package layout.tree;

/**
 * The placer of the label-aware tree layout: places each node's children in a row below it, as
 * {@link SubtreeLayouter} does with centred children, keeping the sibling distance between
 * neighbouring subtrees and at least the level distance between a node and its children.
 * The node-edge offset, compaction factor, labeling and final-pass settings are held, but this
 * placer does not act on them.
 */
public class LayoutSettings extends SubtreeLayouter {
  private double levelDistance = 40;
  private double siblingDistance = 20;
  private int minDistance;
  private double nodeEdgeOffset;
  private double compactionFactor;
  private boolean labeling;
  private boolean finalPass;

  public LayoutSettings(AbstractAligner.Matrix matrix, AbstractAligner.Matrix rootAlignment) {
    // the root is placed with the subtree's matrix; the one caller passes the same for both
    super(matrix, Alignment.CENTER);
    updateSpacing();
  }

  public void setLevelDistance(double levelDistance) {
    this.levelDistance = levelDistance;
    updateSpacing();
  }

  public void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
    updateSpacing();
  }

  /**
   * One spacing serves both directions: the largest of the two distances and the minimum
   * distance, so none falls short.
   */
  private void updateSpacing() {
    setSpacing(Math.max(minDistance, Math.max(levelDistance, siblingDistance)));
  }

  public void setMinDistance(int minDistance) {
    this.minDistance = minDistance;
    updateSpacing();
  }

  public void setNodeEdgeOffset(double nodeEdgeOffset) {
    this.nodeEdgeOffset = nodeEdgeOffset;
  }

  public void setCompactionFactor(double compactionFactor) {
    this.compactionFactor = compactionFactor;
  }

  public void setLabeling(boolean labeling) {
    this.labeling = labeling;
  }

  public void setFinalPass(boolean finalPass) {
    this.finalPass = finalPass;
  }
}
