/*
 * Report-actions operation: sets the inherited defaultFileName to report-actions.xml and supplies
 * its type, title and a description that names the application from the current brand.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;

/**
 * Reports actions to an XML file.
 */
public class ReportActionsOperation extends OutputFileOperation {
    public ReportActionsOperation() {
        defaultFileName = "report-actions.xml";
    }

    @Override
    public String getType() {
        return "report-actions";
    }

    @Override
    public String getTitle() {
        return "Report Actions";
    }

    @Override
    public String getDescription() {
        return "This operation will output all " + Branding.getBrand().getAppName()
                + " actions to an XML file.";
    }
}
