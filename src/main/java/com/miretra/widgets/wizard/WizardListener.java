package com.miretra.widgets.wizard;

/**
 * Pages notify every registered listener through these callbacks, both from refresh() and when
 * their completeness flips.
 */
public interface WizardListener {

    /**
     * @param page The page whose validity has changed. (ie. isComplete() now returns a different value.)
     */
    public void validityChanged(WizardPage page);
    
    /**
     * @param page The page which has just been refreshed.
     */
    public void pageUpdated(WizardPage page);
    
}
