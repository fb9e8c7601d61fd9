/*
 * Linear wizard over a caller-owned list of pages that can be reordered while it runs, through
 * property change events. A projecttype event removes two pages by index and keeps them. A later
 * restore_panel_position event inserts them back at the given indices. The list is held by
 * reference, so these edits change the caller's list. Navigation, step numbers and early finish
 * all use each page's current position in that list.
 */
package com.miretra.widgets.wizard;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

/**
 * The change of this class from StepSequence is in that it is cool to change order of pages in it ...
 */

public class ReorderableStepSequence extends WizardDialog implements PropertyChangeListener {
    /**
     * The caller's list itself; next page and step numbers follow its current order.
     */
    private final List pages;
    private boolean numbered = false;
    private boolean sequential = false;
    private WizardPage secondMoved = null;
    private WizardPage firstMoved = null;

    public ReorderableStepSequence(Component c1, java.util.List list) {
        this(c1, list, false);
    }


    public ReorderableStepSequence(Component c1, java.util.List list, boolean param) {
        super(c1);
        pages = list;
        sequential = param;
        // Each page is given this dialog so its callbacks reach this sequence.
        for (int i = 0; i < list.size(); i++) {
            ((WizardPage) list.get(i)).dialog = this;
        }
        fitDescriptions(list);
    }


    public void show(Object pageHolder) {
        data = pageHolder;

        for (int i = 0; i < pages.size(); i++) {
            WizardPage wizardPage = (WizardPage) pages.get(i);
            wizardPage.loadData(pageHolder);
        }
        super.show(pageHolder);
    }


    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    protected WizardPage firstPage() {
        return (WizardPage) pages.get(0);
    }


    protected boolean hasNextPage() {
        return pages.indexOf(getCurrentPage()) < pages.size() - 1;
    }


    /**
     * Call only when hasNextPage is true, else the index runs past the end.
     */
    protected WizardPage nextPage() {
        int idx = pages.indexOf(getCurrentPage());
        return (WizardPage) pages.get(idx + 1);
    }


    protected boolean canFinishEarly() {
        if (sequential) {
            // With sequential set, finishing early needs every later page to be complete. On the
            // last page the loop is empty and the result is true.
            for (int i = pages.indexOf(getCurrentPage()) + 1; i < pages.size(); i++) {
                WizardPage wizardPage = (WizardPage) pages.get(i);
                if (!wizardPage.isComplete()) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    protected String getPageTitle(WizardPage wizardPage) {
        if (numbered) {
            // The number comes from the current page's position; e.g. index 2 gives "Step 3 - "
            // followed by the title.
            int idx = pages.indexOf(getCurrentPage());
            return "Step " + (idx + 1) + " - " + wizardPage.getTitle();
        }
        return wizardPage.getTitle();
    }


    public boolean isNumbered() {
        return numbered;
    }


    public void setNumbered(boolean val) {
        this.numbered = val;
    }


    public boolean isSequential() {
        return sequential;
    }


    public void setSequential(boolean val) {
        this.sequential = val;
    }


    public void propertyChange(PropertyChangeEvent evt) {

        if(evt.getPropertyName().equals("projecttype")) {
            int data[] = (int [])evt.getNewValue();
            // remove the higher index first so the lower one stays valid
            Arrays.sort(data);

            // For a new value of {3, 1}, the sort gives {1, 3}; index 3 is removed into
            // secondMoved, then index 1 into firstMoved. The sort works on the event's array in
            // place.
            secondMoved = (WizardPage) pages.remove(data[1]);
            firstMoved = (WizardPage) pages.remove(data[0]);
        }

        if(evt.getPropertyName().equals("restore_panel_position")) {
            int data[] = (int [])evt.getNewValue();
            // firstMoved always goes back at the smaller target index and is inserted first, so
            // the larger index counts it. For example, {1, 3} puts firstMoved at 1 and then
            // secondMoved at 3.
            if(data[0] < data[1]) {
                pages.add(data[0], firstMoved);
                pages.add(data[1], secondMoved);
            } else {
                pages.add(data[1], firstMoved);
                pages.add(data[0], secondMoved);
            }
        }
    }
}
