/*
 * File name and line pair returned by symbol resolution; the line defaults to 1, and the String
 * constructor maps a null line to 1 but passes other text to Integer.parseInt, which throws on
 * non-numeric input.
 */
package com.miretra.assemblies.seaview.export;

public class SourceLocation implements SourceRef
	{

		private String sourceName = null;
		private int sourceLine = 1;


		public SourceLocation(String sourceName, int sourceLine)
			{
				super();
				this.sourceName = sourceName;
				this.sourceLine = sourceLine;
			}


		public SourceLocation(String sourceName, String sourceLine)
			{
				super();
				if (sourceLine == null)
					sourceLine = "1";
				this.sourceName = sourceName;
				this.sourceLine = Integer.parseInt(sourceLine);
			}


		public String getSourceName()
			{
				return sourceName;
			}


		public int getSourceLine()
			{
				return sourceLine;
			}

	}
