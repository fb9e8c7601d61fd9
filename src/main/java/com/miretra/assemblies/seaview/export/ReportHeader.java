/*
 * Header object of the violation report, written as JSON with a numeric version and a quoted
 * format string; the no-argument constructor keeps version 1 and the default format.
 */
package com.miretra.assemblies.seaview.export;

public class ReportHeader extends JsonObject
	{
		private int version = 1;
		private String format = "cov-import-results input";


		public ReportHeader(int version, String format)
			{
				this.version = version;
				this.format = format;
			}


		public ReportHeader()
			{
			}


		public String toString()
			{
				StringBuffer out = new StringBuffer();
				out.append("{");
				out.append(quote("version") + " : " + version + "");
				out.append(" , ");
				out.append(quote("format") + " : " + quote(format) + "");
				out.append("}");
				return out.toString();
			}
	}
