/*
 * A collection of named entries, such as a directory or zip archive, that can be opened and
 * closed, looked up by path, read from and scanned with a visitor.
 */
package com.miretra.util.space;

import java.io.IOException;
import java.io.InputStream;

public interface Space {
	
	public String toString();
	
	public boolean isOpen();
	public void open() throws IOException;
	public void close() throws IOException;
	
	public Entry getEntry(String path);
	public InputStream getInputStream(Entry entry) throws IOException;
	
	public void scan(EntryVisitor ev, boolean isSorted) throws IOException;
	
}
