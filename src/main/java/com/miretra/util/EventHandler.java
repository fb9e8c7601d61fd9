/*
 * Single-method callback contract through which a handler receives an EventObject.
 */
package com.miretra.util;

import java.util.EventObject;

/**
 * Receives events.
 */
public interface EventHandler {

  public void handleEvent(EventObject event);
}
