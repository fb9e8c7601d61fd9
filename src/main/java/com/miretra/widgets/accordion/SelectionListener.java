/*
 * Callback that receives a section's name whenever its accordion header is clicked.
 */
package com.miretra.widgets.accordion;

public interface SelectionListener {
    public void onSelected(String sectionName);
}
