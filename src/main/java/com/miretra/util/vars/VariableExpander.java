/*
 * Expands a template by replacing each variable with the system property of that name, or
 * otherwise the environment variable. Literal parts are appended unchanged.
 */
package com.miretra.util.vars;

public class VariableExpander implements VariableResolver {
	
	public String expand(Template t) throws UnknownVariableException {
		StringBuffer buff = new StringBuffer();
		
		for(int i = 0; i < t.partCount(); i++) {
			if (t.isVariable(i)) {
				String name = t.variableName(i);
				Object value = lookup(name);
				// A single unresolved name aborts the whole expansion, with no partial result.
				if (value == null)
					throw new UnknownVariableException(name);
				else
					buff.append(value);
			} else
				buff.append(t.partText(i));
		}
		return buff.toString();
	}
	
	public Object lookup(String name) {
		String value = System.getProperty(name);
		if (value != null)
			return value;
		else
			return System.getenv(name);
	}
	
}
