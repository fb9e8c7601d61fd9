package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.Restructurer;
import com.miretra.util.options.Options;

import javax.swing.JFrame;

/**
 * The context of a browser showing one model, for the code map tests: its changes go through a
 * restructurer of its own, it shows the layering given, and its dialogs have no owner.
 */
public class TestContext extends BrowserContext {

  final Restructurer restructurer;

  /** The layering the code map shows, or null. */
  LayeringSystem layering;

  public TestContext(ModelComponent m) {
    super(null);
    restructurer = new Restructurer(m, new ActionSequence("plan", m.view.getLabel()));
  }

  public ModelComponent getModel() {
    return restructurer.getModel();
  }

  public Restructurer getRestructuring() {
    return restructurer;
  }

  public LayeringSystem getLayeringModel() {
    return layering;
  }

  public JFrame getFrame() {
    return null;
  }

  public Options getPreferences() {
    return new Options();
  }
}
