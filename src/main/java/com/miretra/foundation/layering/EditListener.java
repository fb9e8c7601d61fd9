package com.miretra.foundation.layering;

/**
 * Told by a layering system after each edit has been applied.
 */
public interface EditListener {

	void editPerformed(EditContext edit);
}
