/*
 * A snapshot with a label, a date and a display name.
 */
package com.miretra.assemblies.plugin.settings;

import java.util.Date;

public interface ISnapShotData {
	public String getLabel();
	public Date getDate();
	public String getDisplayName();

}
