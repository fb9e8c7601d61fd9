/*
 * Callbacks reporting whether connecting to a flavor site succeeded or failed.
 */
package com.miretra.assemblies.seaview.any;

public interface FlavorRepoListener
{
	public void onConnectionOk(FlavorSite site);

	public void onConnectionFailed(FlavorSite repo);
	
}
