/*
 * Shows the breakout of a dependency selected in a layering diagram, split into two side views
 * that each get their own pattern highlighter. createViewer stores the selection it was built
 * from. While a component is attached the windowlet listens to the runtime for edits. When an edit
 * concerns the same layering, the stored selection is navigated to again, so the breakout is
 * rebuilt from the current state.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.windowlets.composition.BreakoutWindowlet;
import com.miretra.seaview.browser.windowlets.diagrams.patterns.ComponentSupplier;
import com.miretra.seaview.browser.windowlets.diagrams.patterns.PatternHighlighter;
import com.miretra.widgets.relations.RelationBuilder;

import java.awt.Component;

import org.jdom.Element;

public class DiagramEdgeViewerWindowlet extends BreakoutWindowlet implements EditListener {

  /**
   * Last selection shown, kept so editPerformed can replay it; attach clears it.
   */
  private LayeringSelection breakout;

  class EdgeViewSupplier implements ComponentSupplier {

    /**
     * Side of the breakout view, 0 or 1.
     */
    byte side;


    public EdgeViewSupplier(byte side) {
      super();

      this.side = side;

    }

    public Component getComponent() {

      // The breakout view is looked up on each call, so the supplier always reflects the current
      // view.
      return breakoutView.getSideView(side);
    }

    public Element2 getModel() {

      return breakoutView.getSideView(side).getElement();

    }

  }

  public DiagramEdgeViewerWindowlet(ModelHub browser, Element config) {

    super(browser, config);

    // One highlighter per side, each reading its component and model through a supplier bound to
    // side 0 or side 1.
    new PatternHighlighter(
        browser.getBrowser().getWorkspace().getLanguage().getPatternProvider(),
        browser.getModel(), new EdgeViewSupplier((byte) 0));

    new PatternHighlighter(
        browser.getBrowser().getWorkspace().getLanguage().getPatternProvider(),
        browser.getModel(), new EdgeViewSupplier((byte) 1));

  }

  @Override
  protected String getEmptyMessage() {

    return "Select a dependency in the diagram to view its breakout";

  }

  @Override
  protected boolean isSelectionEnabled() {
    return false;
  }

  @Override
  protected boolean isDetailEnabled() {
    return false;
  }

  @Override
  protected RelationBuilder createViewer(BrowserEvent e) {

    // Events reaching here are expected to be LayeringSelection; any other type fails the cast.
    LayeringSelection ls = (LayeringSelection) e;

    breakout = ls;

    return new RelationBuilder(
        (CellDependency) ls.getUniqueDiagram(), false);

  }

  @Override
  protected void detach(ModelComponent element) {

    // The runtime may be absent, in which case there is nothing to unregister from.
    MutableRuntime runtime = this.browser.getCollabHolder().getRuntime();

    if (runtime != null)
      runtime.removeListener(this);

    super.detach(element);

  }

  @Override
  protected void attach(ModelComponent c) {

    // Cleared before attaching, so an edit arriving before the next selection does not replay a
    // selection from the previous component.
    breakout = null;

    if (c != null) {

      MutableRuntime runtime = this.browser.getCollabHolder().getRuntime();

      if (runtime != null) {

        runtime.addListener(this);

      }

    }

    super.attach(c);
  }


  /**
   * Replays only when the edit's selected model is the same layering object as the stored
   * selection's; edits elsewhere are ignored.
   */
  public void editPerformed(EditContext context) {

    if (breakout != null
        && breakout.getLayering() == context.getSelectedModel()) {

      super.navigated(breakout);

    }

  }

}
