package com.miretra.foundation.xb;

/**
 * A record of a model graph: an XB element with a parse state (0 for parsed, 1 for unresolved, 2
 * for error) and an ignored mark that keeps it out of views.
 */
public abstract class XBRecord implements XBElement, NodeMarks {

  private byte state = 0;

  private boolean ignored = false;

  private boolean tagged = false;

  public byte getState() {
    return state;
  }

  public void setState(byte state) {
    this.state = state;
  }

  public boolean isIgnored() {
    return ignored;
  }

  public void setIgnored(boolean ignored) {
    this.ignored = ignored;
  }

  public boolean isTagged() {
    return tagged;
  }

  public void setTagged(boolean tagged) {
    this.tagged = tagged;
  }

  public String describe() {
    return toString();
  }

  public boolean isRoot() {
    return true;
  }
}
