package com.miretra.foundation.source;

/**
 * A source of model data, together with the object that owns it, such as the runner or the
 * project that made it.
 */
public class Source {

  public final Object owner;

  public Source(Object owner) {
    this.owner = owner;
  }
}
