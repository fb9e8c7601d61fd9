/*
 * Writes two JSON outputs: a report of architecture-rule violations built through ReportDocument,
 * and a hand-written tree of model elements with the links between them. writeViolations turns
 * each dependency into an ArchitectureViolation with a from event and a to event, then writes the
 * document's text to a file. writeTree walks the element tree depth-first, numbering nodes in
 * shared static state that each call resets, so link entries can refer to nodes by number.
 */
package com.miretra.assemblies.seaview.export;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.layering.runtime.NamedDependency;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReportExporter
	{

		/**
		 * Maps each written element to its pre-order number; links look up their endpoints here.
		 */
		private static HashMap nodeIds;
		private static int nodeCounter = 0;
		private static String indent = "    ";


		/**
		 * Returns true on every path, including when the file cannot be opened or written, so the
		 * result carries no failure information.
		 */
		public static boolean writeViolations(List violations, File outFile, String edition, String link)
			{
				ReportDocument report = new ReportDocument();
				report.addHeader(new ReportHeader());
				int dacID = 0;
				String linkText = "Architectural Details";
				try
					{
						for (NamedDependency nd : (List<NamedDependency>) violations)
							{
								String type = nd.getDependency().getQualifier();
								String fromPath = nd.getDependency().getNavigatableSourceName();
								String toPath = nd.getDependency().getNavigatableTargetName();
								// Dependencies without a source path are skipped and do not
								// consume a number from dacID.
								if (fromPath == null)
									continue;

								// The report's source set orders and deduplicates by file name, so
								// a file seen in many dependencies is listed once.
								report.addSource(new SourceFile(fromPath, System.getProperty("file.encoding")));
								if (toPath != null)
									report.addSource(new SourceFile(toPath, System.getProperty("file.encoding")));

								// The category becomes "Extra-0", "Extra-1" and so on, one per
								// kept dependency.
								ArchitectureViolation v = new ArchitectureViolation(
										edition + "-" + nd.getDependency().getQualifier(), "Extra-" + dacID++, fromPath,
										type, "Architecture Violation");
								v.addEvent(new ViolationEvent(
										"AA." + nd.getDependency().getQualifier(),
										"An architecture rule has been violated (from diagram " + nd.getName() + "): the type of violation is "
												+ "[ " + nd.getDependency().getQualifier() + " ]"
												+ ", the violation is at " + fromPath, link, linkText, fromPath, nd.getDependency().getFromLine(),
										false, nd.getDependency().getWeight()));
								// Both events carry the same weight, so addEvent keeps the from
								// event as main.
								v.addEvent(new ViolationEvent(
										"AA." + nd.getDependency().getQualifier(),
										"An architecture rule has been violated (from diagram " + nd.getName() + "): the type of violation is "
												+ "[ " + nd.getDependency().getQualifier() + " ]"
												+ ", the violation endpoint is " + toPath, link, linkText, toPath,
										nd.getDependency().getToLine(),
										false, nd.getDependency().getWeight()));
								report.addIssue(v);
							}
					}
				catch (Throwable t)
					{
						// An error while building is logged, and the report still holds what was
						// added before it and is written below.
						HeadwayLogger.info(" JSON creation exception: " + t.getMessage() + t.toString());
					}

				FileWriter writer = null;
				try
					{
						writer = new FileWriter(outFile);
						writer.write(report.toString());
					}
				catch (IOException e)
					{
						// do nothing
						return true;
					}
				finally
					{
						// close
						if (writer != null)
							{
								try
									{
										writer.close();
									}
								catch (IOException e)
									{
									}
								writer = null;
							}
						report = null;
						violations = null;
					}
				return true;
			}


		public static void writeTree(ModelComponent model, File treejsonfile)
			{
				FileWriter writer = null;
				try
					{
						writer = new FileWriter(treejsonfile);
						// Reset per call so numbering starts at 1 for each tree.
						nodeIds = new HashMap();
						nodeCounter = 0;
						writeNode(model, model.root, writer, 1);
					}
				catch (IOException e1)
					{
					}
				finally
					{
						// close
						if (writer != null)
							{
								try
									{
										writer.close();
									}
								catch (IOException e)
									{
									}
								writer = null;
							}
					}
			}


		/**
		 * Writes one node as a JSON object indented by level: its fields, then its children
		 * recursively, then, only when it has children, the edges of its graph as links.
		 */
		private static void writeNode(ModelComponent model, Element2 node, FileWriter writer, int level)
				throws IOException
			{
				// The number is assigned before recursing, giving pre-order ids: root 1, its first
				// child 2, that child's first child 3.
				nodeCounter++;
				nodeIds.put(node, new Integer(nodeCounter));

				List<Element2> childs = node.getChildren();

				for (int i = 0; i < level - 1; i++)
					writer.write(indent);
				writer.write("{\n");

				writeField(writer, level, "id", nodeCounter + "", true);
				writeField(writer, level, "name", node.getName(false), true);
				writeField(writer, level, "signature", node.getName(true), true);
				writeField(writer, level, "fullname", node.getFullName(true), true);
				writeField(writer, level, "type", node.getType(), true);
				writeField(writer, level, "size", node.getSize() + "", true);
				// This last field takes a comma only when a children array follows.
				writeField(writer, level, "localsize", node.getWeight() + "", childs.size() > 0);
				if (childs.size() > 0)
					{
						for (int i = 0; i < level; i++)
							writer.write(indent);
						writer.write("\"children\": [\n");
						for (int i = 0; i < childs.size(); i++)
							{
								writeNode(model, childs.get(i), writer, level + 1);
								// Commas go between sibling objects, not after the last one.
								if (i + 1 == childs.size())
									writer.write("\n");
								else
									writer.write(",\n");
							}
						for (int i = 0; i < level; i++)
							writer.write(indent);
						writer.write("]");

						// Links come after all children are written, so every node in this subtree
						// already has a number in nodeIds.
						Collection<Edge> links = node.getGraph(false).getEdges();
						if (links.size() > 0)
							{
								writer.write(",\n");
								for (int i = 0; i < level; i++)
									writer.write(indent);
								writer.write("\"links\": [\n");

								Iterator it = links.iterator();
								while (it.hasNext())
									{
										Edge l = (Edge) it.next();
										Element2 from = model.findElement(l.from.getKey(), true);
										Element2 to = model.findElement(l.to.getKey(), true);
										for (int i = 0; i < level + 1; i++)
											writer.write(indent);
										writer.write("{\"source\": " + nodeIds.get(from) + ", ");
										writer.write("\"target\": " + nodeIds.get(to) + ", ");
										writer.write("\"value\": " + l.getWeight());

										if (it.hasNext())
											writer.write("},\n");
										else
											writer.write("}\n");
									}
								for (int i = 0; i < level; i++)
									writer.write(indent);
								writer.write("]\n");
							}
						else
							writer.write("\n");

					}

				for (int i = 0; i < level - 1; i++)
					writer.write(indent);
				writer.write("}");
			}


		/**
		 * Writes one "key": "value" line at the given depth, with value written as given between
		 * the quotes.
		 */
		private static void writeField(FileWriter writer, int level, String key, String value, boolean comma)
				throws IOException
			{
				for (int i = 0; i < level; i++)
					writer.write(indent);
				writer.write("\"" + key + "\": \"");
				writer.write(value);
				writer.write("\"");
				if (comma)
					writer.write(",");
				writer.write("\n");
			}

	}
