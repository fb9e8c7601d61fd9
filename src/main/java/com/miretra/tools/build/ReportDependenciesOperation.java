/*
 * Report-dependencies operation: sets the inherited defaultFileName to report-dependencies.xml and
 * supplies its type, title and description; its toElement override only delegates to the inherited
 * one.
 */
package com.miretra.tools.build;

import org.jdom.Element;

public class ReportDependenciesOperation extends OutputFileOperation {
    public ReportDependenciesOperation() {
        defaultFileName = "report-dependencies.xml";
    }

    @Override
    public String getType() {
        return "report-dependencies";
    }

    @Override
    public String getTitle() {
        return "Report Dependencies";
    }

    @Override
    public String getDescription() {
        return "This operation will output depedencies between the specified items to an XML file.";
    }

    @Override
    public Element toElement(BuildConfig config) {
        return super.toElement(config);
    }
}
