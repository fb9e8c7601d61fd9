/*
 * Presents a directory tree as a Space. Entries are files named by their slash-separated path
 * relative to the root; they are found by path or visited by a recursive scan. open and close do
 * nothing and isOpen is always true, because files are read directly. Each entry's key is its
 * File, and reading opens a new FileInputStream that the caller must close.
 */
package com.miretra.util.space;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DirSpace implements Space {
	
	private class FileEntry implements Entry {
		
		final String path;
		final File file;
		
		FileEntry(String path) {
			this(path, new File(root, path));
		}
		
		FileEntry(String path, File file) {
			this.path = path;
			this.file = file;
		}
		
		public Space getSpace() { return DirSpace.this; }
		
		public String getName() { return path; }
		
		public String toString() { return file.getAbsolutePath(); }
		
		public Object getKey() { return file; }
		
		public File getFile() { return file; }
		
		public long lastModified() { return file.lastModified(); }
		
	}
	
	// -----------------------------------------------
	
	private final File root;
	
	public DirSpace(File root) throws IOException {
		// Rejects a null root or one that is not an existing directory, and reports its string
		// form.
		if ((root == null) || !root.isDirectory() || !root.exists())
			throw new FileNotFoundException(String.valueOf(root));
		this.root = root;
	}
	
	public void open() {
	}
	
	public void close() {
		
	}
	
	public boolean isOpen() { return true; }
	
	public String toString() {
		return root.getAbsolutePath();
	}
	
	public Entry getEntry(String path) {
		final FileEntry entry = new FileEntry(path);
		// Returns null when nothing exists at the path; a directory at the path also counts as
		// existing.
		return entry.file.exists() ? entry : null;
	}
	
	public InputStream getInputStream(Entry entry) throws IOException {
		// The cast means only entries made by a DirSpace are accepted.
		final FileEntry fileEntry = (FileEntry)entry;
		return new FileInputStream(fileEntry.file);
	}
	
	public void scan(EntryVisitor ev, boolean isSorted) {
		scanDirectory(ev, root, null, isSorted);
	}
	
	private void scanDirectory(EntryVisitor ev, File dir, String parent, boolean isSorted) {
		
		File files[] = dir.listFiles();
		// unreadable directory
		if (files == null)
			return;
		// Sorting orders File objects by pathname within each directory level. Subdirectories are
		// descended into where they fall in that order.
		if (isSorted)
			Arrays.sort(files);
		
		for(int i = 0; i < files.length; i++) {
			// Names always use '/': b.txt inside subdirectory a becomes a/b.txt, and top-level
			// files have no prefix.
			final String path = (parent == null) ? files[i].getName() : parent + "/" + files[i].getName();
			// Directories are descended into but not visited themselves, so only files reach the
			// visitor.
			if (files[i].isDirectory())
				scanDirectory(ev, files[i], path, isSorted);
			else
				ev.visit(new FileEntry(path, files[i]));
		}
	}
	
}
