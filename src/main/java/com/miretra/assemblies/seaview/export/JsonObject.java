package com.miretra.assemblies.seaview.export;

public class JsonObject
	{
		/**
		 * Wraps the value in double quotes as it stands. A null value yields the text null inside
		 * the quotes.
		 */
		public String quote(String value)
			{
				return "\"" + value + "\"";
			}
	}
