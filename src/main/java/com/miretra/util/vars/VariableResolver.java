/*
 * Contract for expanding a template's variables and for looking up one variable's value.
 */
package com.miretra.util.vars;

public interface VariableResolver {
	
	public String expand(Template t) throws UnknownVariableException;
	public Object lookup(String name);
	
}
