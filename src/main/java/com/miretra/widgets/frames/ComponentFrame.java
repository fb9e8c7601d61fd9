package com.miretra.widgets.frames;

import com.miretra.util.ClassNames;

import java.awt.Component;

import org.jdom.Element;

/**
 * Base for frames that wrap one Swing component. The frame id can be set only once, and the
 * prioritized flag is toggled only for leaf frames inside a root view.
 */
public abstract class ComponentFrame extends com.miretra.util.xml.binding.XmlNode {

  public ComponentFrame(Element root, com.miretra.util.xml.binding.XmlNode parent, boolean root_frame) {
    super(root, parent, root_frame);
  }

  /**
   * This will initialize this frame and thus enable it for use.
   * Errors other than binding errors are wrapped in a binding exception.
   * @param creator the factory passed on to apply
   */
  @Override
  protected final void configure(Object creator) throws com.miretra.util.xml.binding.XmlBindingException {
    // Binding exceptions are rethrown unchanged so they are not wrapped twice. Any other Throwable
    // is wrapped, including the ClassCastException raised when creator is not a FrameFactory.
    try {
      apply((FrameFactory)creator);
    } catch(com.miretra.util.xml.binding.XmlBindingException x) {
      throw x; //pass
    } catch(Throwable t) {
      throw new com.miretra.util.xml.binding.XmlBindingException(t);
    }
  }

  /**
   * Inititalise this frame
   * @param creator, the entity responsible for providing the classes for this frame
   */
  protected abstract void apply(FrameFactory creator) throws com.miretra.util.xml.binding.XmlBindingException;

  /**
   * Implement in Subclass:
   * @return a componenet that can be used in the swing context.
   */
  public abstract Component getComponent();

  private boolean prioritized = false;

  @Override
  public void writeXml() {

    // The attribute is written only when true, so a non-prioritized frame leaves no trace in the
    // XML.
    if(prioritized)
      com.miretra.util.xml.XmlUtil.setAttribute(element, "prioritized", prioritized);

    super.writeXml();
  }

  /**
   * Returns null for a frame without a key. Otherwise it uses the source element's "type"
   * attribute, falling back to the short class name.
   */
  protected String resolveType() {
    if(getKey() == null)
      return getKey();

    String type = getSourceElement().getAttributeValue("type");

    return type != null ? type : ClassNames.shortName(this);
  }

  private String frameId;

  public String getFrameId() {
    // The id is write-once. Reading it before setFrameId fails instead of returning null.
    if(!hasFrameId())
      throw new IllegalStateException("Frame id has not yet been set!");

    return frameId;
  }

  public void setFrameId(String id) {
    // A second call fails. Passing null leaves the id unset, so it can still be set later and
    // onIdSet runs both times.
    if(hasFrameId())
      throw new IllegalStateException("Frame id has already been set as " + frameId);

    frameId = id;

    onIdSet();
  }

  public final boolean hasFrameId() {
    return frameId != null;
  }

  /**
   * Hook for subclasses, called just after the id is stored.
   */
  protected void onIdSet() {}

  //---------------------- parent helpers ---------------------------//

  public final ComponentFrame getParentFrame() {
    return parent instanceof ComponentFrame ? (ComponentFrame)parent : null;
  }

  public final WidgetFrame getParentWidget() {
    return parent instanceof WidgetFrame ? (WidgetFrame)parent : null;
  }

  public final RootView getRootView() {

    // A root view is its own root. Otherwise the lookup climbs through WidgetFrame parents and
    // yields null at the first parent that is not a widget.
    if(this instanceof RootView)
      return (RootView)this;

    WidgetFrame twidget = getParentWidget();

    return twidget == null ? null : twidget.getRootView();
  }

  //---------------------- prioritized ones ---------------------------//

  public final boolean isToggleable() {
    // Only leaf frames can toggle, and only when they are not direct children of a RootView and
    // some root view is reachable.
    return this instanceof LeafFrame && !(parent instanceof RootView) && getRootView() != null;
  }

  public final boolean isPrioritized() {
    return prioritized;
  }

  /**
   * Returns false and changes nothing when not toggleable. The flag is updated before the parent
   * widget and the root view are called, so both see the new state.
   */
  public final boolean togglePrioritized() {

    boolean succ = false;

    if(isToggleable()) {

      if(isPrioritized()) {
        prioritized = false;
        getParentWidget().restore();
        getRootView().restore();
      } else {
        prioritized = true;
        getParentWidget().addChild(this);
        getRootView().showPrioritized(this);
      }

      succ = true;
    }

    return succ;
  }

  public boolean isDetachable() {
    return false;
  }

}
