package com.miretra.widgets.perspective;

/**
 * A named set of views onto the model, such as "codemap" or "g-composition"; the workspace shows
 * one perspective at a time.
 */
public class Perspective {

  private final String name;

  public Perspective(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
