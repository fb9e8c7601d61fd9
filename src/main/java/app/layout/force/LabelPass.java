/*
 * One-method pass run with a layout context and a force layout.
 */
package app.layout.force;

public interface LabelPass {
  public void process(LayoutContext ctx, ForceLayout layout);
}
