/*
 * Defines the report-metrics operation, with its type, title and description, and a default output
 * file report-metrics.xml that OutputFileOperation places in the output directory.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;

public class ReportMetricsOperation extends OutputFileOperation {

	public ReportMetricsOperation() {
		defaultFileName = "report-metrics.xml";
	}

	public String getType() {
    
		return "report-metrics";
	}

	public String getTitle() {
		return "Report Metrics";
	}

	public String getDescription() {
    
	
		return "This operation will output the " + Branding.getBrand().getAppName() + " metrics to an XML file.";
	}
}
