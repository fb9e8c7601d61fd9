package y.layout.router.polyline;

/**
 * The weights of the costs that the path search adds for each criterion a route breaks, in units
 * of route length. A search that finds no route relaxes a copy of them and tries again.
 */
public class PenaltySettings {

  private int edgeCrossingPenalty = 50;
  private int nodeCrossingPenalty = 100000;
  private int groupNodeCrossingPenalty = 50000;
  private int labelCrossingPenalty = 500;
  private int nodeDistancePenalty = 30;
  private int groupNodeDistancePenalty = 30;
  private int edgeDistancePenalty = 30;
  private int segmentLengthPenalty = 10;
  private int cornerDistancePenalty = 10;
  private int monotonyPenalty = 10;
  private int orthogonalityPenalty = 10;
  private int bendPenalty = 20;
  private int bendDistancePenalty = 10;
  private int turnPenalty = 10;
  private int preferredTurnPenalty = 0;
  private int partitionCellPenalty = 1000;
  private double weight = 1;

  /** The cost of crossing another edge. */
  public int getEdgeCrossingPenalty() {
    return edgeCrossingPenalty;
  }

  public void setEdgeCrossingPenalty(final int edgeCrossingPenalty) {
    this.edgeCrossingPenalty = edgeCrossingPenalty;
  }

  /** The cost of crossing a node. */
  public int getNodeCrossingPenalty() {
    return nodeCrossingPenalty;
  }

  public void setNodeCrossingPenalty(final int nodeCrossingPenalty) {
    this.nodeCrossingPenalty = nodeCrossingPenalty;
  }

  /** The cost of crossing a group node. */
  public int getGroupNodeCrossingPenalty() {
    return groupNodeCrossingPenalty;
  }

  public void setGroupNodeCrossingPenalty(final int groupNodeCrossingPenalty) {
    this.groupNodeCrossingPenalty = groupNodeCrossingPenalty;
  }

  /** The cost of crossing a label. */
  public int getLabelCrossingPenalty() {
    return labelCrossingPenalty;
  }

  public void setLabelCrossingPenalty(final int labelCrossingPenalty) {
    this.labelCrossingPenalty = labelCrossingPenalty;
  }

  /** The cost of passing a node closer than the minimum distance. */
  public int getNodeDistancePenalty() {
    return nodeDistancePenalty;
  }

  public void setNodeDistancePenalty(final int nodeDistancePenalty) {
    this.nodeDistancePenalty = nodeDistancePenalty;
  }

  /** The cost of passing a group border closer than the minimum distance. */
  public int getGroupNodeDistancePenalty() {
    return groupNodeDistancePenalty;
  }

  public void setGroupNodeDistancePenalty(final int groupNodeDistancePenalty) {
    this.groupNodeDistancePenalty = groupNodeDistancePenalty;
  }

  /** The cost of running closer to another edge than the minimum distance. */
  public int getEdgeDistancePenalty() {
    return edgeDistancePenalty;
  }

  public void setEdgeDistancePenalty(final int edgeDistancePenalty) {
    this.edgeDistancePenalty = edgeDistancePenalty;
  }

  /** The cost of a segment shorter than the minimum length. */
  public int getSegmentLengthPenalty() {
    return segmentLengthPenalty;
  }

  public void setSegmentLengthPenalty(final int segmentLengthPenalty) {
    this.segmentLengthPenalty = segmentLengthPenalty;
  }

  /** The cost of a bend near a node corner. */
  public int getCornerDistancePenalty() {
    return cornerDistancePenalty;
  }

  public void setCornerDistancePenalty(final int cornerDistancePenalty) {
    this.cornerDistancePenalty = cornerDistancePenalty;
  }

  /** The cost of a route that turns away from its target. */
  public int getMonotonyPenalty() {
    return monotonyPenalty;
  }

  public void setMonotonyPenalty(final int monotonyPenalty) {
    this.monotonyPenalty = monotonyPenalty;
  }

  /** The cost of a segment that is not horizontal or vertical. */
  public int getOrthogonalityPenalty() {
    return orthogonalityPenalty;
  }

  public void setOrthogonalityPenalty(final int orthogonalityPenalty) {
    this.orthogonalityPenalty = orthogonalityPenalty;
  }

  /** The cost of each bend. */
  public int getBendPenalty() {
    return bendPenalty;
  }

  public void setBendPenalty(final int bendPenalty) {
    this.bendPenalty = bendPenalty;
  }

  /** The cost of a bend near a node. */
  public int getBendDistancePenalty() {
    return bendDistancePenalty;
  }

  public void setBendDistancePenalty(final int bendDistancePenalty) {
    this.bendDistancePenalty = bendDistancePenalty;
  }

  /** The cost of each turn. */
  public int getTurnPenalty() {
    return turnPenalty;
  }

  public void setTurnPenalty(final int turnPenalty) {
    this.turnPenalty = turnPenalty;
  }

  /** The cost of a turn to the side that is not preferred. */
  public int getPreferredTurnPenalty() {
    return preferredTurnPenalty;
  }

  public void setPreferredTurnPenalty(final int preferredTurnPenalty) {
    this.preferredTurnPenalty = preferredTurnPenalty;
  }

  /** The cost of leaving a partition grid cell and entering it again. */
  public int getPartitionCellPenalty() {
    return partitionCellPenalty;
  }

  /** The factor by which label costs are weighed. */
  public double getWeight() {
    return weight;
  }

  /** Returns an independent copy of these settings. */
  public PenaltySettings copy() {
    final PenaltySettings copy = new PenaltySettings();
    copy.edgeCrossingPenalty = edgeCrossingPenalty;
    copy.nodeCrossingPenalty = nodeCrossingPenalty;
    copy.groupNodeCrossingPenalty = groupNodeCrossingPenalty;
    copy.labelCrossingPenalty = labelCrossingPenalty;
    copy.nodeDistancePenalty = nodeDistancePenalty;
    copy.groupNodeDistancePenalty = groupNodeDistancePenalty;
    copy.edgeDistancePenalty = edgeDistancePenalty;
    copy.segmentLengthPenalty = segmentLengthPenalty;
    copy.cornerDistancePenalty = cornerDistancePenalty;
    copy.monotonyPenalty = monotonyPenalty;
    copy.orthogonalityPenalty = orthogonalityPenalty;
    copy.bendPenalty = bendPenalty;
    copy.bendDistancePenalty = bendDistancePenalty;
    copy.turnPenalty = turnPenalty;
    copy.preferredTurnPenalty = preferredTurnPenalty;
    copy.partitionCellPenalty = partitionCellPenalty;
    copy.weight = weight;
    return copy;
  }
}
