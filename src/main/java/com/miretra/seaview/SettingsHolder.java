package com.miretra.seaview;

/**
 * Something that keeps named settings as strings, such as a project's settings.
 */
public interface SettingsHolder {

	String getSetting(String key);

	void setSetting(String key, String value);
}
