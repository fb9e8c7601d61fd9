/*
 * Renders one diagram edge as a connector between the bounds of its start and end cells, styled by
 * the dependency object the edge carries. For an OverrideEdge holding a CellDependency, a relation
 * is built to pick an icon through the palette's PathFinder, and that relation is rebuilt when the
 * edge reports a change. applyStyle derives a type from the dependency's flags, then picks a
 * stroke from focus, dependency or violation state and selection, and a colour from selection,
 * cell visibility, type and the synthetic flag. Edges carrying a ZeroDependency are painted only
 * while selected or highlighted.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.ZeroDependency;
import com.miretra.util.FlagUtils;
import com.miretra.foundation.model.Relationship;
import com.miretra.widgets.layering.EditContext;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.relations.RelationBuilder;
import com.miretra.widgets.resources.PathFinder;
import com.miretra.widgets.graphview.Palette;

import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.ImageIcon;

public class StyledLayerNode extends ConnectorNode {

  protected final EditContext item;

  private Relationship icon;

  public StyledLayerNode(ViewSettings preferences, EditContext item) {

    super(preferences);

    this.item = item;

    // If building the relation fails, icon stays null and getIcon falls back to the base icon.
    try {
      if (item instanceof OverrideEdge && item.getUserObject() instanceof CellDependency) {
        CellDependency target = (CellDependency) item.getUserObject();
        icon = new RelationBuilder(target).toRelation();
      }
    }
    catch (Exception e) {
      this.icon = null;
    }

  }

  @Override
  protected ImageIcon getIcon() {
    
    if (item instanceof OverrideEdge && item.getUserObject() instanceof CellDependency) {
      // The change flag is cleared before rebuilding, so the relation is rebuilt once per change
      // and reused otherwise.
      if (((OverrideEdge) item).isChanged()) {
        ((OverrideEdge) item).setChanged(false);
        CellDependency target = (CellDependency) item.getUserObject();
        icon = new RelationBuilder(target).toRelation();
      }
    }
    
    if (icon != null) {
      // Whatever the PathFinder returns must be an ImageIcon for this cast to work.
      return (ImageIcon) PathFinder.forPalette(settings.getPalette()).iconFor(icon);
    } else
      return super.getIcon();
  }

  @Override
  protected boolean shouldPaint(PPaintContext paintContext) {
    boolean paint = super.shouldPaint(paintContext);
    if (paint) {
      // The base check must pass first. A ZeroDependency edge is then hidden unless it is selected
      // or highlighted.
      if (item.getUserObject() instanceof ZeroDependency) {
        if (!item.isSelected() && !item.isHighlighted())
          paint = false;
      }
    }

    return paint;
  }

  @Override
  protected boolean isPinned() {
    return item.isPinned();
  }

  @Override
  protected Rectangle getStartBounds() {
    // Both ends of the item must be LayerCell instances.
    return ((LayerCell) item.getStart()).getBounds().getBounds();
  }

  @Override
  protected Rectangle getEndBounds() {
    return ((LayerCell) item.getEnd()).getBounds().getBounds();
  }

  @Override
  protected boolean isSuppressed() {
    if (item.getUserObject() instanceof CellDependency
        && (((CellDependency) item.getUserObject()).isSynthetic() || !settings.isAnimated())) {
      return false;
    }
    return false;
  }

  @Override
  protected boolean hasEndpoints() {
    if (item == null)
      return false;

    // This needs a non-null item and non-null bounds at both ends.
    if (getStartBounds() == null || getEndBounds() == null)
      return false;

    return true;
  }

  @Override
  protected void applyStyle(Graphics2D g2, boolean focus) {

    boolean dependency = false;
    boolean violation = false;

    int type = 0;

    CellDependency relation = null;

    // ZeroDependency is tested first and is also cast to CellDependency. type stays 0 for other
    // user objects and for a CellDependency with no violations and no dependencies.
    if (item.getUserObject() instanceof ZeroDependency) {
      dependency = true;
      relation = (CellDependency) item.getUserObject();
      type = FlagUtils.classify(relation.getFlags(), 16777216, 67108864);
    } else if (item.getUserObject() instanceof CellDependency) {
      relation = (CellDependency) item.getUserObject();
      // Violations take precedence over a positive dependency count.
      if (relation.countViolations() > 0) {
        violation = true;
        type = FlagUtils.classify(relation.getFlags(), 16777216, 67108864);
      } else if (relation.getDependencyCount() > 0) {
        dependency = true;
        type = FlagUtils.classify(relation.getFlags(), 16777216, 67108864);
      }
    }

    Stroke stroke = strokeFor(type, violation, dependency, focus);

    Color color = colorFor(type, violation, dependency);

    g2.setStroke(stroke);

    g2.setColor(color);

  }

  private Stroke[] strokesFor(int dependencyBit) {
    boolean synthetic = false;

    if (item.getUserObject() instanceof CellDependency)
      synthetic = ((CellDependency) item.getUserObject()).isSynthetic();

    // Because && binds tighter than ||, this reads (bit != 1 && !selected) || !highlighted. If not
    // selected and not highlighted, the result is fineDash when bit != 1 and the edge is
    // synthetic, else dot. If selected but not highlighted, or highlighted and not selected with
    // bit != 1, the result is fatSolid. Any other case gives fatDash.
    if (dependencyBit != 1 && !item.isSelected() || !item.isHighlighted()) {
      if (!item.isSelected() && !item.isHighlighted()) {
        if (dependencyBit != 1 && synthetic)
          return fineDashStrokes;
        return dotStrokes;
      }
      return fatSolidStrokes;
    }
    return fatDashStrokes;
  }

  private Stroke strokeFor(int dependencyBit, boolean violations, boolean dependencies, boolean highlighted) {
    Stroke stroke;
    // Unfocused edges use plain stroke 0 for dependencies and 1 otherwise. Focused edges use index
    // 1 of the chosen set for dependencies or violations, else index 0.
    if (!highlighted) {
      if (dependencies) {
        stroke = plainStrokes[0];
      } else
        stroke = plainStrokes[1];
    } else {
      Stroke[] found = strokesFor(dependencyBit);
      if (dependencies) {
        stroke = found[1];
      } else if (violations) {
        stroke = found[1];
      } else {
        stroke = found[0];
      }
    }
    return stroke;
  }

  private Color colorFor(int dependencyBit, boolean violations, boolean dependencies) {
    boolean synthetic = false;

    if (item.getUserObject() instanceof CellDependency)
      synthetic = ((CellDependency) item.getUserObject()).isSynthetic();

    Color color;

    // The selection colour wins when the item is selected or either end cell is visible. Otherwise
    // type 1 or 3 gives purple, then synthetic dependencies and synthetic violations get their own
    // colours.
    if (item.isSelected() || item.getStart().isVisible() || item.getEnd().isVisible()) {
      color = Palette.selectionBackground;
    } else if (dependencyBit == 1 || dependencyBit == 3) {
      color = Palette.purpleColors[0];
    } else {
      if (dependencies && synthetic)
        color = syntheticDependencyColor;
      else if (violations && synthetic)
        color = syntheticViolationColor;
      else
        color = ((CellOverride) item.getUserObject()).isCounted() ? overrideColor : defaultColor;
    }
    return color;
  }

}
