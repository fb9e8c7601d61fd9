package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.xml.XmlUtil;

import org.jdom.Element;

public abstract class Action {

  /**
   * Ids are not written to XML, so every construction, including a reload, gets a fresh id.
   */
  private static int nextId = 1;

  private final int id;

  /**
   * description of op.
   */
  public String description;

  /**
   * Any xml info that captures the action qualities. Available for use before
   * action applied.
   */
  protected Element element = null;

  /**
   * flag to record if last applied applied was in success. More like proactive
   * settings for persistence.
   * 
   * This is very ambigious. Used for checking and unchecking actions but it also
   * refers to success of other actions!!!
   */
  protected boolean active = false;

  /**
   * Tells whether or not the action is reversable
   */
  protected boolean reversible = true;

  /**
   * records if op was performed.
   */
  public boolean applied = false;

  /**
   * records last action applied. This is loaded from xml.
   */
  private boolean lastApplied = false;

  /**
   * Set for actions that only model a change found in the structure, such as a name mapping,
   * rather than one the user made.
   */
  protected boolean modelled = false;

  /**
   * Set for actions made by the program rather than by the user.
   */
  protected boolean generated = false;

  /**
   * msg feeback results.
   */
  protected String message = null;

  /**
   * layout result attached to this action.
   */
  protected LayoutResult result = null;

  /**
   * The tangle analysis taken after this action was applied, if one was taken.
   */
  private TangleResult checkpoint = null;

  /**
   * Creates an action from its saved XML element.
   */
  Action(Element e) {
    super();
    element = e;
    description = e.getAttributeValue("description");
    // A missing "active" attribute reads as false.
    active = Boolean.valueOf(e.getAttributeValue("active"))
        .booleanValue();
    id = nextId++;
  }

  /**
   * Creates a titled action
   * 
   * @param title2
   */
  Action(String title2) {
    super();
    description = title2;
    // New actions start active, while loaded ones take the saved flag.
    active = true; // start active.
    id = nextId++;
  }

  public int getId() {
    return id;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setApplied(boolean applied) {
    this.applied = applied;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * @return Returns the applied.
   */
  public boolean isApplied() {
    return applied;
  }

  public boolean isLastApplied() {
    return lastApplied;
  }

  public boolean isReversible() {
    return reversible;
  }

  /**
   * @return Returns the message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Stores and logs the message, ignoring null.
   */
  protected void setMessage(String string) {
    // A null message keeps the previous one and logs nothing.
    if (string != null) {
      message = string;

      HeadwayLogger.info("[INFO] " + message);
    }
  }

  public abstract String validate();

  /**
   * Returns the item to navigate to for this action. By default a placeholder
   * item.
   */
  public NavigatableItem getNavigatableItem() {
    return new NavigatableItem("unknown", "unknown", null, null);
  }

  /**
   * Restores the last-applied flag from the saved element and loads the
   * action's parameters from it.
   */
  public void restore() throws Exception {
    if (element == null) {
      throw new IllegalStateException("element cannot be null");
    } else {
      // Without a "last-applied" attribute, lastApplied stays false.
      if (element.getAttributeValue("last-applied") != null)
        lastApplied = Boolean.parseBoolean(element
            .getAttributeValue("last-applied"));
    }

    // Load the action based on the params of xml
    load();
  }

  /**
   * Loads the action's parameters from the saved element.
   * 
   * @throws Exception
   */
  abstract void load() throws Exception;

  /**
   * Apply the operation in terms of the node refs held. They have validized at
   * this level. A harnessing root node provides context.
   * 
   * @param depth specifies the way that access is done between the two.
   * @return the error <code>String</code> in case of failure, otherwise a
   *         <code>null</code>.
   */
  public String apply(ModelComponent root, int depth) throws Exception {

    // Checks run in this order: validate, then already applied, then execute. Only success sets
    // applied and active, and a failure leaves both flags as they were.
    String status = validate();

    if (status != null)
      return status;

    if (applied)
      return "Action already applied. Cannot apply.";

    // lets clean out msg, make it fresh per execute.
    message = null;

    if ((status = execute(root, depth)) == null) {

      // success leave traces.
      applied = true;
      active = true;
    }

    return status;
  }

  /**
   * Implementers can choose to either do nothing meaningful if must, the action
   * applied.
   */
  abstract String execute(ModelComponent root, int depth) throws Exception;

  /**
   * Undo the operation in terms of the node refs held. They have been validized
   * at this level. A harnessing root node provides context.
   * 
   * @param depth specifies the way that access is done between the two.
   * @throws Exception exceptions clear the previous results
   * 
   * @return the error <code>String</code> in case of failure, otherwise a
   *         <code>null</code>.
   */
  public String undo(int depth, boolean undo_) throws Exception {

    String status = validate();

    if (status != null)
      return status;

    // compulsory check for tree nodes.
    if (!applied)
      return "Action not yet applied. Cannot undo.";

    // lets clean out msg, make it fresh per execute.
    message = null;

    // A successful undo clears both applied and active.
    if ((status = undoChanges(depth, undo_)) == null) {

      applied = false;
      active = false;
    }

    return status;
  }

  /**
   * Implementers can choose to either do nothing meaningful if must, the action
   * applied.
   */
  abstract String undoChanges(int depth, boolean undo_) throws Exception;

  /**
   * Persist completely, the action. The <code>action</code> element is
   * appropriately appended and passed in as a child.
   * <p>
   * If the underlying action element references a complex structure, implementors
   * <b>must</b> take care of parsing all nuances. Linked actions ie those
   * dependent on another action is not guaranteed success.
   * </p>
   * 
   * @param parent is the XML element holding the action.
   */
  public Element toXml(Element parent) throws Exception {
    // A loaded action reuses its original element. Only active and last-applied are refreshed
    // before it is moved under the new parent, and params are not rewritten.
    if (element != null) {
      element.setAttribute("active", String.valueOf(active));
      element.setAttribute("last-applied", String.valueOf(applied));
      element.detach();
      parent.getChildren().add(element);
      return element;
    } else
      return writeTo(parent);
  }

  /**
   * Writes a new 'action' element with the common attributes, then the params
   * and any extra information.
   */
  public Element writeTo(Element parent) throws Exception {
    // Always builds a fresh element: common attributes first, then writeParams, then writeExtra.
    Element action = XmlUtil.addChild(parent, "action");
    XmlUtil.setAttribute(action, "type", getType());
    XmlUtil.setAttribute(action, "active", active);
    XmlUtil.setAttribute(action, "last-applied", applied);
    XmlUtil.setAttribute(action, "description", description);
    writeParams(action);
    writeExtra(action);
    return action;
  }

  /**
   * @return Returns the description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Overrides or extends the method after type is set.
   * 
   * @param parent the 'action' element, already created.
   * @throws Exception aborting method.
   */
  protected abstract Element writeParams(Element parent) throws Exception;

  /**
   * Handles extra information not written by {@link #writeParams(Element)}.
   * 
   * @param parent the 'action' element, already created.
   * @return the optional extra element.
   */
  protected Element writeExtra(Element parent) throws Exception {
    // do nothing
    return null;
  }

  /**
   * The type identifier used by this operation.
   * 
   * @return the type.
   */
  public abstract String getType();

  @Override
  public String toString() {
    return description;
  }

  @Override
  public boolean equals(Object o) {

    if (o == null || !(o instanceof Action)) {
      return false;
    }

    // Each instance gets its own id, so two distinct instances never compare equal. A null
    // description throws here.
    Action oo = (Action) o;

    // maybe also equate the params !!!!
    return (active == oo.active && description.equals(oo.description) && id == oo.id);
  }

  public void setResult(LayoutResult result) {

    this.result = result;
  }

  public LayoutResult getResult() {

    return result;
  }

  /**
   * @return the 'main' node targeted by this action. By default, it is null.
   */
  public Element2 getTarget() {
    return null;
  }

  /**
   * Prepare this object for persistence by clearing any transient results, for
   * example {@link #getResult()}.
   */
  public void reset() {
    // Only transient results are cleared. Applied and active are kept.
    result = null;
    message = null;
  }

  /**
   * The saved XML element this action was read from; null for an action made in this session.
   */
  public Element getElement() {
    return element;
  }

  /**
   * Whether the action belongs in the undo history. Hides and isolates only filter the view, so
   * they are kept apart as filters.
   */
  public boolean isRecordable() {
    return !(this instanceof RestructureMarker);
  }

  public TangleResult getCheckpoint() {
    return checkpoint;
  }

  public void setCheckpoint(TangleResult checkpoint) {
    this.checkpoint = checkpoint;
  }
}
