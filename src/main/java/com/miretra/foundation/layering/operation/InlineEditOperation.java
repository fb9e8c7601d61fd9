/*
 * Shows a borderless text field over the diagram to edit a runtime cell's pattern or name in
 * place. The constructor fills the field from the pattern or the name, chosen by patternMode, and
 * registers key, focus and canvas wheel listeners; apply only opens the dialog. Enter commits the
 * text and closes the field, while Escape, focus loss or a wheel turn close it without committing.
 * Each close path disposes the dialog and detaches the key and wheel listeners. canApply becomes
 * true only after a commit that actually changed something.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.logging.HeadwayLogger;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * Operation to edit a cell's name or pattern in place.
 * 
 */
public class InlineEditOperation extends EditContext {

  private LayerCollection node;
  private RuntimeCell cell;
  private Point location;
  private Rectangle bounds;
  private final JDialog editor = new JDialog();
  private final JTextField textField;
  private PCanvas canvas;
  private boolean patternMode;
  /**
   * Set only by commit after a real change, and returned by canApply.
   */
  private boolean changed = false;
  private KeyListener keyListener = new KeyHandler();
  private PBasicInputEventHandler mouseHandler = new MouseWheelHandler();

  public InlineEditOperation(Container menuHost, LayerCollection node, RuntimeCell cell, java.awt.Point location,
      Rectangle bounds, boolean patternMode, PCanvas canvas) {
    this.canvas = canvas;
    this.node = node;
    this.cell = cell;
    this.location = location;
    this.bounds = bounds;
    textField = new JTextField();

    if (patternMode) {
      textField.setText(this.cell.getPattern().getPattern());
      this.patternMode = true;
    }
    else {
      textField.setText(this.cell.getName());
      this.patternMode = false;
    }

    textField.addKeyListener(keyListener);

    textField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        editor.dispose();
        detach();
      }
    });

    canvas.addInputEventListener(mouseHandler);
  }

  @Override
  public boolean isApplicable() {
    return false;
  }

  @Override
  public LayerCollection getSelectedModel() {
    return node;
  }

  @Override
  public void apply() {

    editor.setAlwaysOnTop(true);
    editor.setSize(150, 20);
    editor.setUndecorated(true);
    editor.setResizable(false);
    editor.add(textField);
    // setBounds overrides the earlier setSize, and setLocation then moves the dialog to the given
    // point while keeping the size taken from the bounds.
    editor.setBounds(bounds);
    editor.setLocation(location);
    editor.setVisible(true);

  }

  private void commit(String newName) {
    // Blank input is ignored: "  " trims to length 0, so nothing is written and changed stays
    // false.
    if (newName == null || newName.trim().length() <= 0)
      return;

    if (patternMode) {
      // Returning on identical text keeps an unchanged Enter from firing an edit event.
      if (newName.equals(cell.getPattern().getPattern()))
        return;
      String oldPattern = cell.getPattern().getPattern();
      cell.setPattern(newName);
      HeadwayLogger.info("Cell in Arch diagram " + oldPattern + " Pattern changed to " + newName);
    }
    else {
      if (newName.equals(cell.getName()))
        return;
      String oldName = cell.getDisplayName();
      cell.setName(newName);
      HeadwayLogger.info("Cell in Arch diagram renamed from " + oldName + " to " + newName);
    }

    // The flag is set before the event fires, so canApply already returns true while listeners
    // handle it.
    changed = true;
    node.getLayeringSystem().fireEditPerformed(this);
  }

  public LayerRule[] getTargets() {
    return new LayerRule[] {cell};
  }

  @Override
  public boolean canApply() {
    return changed;
  }

  /**
   * Removes the key and wheel listeners added in the constructor; the focus listener is an
   * anonymous instance with no stored reference and stays on the field.
   */
  private void detach() {
    textField.removeKeyListener(keyListener);
    canvas.removeInputEventListener(mouseHandler);
  }

  private class KeyHandler extends KeyAdapter {

    @Override
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        editor.dispose();
        detach();
      }
      else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        commit(textField.getText());
        editor.dispose();
        detach();
      }
    }
  }

  private class MouseWheelHandler extends PBasicInputEventHandler {
    public void mouseWheelRotated(PInputEvent e) {
      editor.dispose();
      detach();
    }
  }
}
