package com.miretra.assemblies.seaview.export;

/**
 * A symbol resolver tries to resolve a symbol (e.g. fully qualified name) to a
 * {@link SourceRef}.
 * 
 */
public interface SymbolResolver
	{
		/**
		 * Returns the source location found for the given qualified name.
		 */
		public SourceRef resolve(String qualifiedName);

	}
