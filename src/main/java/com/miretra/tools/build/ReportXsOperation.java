/*
 * Defines the report-xs operation, with its type, title and description, and a default output file
 * report-xs.xml that OutputFileOperation places in the output directory.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;

public class ReportXsOperation extends OutputFileOperation {

	public ReportXsOperation() {
		defaultFileName = "report-xs.xml";
	}

	public String getType() {
		return "report-xs";
	}

	public String getTitle() {
		return "Report XS";
	}

	public String getDescription() {
    

		return "This operation will output the " + Branding.getBrand().getAppName() + " XS offenders to an XML file.";
	}

}
