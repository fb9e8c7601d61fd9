package com.miretra.util.keys;

/**
 * An exception thrown when a client attempts to place 
 * objects with identical keys in the same registry.
 * 
 */
public class DuplicateKeyException extends RuntimeException {

	public DuplicateKeyException(Object key) {
		// The message is the key's string form, "null" for a null key.
		super(String.valueOf(key));
	}

}
