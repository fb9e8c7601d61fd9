package com.miretra.foundation.layering;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.miretra.foundation.undo.UndoManager;
import com.miretra.foundation.selector.FilterPair;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobEvent;
import com.miretra.util.job.PseudoJob;

import org.jdom.Element;

/**
 * <p>A system of named <tt>Grid</tt>s (usually a model - see <tt>LayerCollection</tt>) loaded from
 * or to be saved to a grid set.
 */

public class LayeringSystem extends Node implements EditTarget, ModelSource {

  protected final List models = new ArrayList();
  private final List listeners = new ArrayList();

  private EditTarget editTarget = null;
  private boolean edited = false;

  private final boolean onlyEnforced;
  private char separator;

  protected boolean trackSelection = true;
  private boolean showModuleIcon = false;

  public LayeringSystem(char separator, boolean onlyEnforced) {

    this.separator = separator;
    this.onlyEnforced = onlyEnforced;
  }

  public LayeringSystem(char separator) {
    this(separator, false);
  }

  public LayeringSystem(Element root, boolean onlyEnforced) {

    this.onlyEnforced = onlyEnforced;

    // determine the separator
    String sepStr = root.getAttributeValue("sep");
    // Only a single-character "sep" attribute is used; a missing, empty or longer value falls back
    // to '.'.
    this.separator = sepStr != null && sepStr.length() == 1 ? sepStr.charAt(0) : '.';

    // determine if we should be using module icons
    String showModIconStr = root.getAttributeValue("show-module-icon");
    // A missing attribute means false; otherwise only the text "true", in any case, turns module
    // icons on.
    this.showModuleIcon = (showModIconStr != null ? Boolean.parseBoolean(showModIconStr) : false);

    // Loading comes last because loadModels reads onlyEnforced, which must already be set.
    loadModels(root);
  }

  public final boolean isShowModuleIcon() {
    return showModuleIcon;
  }

  public final int getModelCount() {
    return models.size();
  }

  public final LayerCollection getModel(int n) {
    return (LayerCollection) models.get(n);
  }

  public final boolean isEdited() {
    return edited;
  }

  public final boolean isOnlyEnforced() {
    return onlyEnforced;
  }

  public void clearModels(boolean useFactory) {
    for (int i = 0; i < getModelCount(); i++)
      getModel(i).clearContents();

    models.clear();
  }

  public final char getSeparator() {
    return separator;
  }

  public final void setSeparator(char separator) {
    this.separator = separator;
  }

  /**
   * Is this system read-only?
   */
  public boolean isReadOnly() {
    return false;
  }

  /**
   * Only certain types of layering system may have layer styles...
   */
  public UndoManager getLayerStyle() {
    return null;
  }

  /**
   * Get the cell layout context for this system
   */
  public FilterPair getLayout() {
    return null;
  }

  public final LayerCollection addModel() {
    LayerCollection model = createModel();
    models.add(model);
    return model;
  }

  /**
   * Rows are loaded after the model is created and, if manage is set, after it is added. With
   * manage false the model is built but never enters this system's list, so the caller keeps it.
   */
  public final LayerCollection addModelFrom(boolean manage, Element glE) {
    LayerCollection model = createModel();
    if (manage)
      models.add(model);
    model.loadRows(glE);
    return model;
  }

  /**
   * The first model cannot move up and the last cannot move down.
   */
  public final boolean canMoveModel(LayerCollection model, boolean up) {
    int i = models.indexOf(model);
    if (i > 0 && up)
      return true;
    else if (i < models.size() - 1 && !up)
      return true;
    else
      return false;
  }

  /**
   * Removing and then reinserting at the old index plus or minus one swaps the model with its
   * neighbour. At either end the list is left unchanged.
   */
  public final void moveModel(LayerCollection model, boolean up) {
    if (up && canMoveModel(model, up)) {
      int i = models.indexOf(model);
      models.remove(model);
      models.add(i - 1, model);
    } else if (!up && canMoveModel(model, up)) {
      int i = models.indexOf(model);
      models.remove(model);
      models.add(i + 1, model);
    }
  }

  protected LayerCollection createModel() {
    return new LayerCollection(this);
  }

  protected CellGroup createRow(Grid model) {
    return new CellGroup(model);
  }

  protected Cell createCell(CellGroup row) {
    return new Cell(this, row);
  }

  protected CellList createPattern(Cell cell) {
    return new CellList(cell);
  }

  protected CellOverride createOverride(Cell src, Cell tgt) {
    return new CellOverride(src, tgt);
  }

  protected Cell createDefaultCell() {
    return new Cell(this, null);
  }

  protected void finishModels() {
    for (int n = 0; n < getModelCount(); n++)
      getModel(n).finish();
  }

  /**
   * When an edit target is set it takes the edit and this system applies nothing itself.
   */
  public final void performEdit(EditContext edit) {
    if (editTarget == null)
      editModel(edit);
    else
      editTarget.performEdit(edit);
  }

  /**
   * Listeners are notified only after the edit has been applied.
   */
  public final void editModel(EditContext edit) {
    process(new PseudoJob("Editing model", false, false), edit);
    fireEditPerformed(edit);
  }

  /**
   * The edited flags are set before any listener runs, so listeners already see isEdited() as
   * true.
   */
  public final void fireEditPerformed(EditContext edit) {
    edited = true;
    // flag the model we are on as having had something done to it
    if (edit.getSelectedModel() != null)
      edit.getSelectedModel().edited = true;

    // notify all the listeners
    for (int i = 0; i < listeners.size(); i++)
      ((EditListener) listeners.get(i)).editPerformed(edit);
  }

  public void setEditTarget(EditTarget editTarget) {
    this.editTarget = editTarget;
  }

  /**
   * Never returns null; without a delegate this system is its own target.
   */
  public EditTarget getEditTarget() {
    return editTarget != null ? editTarget : this;
  }

  /**
   * prepareEdit runs before apply, and refresh after it, only when selection tracking is on and a
   * model is selected. getSelectedModel is not called when hasSelectedModel() is false.
   */
  public void process(Job job, EditContext edit) {

    final JobEvent jobEvent = new JobEvent(job, "Updating model");
    job.fireStarted(jobEvent);

    LayerCollection model = null;
    if (trackSelection) {
      model = edit.hasSelectedModel() ? edit.getSelectedModel() : null;
      if (model != null) model.prepareEdit(edit);
    }
    edit.apply();

    if (trackSelection)
      if (model != null)
        if (edit.needsRefresh())
          model.refresh();

    job.fireFinished(jobEvent);
  }

  public void clearEdited() {
    edited = false;
    for (int n = 0; n < getModelCount(); n++)
      getModel(n).edited = false;
  }

  /**
   * Adding the same listener twice has no effect. Listeners are called in the order they were
   * added.
   */
  public void addListener(EditListener listener) {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public void removeListener(EditListener listener) {
    listeners.remove(listener);
  }

  public void clearListeners() {
    listeners.clear();
  }

  public void loadModels(Element root) {
    // create a model for each grid element
    for (Iterator iter = root.getChildren("grid").iterator(); iter.hasNext();) {
      // Every grid is loaded in full first. When only enforced models are wanted, the others are
      // then removed again.
      LayerCollection model = addModelFrom(true, (Element) iter.next());
      // drop models that are not enforced if only loading enforced ones
      if (onlyEnforced && !model.isEnforced())
        models.remove(model);
    }

  }

  @Override
  public Element toElement(int target) {
    return toElement(target, null);
  }

  public Element toElement(int target, String version) {

    // Models that were not enforced may have been dropped on load, so saving would lose them.
    if (onlyEnforced)
      throw new RuntimeException("Cannot save a layering system loaded as onlyEnforced");

    // create the grid-set root
    Element root = new Element("grid-set");
    com.miretra.util.xml.XmlUtil.setAttribute(root, "sep", String.valueOf(separator));

    // A null version is written as "unknown".
    if (version != null)
      com.miretra.util.xml.XmlUtil.setAttribute(root, "version", version);
    else
      com.miretra.util.xml.XmlUtil.setAttribute(root, "version", "unknown");

    // go through the models and add them to the XML
    for (int i = 0; i < getModelCount(); i++)
      root.getChildren().add(getModel(i).toElement(target));

    // return the DOM!
    return root;
  }

  public final void removeModel(LayerCollection model) {
    models.remove(model);
  }

  /*=========================================================================================*
   * Utility methods
   *=========================================================================================*/

  /**
   * Get a unique model name
   */
  public String newModelName() {
    return uniqueModelName(null);
  }

  /**
   * Get a unique model name, with a given prefix (optional)
   */
  public String uniqueModelName(String suffix) {

    // The text goes in front of a counter that starts at 1. For example, with "Diagram 1" and
    // "Diagram 2" present this returns "Diagram 3". The loop always ends because there are only
    // finitely many models.
    if (suffix == null)
      suffix = "Diagram ";

    for (int n = 1; true; n++) {
      // the name we are trying
      String name = suffix + n;
      // now go through the models to check if the name would clash
      boolean ok = true;
      for (int i = 0; i < getModelCount(); i++) {
        LayerCollection model = getModel(i);
        if (name.equals(model.getName())) {
          ok = false;
          break;
        }
      }
      // if it's OK, return it, else continue
      if (ok) return name;
    }
  }

  /**
   * Test for whether editing is allowed on the model
   */
  public boolean allowsEditing() {
    return true;
  }

  /**
   * Test for whether overrides are allowed on the model
   */
  public boolean allowsOverrides() {
    return true;
  }
}
