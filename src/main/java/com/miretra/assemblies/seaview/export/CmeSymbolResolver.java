/*
 * Resolves a qualified symbol to a source file and line by running an external command-line tool
 * with a find query over a source directory and parsing what it prints. resolve reshapes the
 * symbol into several candidate forms and passes each to findSymbol in turn until one parses
 * without a LookupException. Results are stored per instance under the original symbol, failures
 * included, so only the first resolve of a symbol runs the tool.
 */
package com.miretra.assemblies.seaview.export;

import com.miretra.logging.HeadwayLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CmeSymbolResolver implements SymbolResolver
	{

		ProcessBuilder processBuilder;
		private Map cache = new HashMap();

		private final String cmeExecutable;
		private final String sourceDir;
		private boolean verbose = false;


		public CmeSymbolResolver(String cmeExecutable, String sourceDir)
			{
				this.cmeExecutable = cmeExecutable;
				this.sourceDir = sourceDir;
			}


		/**
		 * Returns file, start line and a third field; an IOException leaves the defaults {"", "",
		 * "1"}, while any other exception, such as a failed substring on unexpected output,
		 * becomes LookupException.
		 */
		public String[] findSymbol(String symbol) throws LookupException
			{
				log("Trying symbol =  " + symbol);
				String[] idetails = {"", "", "1"};
				try
					{
						ProcessBuilder pb = new ProcessBuilder(cmeExecutable, "--cs", "--dir", sourceDir, "find", symbol);

						Process p;

						p = pb.start();
						BufferedReader standardError = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String line = "";
						int i;
						// Reads the process output one character at a time until end of stream or
						// a zero character, stopping once more than 1000 characters are held.
						while ((i = standardError.read()) > 0)
							{
								line = line + (char) i;
								if (line.length() > 1000)
									break;
							}
						p.destroy();
						if (line.contains("declared at:"))
							line = line.substring(line.indexOf("declared at:") + "declared at:".length());
						// output holds the source file, then ':' start line ':' followed by the line range
						idetails[0] = line.substring(5, line.indexOf(".cs") + 3);
						int pos1 = line.indexOf(":", idetails[0].length());
						int pos2 = line.indexOf(":", pos1 + 1);
						idetails[1] = line.substring(pos1 + 1, pos2);
						int pos3 = line.indexOf("-", pos2 + 1);
						idetails[2] = line.substring(pos2 + 1, pos3);

						log("..........symbol =  " + idetails[0] + "  :   " + idetails[1]);
						return idetails;
					}
				catch (IOException e1)
					{
					}
				catch (Exception e1)
					{
						throw new LookupException();
					}

				return idetails;

			}


		public SourceRef resolve(String symbol)
			{
				if (cache.containsKey(symbol))
					return (SourceRef) cache.get(symbol);
				String[] res = new String[2];
				String classname = symbol;
				String methodname = null;
				// Example: "A.B.m(int)" gives methodname "int)" and classname "A.B::m", the form
				// tried first.
				if (symbol.contains("("))
					{
						String[] parts = symbol.split("\\(");
						String tres = parts[0];
						methodname = parts[1];
						classname = tres.substring(0, tres.lastIndexOf(".")) + "::"
								+ tres.substring(tres.lastIndexOf(".") + 1);
					}
				try
					{
						log("Trying prefix::method name format");
						log("--------" + classname);
						res = findSymbol(classname);
					}
				catch (LookupException f1)
					{
						// On failure the symbol is split back at "::"; for "A.B::ctor" the next
						// try is "A.B::.ctor", then "B::.ctor" built from the second-to-last dot
						// segment.
						String[] cparts = classname.split("::");
						classname = cparts[0];
						if (cparts.length == 2)
							methodname = cparts[1];
						if (methodname != null && (methodname.contains("ctor") || methodname.contains("dtor")))

							{
								String ctorSymbol = classname + "::." + methodname;
								try
									{
										log("Trying ctor or dtor...");
										log("--------" + ctorSymbol);
										res = findSymbol(ctorSymbol);
									}
								catch (LookupException f22)
									{
										String[] tparts = ctorSymbol.split("\\.");
										try
											{
												log(" Trying class+method name only");
												log("--------" + ctorSymbol);
												res = findSymbol(tparts[tparts.length - 2] + "." + methodname);
											}
										catch (LookupException f222)
											{
											}
									}
							}
						else
							{
								// Other symbols fall back to the last dot-separated segment of the
								// prefix, then to the member name alone.
								String[] parts = classname.split("\\.");
								try
									{
										log("Trying only class name");
										log("--------" + classname);
										res = findSymbol(parts[parts.length - 1]);
									}
								catch (LookupException f2)
									{
										try
											{
												log("Trying only method name");
												log("--------" + classname);
												res = findSymbol(methodname);
											}
										catch (LookupException f222)
											{

											}
									}
							}
					}
				SourceLocation sl = new SourceLocation(res[0], res[1]);
				log("source name is " + res[0] + ".... source line is " + res[1]);
				log("                   ++++++");
				cache.put(symbol, sl);
				return sl;

			}


		private void log(String msg)
			{
				if (verbose)
					HeadwayLogger.info(msg);
			}


		/**
		 * Takes the tool path, source directory and symbol, turns on verbose logging and prints
		 * the resolved line.
		 */
		public static void main(String[] args)
			{
				if (args.length != 3)
					{
						System.out.println("Usages : cme,idir,symbol");
						System.exit(0);
					}
				CmeSymbolResolver c = new CmeSymbolResolver(args[0], args[1]);
				c.verbose = true;
				try
					{
						System.out.println("Line number = " + c.resolve(args[2]).getSourceLine());
					}
				catch (Exception e1)
					{
						e1.printStackTrace();
					}
			}
	}
