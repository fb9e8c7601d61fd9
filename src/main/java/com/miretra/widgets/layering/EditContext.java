/*
 * One edit running from a start item to an end item, with its hit-area handle, key, user object
 * and its transient, pinned, selected and highlighted flags.
 */
package com.miretra.widgets.layering;

public interface EditContext {

  public abstract Object getKey();

  public abstract Object getUserObject();

  public abstract LayerItem getStart();

  public abstract LayerItem getEnd();

  public abstract HitArea getHandle();

  public abstract String toString();

  public abstract boolean isTransient();

  public abstract boolean isPinned();

  public abstract boolean isSelected();

  public abstract boolean isHighlighted();
}
