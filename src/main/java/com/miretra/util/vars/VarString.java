/*
 * Parses text with ${name} placeholders into an ordered list of literal and variable parts, served
 * through Template. Variable parts print back as ${name}, so joining the parts should rebuild the
 * input. The constructor and the self-test log a warning when it does not.
 */
package com.miretra.util.vars;

import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VarString implements Template {
	
	private class VariableRef {
		final String name;
		VariableRef(String s) {
			name = s;
		}
		public String toString() { return "${" + name + "}"; }
	}
	
	private class Literal {
		final String text;
		Literal(String s) {
			text = s;
		}
		public String toString() { return text; }
	}
	
	// -----------------------------------------------
	
	private final List parts = new ArrayList();
	
	// -----------------------------------------------
	
	public VarString(String text) {
		
		int from = 0;
		int varstart = -1;
		
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// A '{' right after '$' starts a variable at the '$'. The next '}' closes it, so ${}
			// yields a variable with an empty name.
			if (ch == '{' && (i > 0) && (text.charAt(i-1) == '$'))
				// start of a variable
				varstart = i-1;
			else if ((ch == '}') && (varstart != -1) && (varstart != i-1)) {
				
				// end of a variable
				if (from != varstart)			
					parts.add(new Literal(text.substring(from, varstart)));			
				// For abc${d}ef, from is 0, varstart is 3 and i is 6. This gives the literal abc
				// and the variable d, and from then becomes 7.
				parts.add(new VariableRef(text.substring(varstart+2, i)));
				varstart = -1;
				from = i+1;
				
			}
			// At the last character, text after the final closed variable becomes one trailing
			// literal. That covers the whole text when nothing closed, including an unclosed ${.
			// Empty text yields no parts.
			if ((i == text.length()-1) && (from <= i))
				parts.add(new Literal(text.substring(from, i+1)));
			
		}
		
		if (!toString().equals(text))
			HeadwayLogger.info("Warning: VarString inconsistency on " + text);
		
	}
	
	public int partCount() {
		return parts.size();
	}
	
	public String partText(int index) {
		// For a variable part this returns the ${name} form, not the bare name.
		return parts.get(index).toString();
	}
	
	public boolean isVariable(int index) {
		return parts.get(index) instanceof VariableRef;
	}
	
	public String variableName(int index) {
		// Throws ClassCastException for a literal part, so check isVariable first.
		VariableRef ref = (VariableRef)parts.get(index);
		return ref.name;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		
		for(Iterator it = parts.iterator(); it.hasNext(); )
			buff.append(it.next());
		
		return buff.toString();
	}
	
	// SELF TEST
	
	public static void runSelfTest(String p[]) throws Exception {
		
		checkRoundTrip("abc${d}ef${g}h");
		checkRoundTrip("abc${}ef${g}h");
		checkRoundTrip("${a}bc${d}ef${g}${h}");
		checkRoundTrip("abc");
		
	}
	
	public static void checkRoundTrip(String s) {
		if (s == null) return;
		VarString vs = new VarString(s);
		if (!s.equals(vs.toString()))
			HeadwayLogger.info("Warning: VarString inconsistency on " + s);
	}
	
}
