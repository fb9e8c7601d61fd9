/*
 * Checked exception whose message is the name of a variable that could not be resolved.
 */
package com.miretra.util.vars;

public class UnknownVariableException extends Exception {
    
    public UnknownVariableException(String name) {
        super(name);
    }
    
}
