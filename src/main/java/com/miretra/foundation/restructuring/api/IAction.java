/*
 * Read-only view of one restructuring step: its label, numeric ID, navigation path or signature,
 * and whether it is applied.
 */
package com.miretra.foundation.restructuring.api;

public interface IAction {

	public String getName();

	public String getDescription();

	public int getID();

	public String getPathToNavigateTo();

	public boolean hasPath();


	public boolean hasSignature();
	public String getSignature();



	public boolean isApplied();

	public boolean wasLastApplied();


}
