/*
 * One event of a violation, written as a JSON object with tag, description, link, file, line and
 * main flag; the weight is read only by ArchitectureViolation to pick the main event and is not
 * written.
 */
package com.miretra.assemblies.seaview.export;

public class ViolationEvent extends JsonObject
	{
		private String tag;
		private String description;
		private String linkUrl;
		private String linkText;
		private String file;
		private int line;
		private boolean main;
		private int weight = 0;


		public ViolationEvent(
				String tag, String description,
				String linkUrl, String linkText,
				String file, int line, boolean main, int weight)
			{
				this.tag = tag;
				this.description = description;
				this.linkUrl = linkUrl;
				this.linkText = linkText;
				this.file = file;
				// Lines below 1 are clamped, so 0 or a negative line is written as 1.
				if (line < 1)
					this.line = 1;
				else
					this.line = line;
				this.main = main;
				this.weight = weight;
			}


		public void setMain(boolean main)
			{
				this.main = main;
			}


		public int getWeight()
			{
				return weight;
			}


		public String toString()
			{
				StringBuffer out = new StringBuffer();
				out.append("\t\t{");
				out.append("\n\t\t");
				out.append(quote("tag") + " : " + quote(tag) + "");
				out.append(",\n\t\t");
				out.append(quote("description") + " : " + quote(description) + "");
				out.append(",\n\t\t");
				out.append(quote("linkUrl") + " : " + quote(linkUrl) + "");
				out.append(",\n\t\t");
				out.append(quote("linkText") + " : " + quote(linkText) + "");
				out.append(",\n\t\t");
				out.append(quote("file") + " : " + quote(file) + "");
				out.append(",\n\t\t");
				// Line and main are written unquoted, as a JSON number and boolean.
				out.append(quote("line") + " : " + line + "");
				out.append(",\n\t\t");
				out.append(quote("main") + " : " + main + "");
				out.append("\n\t\t");
				out.append("}\n");
				return out.toString();
			}
	}
