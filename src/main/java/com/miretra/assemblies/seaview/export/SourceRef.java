package com.miretra.assemblies.seaview.export;

/**
 * A location within source, as resolved by a {@link SymbolResolver}
 * 
 */
public interface SourceRef
	{
		/**
		 * Get the name of the file that contains the entity
		 */
		public String getSourceName();


		/**
		 * Get the 1-indexed line number the symbol begins on
		 */
		public int getSourceLine();

	}
