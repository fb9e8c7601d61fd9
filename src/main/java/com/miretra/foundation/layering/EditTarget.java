package com.miretra.foundation.layering;

/**
 * Something that takes edits: a layering system, or a delegate set on it.
 */
public interface EditTarget {

	void performEdit(EditContext edit);
}
