/*
 * A text split into indexed parts, each either literal text or a named variable.
 */
package com.miretra.util.vars;

public interface Template {
	
	public int partCount();
	public String partText(int index);
	public boolean isVariable(int index);
	public String variableName(int index);
	
}
