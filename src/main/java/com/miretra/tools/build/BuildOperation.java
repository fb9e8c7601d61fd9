/*
 * Contract for one wizard build operation: its panel and labels, an enabled flag, validation, and
 * loading from and writing into a BuildConfig as an XML element.
 */
package com.miretra.tools.build;

import javax.swing.Box;

import org.jdom.Element;

public interface BuildOperation {
    Box getPanel();

    String getType();

    String getTitle();

    String getDescription();

    String toString();

    Boolean isEnabled();

    void setEnabled(Boolean enabled);

    Element toElement(BuildConfig config);

    void initialize(BuildConfig config);

    boolean isValid();

    String getValidationMessage();

    void applySettings(BuildConfig buildConfig);
    
}
