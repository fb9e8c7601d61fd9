package com.miretra.widgets.layering.dnd;

/**
 * Interface to a class that can be validated.<br/>
 */
public interface Validatable {

	/**
	 * Performs a validation on this object.<br/>
	 * 
	 * @return <b>true</b> if this object has been successfully validated <b>false</b> otherwise.
	 * @throws Exception if the validation cannot be performed.
	 */
	public boolean validate() throws Exception;
	
	/**
	 * Returns a value which indicates if this object is
	 * ready for validation.<br/>
	 * 
	 * @return <b>true</b> if this object can be validated <b>false</b> otherwise.
	 */
	public boolean isReady();
	
}
