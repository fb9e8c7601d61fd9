package com.miretra.assemblies.plugin.settings;

/**
 * Marker interface.
 */
public interface SettingsTag {
	
	
}
