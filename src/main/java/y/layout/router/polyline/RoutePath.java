package y.layout.router.polyline;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.graph.Edge;
import app.layout.PortSide;

/**
 * Describes the path of an edge through the graph.
 */
public class RoutePath
{
  private final ArrayList steps;
  private final double cost;
  private final Edge edge;

  public RoutePath(Edge edge, List pathSteps, double cost)
  {
    this.edge = edge;
    // A given ArrayList is kept and shared with the caller; other lists are copied.
    steps = pathSteps instanceof ArrayList ? (ArrayList) pathSteps : new ArrayList(pathSteps);
    this.cost = cost;
  }

  /**
   * Builds one step per run of consecutive items on the same node. The cost is always 0.
   */
  RoutePath(Edge edge, List items)
  {
    final boolean cancelled=PolylineRouter.cancelled;

    this.edge = edge;
    this.steps = new ArrayList();
    this.cost = 0;
    PathStep previousStep = null;
    RoutingNode previous = null;
    int pathIndex = 0;
    boolean first = true;
    for (Iterator it = items.iterator(); it.hasNext();)
    {
      PathItem item = (PathItem) it.next();
      // A leading item with a range below 1e-6 only seeds the previous node and step and adds no
      // step of its own.
      if (previous == null && item.getRange().length()<1.0e-6)
      {
          previous = item.getNode();
          previousStep = new PathStep(previous);
          if (!cancelled) continue;
      }
      if (previous == null || item.getNode() != previous)
      {
        previous = item.getNode();
        PathStep step = new PathStep(item.getNode());
        step.setPrevious(previousStep);
        PortSide side = item.getSide();
        step.setSide(side);

        // the first step only gets its start segment
        boolean startOnly = false;
        // The first step's start is the range end when the side is missing, otherwise the
        // range start. It gets no route state unless cancelled.
        if (first)
        {
          double start = side == null
                  ? item.getRange().getHigh() 
                  : item.getRange().getLow();
          step.setBorder(new CellBorder(item.getPosition(), item.getPosition(), start, side != null && side.isHorizontal()));
          first = false;
          startOnly = !cancelled || previousStep == null;
        }

        if (!startOnly)
        {
          RoutingNode.Side side2 = RoutingNode.Side.fromPositionValue(side);
          CellBorder sideEdge = item.getNode().getSideSegment(side2);
          step.setBorder(sideEdge);

          // Once a bend is set, it carries on to every later step; a change of side also sets it.
          step.setBend(previousStep.isBend() || previousStep.getSide() != side);
          EdgeRouteState edgeState = new EdgeRouteState(edge,previousStep.getNode(), previousStep.getBorder(), step.getBorder(), previousStep.getSide(), step.getSide(), pathIndex);
          step.setRouteState(edgeState);
          // Advances by each state's node count so later states get consecutive indices.
          pathIndex += edgeState.getNodeCount();
        }
        previousStep = step;
        steps.add(step);
        // When cancelled, stops after the first added step.
        if (cancelled) break;
      }
    }
  }

  /**
   * Returns the edge that was routed along this path.
   * @return the edge that was routed along this path
   */
  public Edge getEdge()
  {
    return edge;
  }

  ArrayList getSteps()
  {
    return steps;
  }

  /**
   * Returns the cost of this path.
   * @return the cost of this path
   */
  public double getCost()
  {
    return cost;
  }

  /**
   * Gets the path step with the given index.
   * @param index index of the path step to retrieve
   * @return The path step.
   */
  public PathStep getStep(int index)
  {
    return (PathStep) steps.get(index);
  }
  
  /**
   * Sets the path step at the given index to the given path step.
   * @param index index of the path step to replace
   * @param step the new path step to be placed at the specified position
   */
  public void setStep(int index, PathStep step)
  {
    steps.set(index, step);
  }

  /**
   * Gets the index of the given path step.
   * @param step node to search for
   * @return The index of the specified node or -1 if step is not part of the path
   */
  public int indexOfStep(PathStep step)
  {
    return steps.indexOf(step);
  }

  /**
   * Gets the number of steps.
   * @return The number of steps.
   */
  public int stepCount()
  {
    return steps.size();
  }

  @Override
  public String toString()
  {
	// Read once; when set, only the first step's node id is printed.
	final boolean cancelled=PolylineRouter.cancelled;

    NumberFormat fmt = NumberFormat.getNumberInstance();
    fmt.setMaximumFractionDigits(2);

    StringBuffer sb = new StringBuffer();
    sb.append(edge).append(": ");
    for (int i = 0; i < steps.size(); i++)
    {
      PathStep step = (PathStep) steps.get(i);
      sb.append(" << ").append(step.getNode().getInstanceId());
      if (cancelled) break;
      CellBorder e = step.getBorder();
      if (e != null)
      {
        sb.append(" [").append(e.getCoordinate()).append(" ").append(e.getInterval()).append("]");
      }
      sb.append(" (cost ").append(fmt.format(step.getCost())).append(")");
      if (cancelled) break;
    }
    return sb.toString();
  }
}
