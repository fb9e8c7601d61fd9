package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;

import app.layout.PortSide;

/**
 * One step of a route through the cells of the partition: the cell that is entered, the border and
 * side through which it is entered, and the costs of the path up to here. During the search the
 * steps are the labels of the queue; a found route is the chain of its steps.
 */
public class PathStep {

  private final RoutingNode node;
  private PathStep previous;
  private PathStep next;
  private CellBorder border;
  private PortSide side;
  private EdgeRouteState routeState;
  private double cost;
  private double estimate;
  private boolean inQueue;
  private boolean bend;
  private boolean fixed;

  /** The entry of this step in the search queue, or null when it is not queued. */
  PriorityQueue.HeapEntry heapEntry;
  /** The path of segments that the edge distance criterion recorded up to this step. */
  ArrayList path;
  /** The step that owns the recorded paths that this step shares. */
  PathStep pathInfoOwner;
  /** The recorded paths of the other edges, by the cell they start at. */
  HashMap pathsByNode;
  /** The side ranges that the crossing criterion recorded for this step. */
  ArrayList sideRanges;

  public PathStep(final RoutingNode node) {
    this.node = node;
  }

  /** The cell entered by this step. */
  public RoutingNode getNode() {
    return node;
  }

  public PathStep getPrevious() {
    return previous;
  }

  public void setPrevious(final PathStep previous) {
    this.previous = previous;
  }

  public PathStep getNext() {
    return next;
  }

  public void setNext(final PathStep next) {
    this.next = next;
  }

  /** The border, or the part of a cell side, through which the cell is entered. */
  public CellBorder getBorder() {
    return border;
  }

  public void setBorder(final CellBorder border) {
    this.border = border;
  }

  /** The side of the cell through which it is entered. */
  public PortSide getSide() {
    return side;
  }

  public void setSide(final PortSide side) {
    this.side = side;
  }

  public EdgeRouteState getRouteState() {
    return routeState;
  }

  public void setRouteState(final EdgeRouteState routeState) {
    this.routeState = routeState;
  }

  /** The cost of the path from the source up to this step. */
  public double getCost() {
    return cost;
  }

  public void setCost(final double cost) {
    this.cost = cost;
  }

  /** The estimated cost from this step to the target. */
  public double getEstimate() {
    return estimate;
  }

  public void setEstimate(final double estimate) {
    this.estimate = estimate;
  }

  public boolean isInQueue() {
    return inQueue;
  }

  public void setInQueue(final boolean inQueue) {
    this.inQueue = inQueue;
  }

  /** True when the route has bent at or before this step. */
  public boolean isBend() {
    return bend;
  }

  public void setBend(final boolean bend) {
    this.bend = bend;
  }

  /** True when this step may not be left in another direction. */
  public boolean isFixed() {
    return fixed;
  }

  public void setFixed(final boolean fixed) {
    this.fixed = fixed;
  }

  /** The first step of a route has no previous step. */
  public boolean isStart() {
    return previous == null;
  }

  /** The last step of a route has no next step. */
  public boolean isTerminal() {
    return next == null;
  }
}
