/*
 * Callback that receives each entry found while a Space is scanned.
 */
package com.miretra.util.space;

public interface EntryVisitor {
	
	public void visit(Entry e);
	
}
