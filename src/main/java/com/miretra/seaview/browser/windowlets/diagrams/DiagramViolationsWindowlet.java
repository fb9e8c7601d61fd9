/*
 * Lists architecture-diagram violations in a panel that reads the diagram back from this windowlet
 * through getRuntime. The diagram is set when a LayeringSelection is navigated to and cleared when
 * content loads. The panel is refreshed on navigation, on each edit of the listened runtime, on
 * load and on refresh.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;

import java.awt.Component;

import org.jdom.Element;

/**
 * The violations of the project's architecture diagrams, of all of them or of the one last
 * navigated to, shown again after each edit of the diagrams.
 */
public class DiagramViolationsWindowlet extends AbstractWindowlet implements DiagramView, EditListener {

  private final ViolationsPanel panel;

  /**
   * The diagram last navigated to; null before any selection, after a load, or when the selection
   * is no LayeringRuntime.
   */
  private LayeringRuntime runtime;

  /**
   * The runtime this is registered on, kept so the listener can be removed when another model
   * loads.
   */
  private MutableRuntime listened;

  public DiagramViolationsWindowlet(ModelHub host, Element config) {
    super(host, config, false);
    panel = new ViolationsPanel(this, null, this, getDefaultTitle(), null);
  }

  public Component getContent() {
    return panel;
  }

  public String getDefaultTitle() {
    return "Violations";
  }

  public LayeringRuntime getRuntime() {
    return runtime;
  }

  public void navigated(BrowserEvent e) {
    if (e instanceof LayeringSelection) {
      LayerCollection diagram = ((LayeringSelection) e).getLayering();
      // A collection that is no runtime clears the diagram rather than keeping the previous one.
      runtime = diagram instanceof LayeringRuntime ? (LayeringRuntime) diagram : null;
      panel.refresh();
    }
  }

  public void editPerformed(EditContext edit) {
    panel.refresh();
  }

  protected void loadContent(ModelComponent model) {
    // Unregistering first stops edits of the earlier runtime from refreshing this panel and avoids
    // registering twice.
    if (listened != null)
      listened.removeListener(this);
    listened = browser.getCollabHolder().getRuntime();
    if (listened != null)
      listened.addListener(this);
    // The old selection may belong to the earlier model, so it is dropped.
    runtime = null;
    panel.refresh();
  }

  protected void refreshContent(ModelComponent model) {
    panel.refresh();
  }

  public Fragment getHiSelection() {
    return panel.getHiSelection();
  }
}
