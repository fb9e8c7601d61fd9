package com.miretra.widgets.layering;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * ViewSettings.findHitArea builds these for an edit context, and EditContext.getHandle returns
 * one; the owner is an item or a connector.
 */
public interface HitArea {

  /**
   * Allows the recycling of all the shapes to clean up memory.
   */
  public abstract void reset();

  /**
   * Returns the owner of this hit area. If this is a hit area for an item, it
   * will return the item, if it is for a connector, it will return the
   * connector.
   */
  public abstract Object getOwner();

  /**
   * all shapes to be returned are in local view coordinates
   */
  public abstract Shape[] getShapes();

  /**
   * The anchor point around which the line edge originates
   * 
   * @return Returns the anchor.
   */
  public abstract Point2D.Double getAnchor();

}
