package com.miretra.foundation.navigatable;

/**
 * An item a table lists that may lead to a place in the code: its name and type, the path to
 * navigate to and the signature that narrows it down.
 */
public class NavigatableItem {

  public final String name;
  public final String type;
  public final String path;
  public final String signature;

  public NavigatableItem(String name, String type, String path, String signature) {
    this.name = name;
    this.type = type;
    this.path = path;
    this.signature = signature;
  }

  public boolean hasPath() {
    return path != null && path.length() > 0;
  }

  public String getPathToNavigateTo() {
    return path;
  }

  public String getSignature() {
    return signature;
  }

  public boolean hasSignature() {
    return signature != null && signature.length() > 0;
  }

  @Override
  public String toString() {
    return name;
  }
}
