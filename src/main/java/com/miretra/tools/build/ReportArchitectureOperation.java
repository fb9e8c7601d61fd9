/*
 * Report-architecture operation: sets the inherited defaultFileName to report-architecture.xml and
 * supplies its type, title and a description, naming the application from the current brand, of
 * diagram output.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;

public class ReportArchitectureOperation extends OutputFileOperation {
    public ReportArchitectureOperation() {
        defaultFileName = "report-architecture.xml";
    }

    @Override
    public String getType() {
        return "report-architecture";
    }

    @Override
    public String getTitle() {
        return "Report Architecture";
    }

    @Override
    public String getDescription() {
        return "This operation will output all " + Branding.getBrand().getAppName()
                + " architecture diagrams to image files and xml.";
    }
}
