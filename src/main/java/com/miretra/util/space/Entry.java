/*
 * A named item in a Space, with a key, an optional backing File and a modification time.
 */
package com.miretra.util.space;

import java.io.File;

public interface Entry {
	
	public Space getSpace();
	
	public String getName();
	public Object getKey();
	public File getFile();

	// returns zero when unknown
	public long lastModified();
	
}
