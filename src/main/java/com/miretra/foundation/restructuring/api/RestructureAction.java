/*
 * Adapts an internal Action to IAction, pairing it with a caller-given numeric ID. Every getter
 * delegates on each call to the wrapped action or to its navigatable item, so nothing is cached
 * and results follow the action's current state.
 */
package com.miretra.foundation.restructuring.api;

import com.miretra.foundation.restructuring.Action;

public class RestructureAction implements IAction {

    	final Action target;
    	final int id;

    	public RestructureAction(Action target, int id) {
    		this.target = target;
    		this.id = id;
    	}

		/**
		 * Name and description both return the action's description text.
		 */
		public String getName() {
			return target.getDescription();
		}

		public String getDescription() {
			return target.getDescription();
		}

		public int getID() {
			return id;
		}

		/**
		 * Path and signature queries all go through getNavigatableItem, which is fetched again on
		 * every call.
		 */
		public String getPathToNavigateTo() {
			return target.getNavigatableItem().getPathToNavigateTo();
		}

		public boolean hasPath() {
			return target.getNavigatableItem().hasPath();
		}
		

		public boolean hasSignature() {
			return target.getNavigatableItem().hasSignature();
		}

		public String getSignature() {
			return target.getNavigatableItem().getSignature();
		}
		

		public boolean isApplied() {
			return target.isApplied();
		}

		public boolean wasLastApplied() {
			return target.isLastApplied();
		}

    
}
