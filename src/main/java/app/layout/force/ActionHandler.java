/*
 * Single-method callback given a node state, a layout context and a mutable result point.
 */
package app.layout.force;

interface ActionHandler {
  public void apply(ForceLayout.NodeState state, LayoutContext context, MutablePoint result);
}
