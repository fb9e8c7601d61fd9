package com.miretra.assemblies.seaview.export;

public class JsonObject
	{
		/**
		 * Wraps the value in double quotes, escaping quotes, backslashes and control characters as
		 * JSON requires. A null value yields the text null inside the quotes.
		 */
		public String quote(String value)
			{
				StringBuffer out = new StringBuffer("\"");
				String text = String.valueOf(value);
				for (int i = 0; i < text.length(); i++)
					{
						char c = text.charAt(i);
						if (c == '"' || c == '\\')
							out.append('\\').append(c);
						else if (c < ' ')
							out.append(String.format("\\u%04x", (int) c));
						else
							out.append(c);
					}
				return out.append('"').toString();
			}
	}
