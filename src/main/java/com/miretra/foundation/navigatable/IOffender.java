/*
 * Read-only view of an item ranked as an offender: its name, type, numeric metrics, and an
 * optional navigation path and signature.
 */
package com.miretra.foundation.navigatable;

public interface IOffender {

  public String getName();
  public String getTangle();
  public Number getFat();
  public Number getSize();
  public Number getXS();
  public Number getOldXS();
  public String getType();
  public boolean hasPath();
  public String getPathToNavigateTo();
  public String getSignature();
  public boolean hasSignature();

}
