package com.miretra.assemblies.seaview.export;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Top-level report holding a header list, a sorted set of sources and a list of issues.
 */
public class ReportDocument extends JsonObject
	{

		List headers;
		TreeSet sources;
		List issues;


		public ReportDocument()
			{
				headers = new ArrayList();
				// The TreeSet orders and removes duplicates through SourceFile.compareTo, so two
				// sources with the same file name collapse into one.
				sources = new TreeSet();
				issues = new ArrayList();
			}


		public void addHeader(ReportHeader header)
			{
				headers.add(header);
			}


		public void addSource(SourceFile source)
			{
				sources.add(source);
			}


		public void addIssue(ArchitectureViolation issue)
			{
				issues.add(issue);
			}


		public String toString()
			{

				StringBuffer out = new StringBuffer();

				out.append("{");

				// Throws if no header was added.
				out.append(quote("header") + " : " + headers.get(0) + ""); // only the first header is written
				out.append(",\n");

				out.append(quote("sources") + " : [");
				for (SourceFile d : (TreeSet<SourceFile>) sources)
					out.append(d + ",");
				if (out.charAt(out.length() - 1) != '[') // something was appended after the opening bracket
					out.deleteCharAt(out.length() - 1); // remove trailing comma
				out.append("],\n"); // close the array

				out.append(quote("issues") + " : [");
				for (ArchitectureViolation g : (List<ArchitectureViolation>) issues)
					out.append(g + "\n,");
				if (out.charAt(out.length() - 1) != '[') // something was appended after the opening bracket
					out.deleteCharAt(out.length() - 1); // remove trailing comma
				out.append("]\n"); // close the array

				out.append("}");

				return out.toString();
			}

	}
