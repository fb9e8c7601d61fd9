/*
 * Static helpers for spaces. They pick a directory or zip backend for a file, read the jar
 * manifest from a space, and resolve relative slash-separated paths against a base path.
 */
package com.miretra.util.space;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

public class Spaces {
	
	public static Space open(File f) throws IOException {
		// Anything that is not a directory is treated as a zip archive, and the returned ZipSpace
		// still has to be opened.
		return f.isDirectory() ? (Space)new DirSpace(f) : (Space)new ZipSpace(f);
	}
	
	public static Manifest readManifest(Space s) throws IOException {
		final Entry manifest = s.getEntry("META-INF/MANIFEST.MF");
		// Returns null when the space has no manifest entry.
		if (manifest != null) {
			
			InputStream in = null;
			
			try {
				in = s.getInputStream(manifest);
				return new Manifest(in);
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			
		} else
			return null;
	}
	
	public static String resolveRelative(String documentPath, String base) {
		
		final int slash = base.lastIndexOf('/');
		// Only the directory part of base is kept: a/b/c.xml gives a/b. A base with no slash, or
		// with only a leading slash, gives the empty directory.
		final String directory = (slash > 0) ? base.substring(0, slash) : "";
		
		return resolvePath(documentPath, directory);
	}
	
	public static String resolvePath(String documentPath, String directory) {
		
		// Each leading ../ removes one directory level. For ../x.xml against a/b, the code
		// recurses with x.xml and a and returns a/x.xml. Climbing above the top returns null.
		if (documentPath.startsWith("../")) {
			
			if (directory.length() > 0) {
				final int pslash = directory.lastIndexOf('/');
				final String parentDir = (pslash > 0) ? directory.substring(0, pslash) : "";
				
				return resolvePath(documentPath.substring(3), parentDir);
			} else
				return null;
			
		} else
			return (directory.length() == 0) ? documentPath : directory + "/" + documentPath;
	}
	
}
