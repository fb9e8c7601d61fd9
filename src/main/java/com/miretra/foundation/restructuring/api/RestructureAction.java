package com.miretra.foundation.restructuring.api;

import com.miretra.foundation.restructuring.RestructureStep;

/**
 * Delegates to the wrapped step and its location. The id is the 1-based position from getActions
 * and is not stored on the step.
 */
public class RestructureAction implements IAction {

    	final RestructureStep target;
    	final int id;

    	public RestructureAction(RestructureStep target, int id) {
    		this.target = target;
    		this.id = id;
    	}

		public String getName() {
			return target.getLabel();
		}

		/**
		 * The description repeats the label.
		 */
		public String getDescription() {
			return target.getLabel();
		}

		public int getID() {
			return id;
		}

		public String getPathToNavigateTo() {
			return target.getLocation().getPathToNavigateTo();
		}

		public boolean hasPath() {
			return target.getLocation().hasPath();
		}
		

		public boolean hasSignature() {
			return target.getLocation().hasSignature();
		}

		public String getSignature() {
			return target.getLocation().getSignature();
		}
		

		public boolean isApplied() {
			return target.isApplied();
		}

		public boolean wasLastApplied() {
			return target.wasLastApplied();
		}

    
}
