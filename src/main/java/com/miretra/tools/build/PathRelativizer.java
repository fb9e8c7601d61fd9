/*
 * Turns path2 into const(THIS_FILE) followed by its path relative to directory path1, with
 * backslashes changed to forward slashes; a null path2 gives null.
 */
package com.miretra.tools.build;

import java.io.File;

import org.codehaus.plexus.util.PathTool;

 public class PathRelativizer {
	
	public static String relativePath(String path1, String path2) {

		if (path2 != null) {

			String teststring ="const(THIS_FILE)"+File.separatorChar
			+ PathTool.getRelativeFilePath(path1, path2);

			return teststring != null ? teststring.replace('\\', '/') : teststring;

		} else {

			return null;
		}

	}
	
	
}
