/*
 * Checked exception that findSymbol throws when a symbol query cannot be turned into a location;
 * resolve catches it to try the next candidate form.
 */
package com.miretra.assemblies.seaview.export;

/**
 * Thrown when a symbol lookup fails
 * 
 */
public class LookupException extends Exception
	{

		private static final long serialVersionUID = 7060724854919591876L;


		public LookupException()
			{
				super();
			}


		public LookupException(String s)
			{
				super(s);
			}


		public LookupException(Throwable throwable)
			{
				super(throwable);
			}


		public LookupException(String s, Throwable throwable)
			{
				super(s, throwable);
			}

	}
