/*
 * Names a source file and its encoding for the report's source list, turning a null encoding into
 * "ASCII". Ordering compares the argument's name to this one, so a TreeSet holds files in
 * descending name order and keeps one entry per name.
 */
package com.miretra.assemblies.seaview.export;

public class SourceFile extends JsonObject implements Comparable
	{
		private String fileName;
		private String encoding;


		public SourceFile(String fileName, String encoding)
			{
				this.fileName = fileName;
				this.encoding = encoding == null ? "ASCII" : encoding;
			}


		public String toString()
			{

				StringBuffer out = new StringBuffer();

				out.append("{");

				out.append(quote("file") + " : " + quote(fileName) + "");
				out.append(" , ");
				out.append(quote("encoding") + " : " + quote(encoding) + "");

				out.append("}\n");

				return out.toString();
			}


		public int compareFile(SourceFile j)
			{
				return j.fileName.compareTo(this.fileName);
			}


		public boolean equals(Object j)
			{
				if (j instanceof SourceFile)
					if (((SourceFile) j).fileName.equals(fileName))
						return true;
				return false;
			}


		public int compareTo(Object o)
			{
				return compareFile((SourceFile) o);
			}
	}
