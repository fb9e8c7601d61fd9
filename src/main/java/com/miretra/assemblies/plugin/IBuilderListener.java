/*
 * Callback that receives the refreshed builder and a flag for ignoring errors.
 */
package com.miretra.assemblies.plugin;

public interface IBuilderListener {

	void runtimeRefreshed(IBuilder builder, boolean ignoreError);
	
}
