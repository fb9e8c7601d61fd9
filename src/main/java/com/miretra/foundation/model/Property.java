package com.miretra.foundation.model;

/**
 * A named property of model elements, with a title to show and a description.
 */
public class Property {

  private final String name;
  private String title;
  private String description;

  public Property(String name) {
    this.name = name;
    this.title = name;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    return title;
  }
}
