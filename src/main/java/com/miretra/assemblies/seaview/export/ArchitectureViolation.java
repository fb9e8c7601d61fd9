/*
 * Models one architecture-rule violation as a JSON object holding a checker, category, file,
 * function, subcategory and a list of events. addEvent keeps one event flagged as main, the
 * heaviest seen so far, and toString writes the fields and then the events as JSON text. Equality
 * and ordering both look only at file, function and subcategory, so checker, category and events
 * never affect a match.
 */
package com.miretra.assemblies.seaview.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchitectureViolation extends JsonObject implements Comparable
	{
		private String checker = "structure101-report-architecture";
		private String category = "Violation";
		private String file;
		private String function;
		private String subcategory;
		private List events;

		private ViolationEvent primaryEvent = null;


		public ArchitectureViolation(String checker, String category, String file, String function, String subcategory)
			{
				events = new ArrayList();
				this.checker = checker;
				this.category = category;
				this.file = file;
				this.function = function;
				this.subcategory = subcategory;
			}


		/**
		 * The first event becomes primary; a later one replaces it only with a strictly greater
		 * weight, so ties keep the earlier event. Example: weights 3, 5, 5 leave the second event
		 * as main.
		 */
		public ViolationEvent addEvent(ViolationEvent event)
			{
				if (primaryEvent == null)
					{
						primaryEvent = event;
						primaryEvent.setMain(true);
					}
				else if (primaryEvent.getWeight() < event.getWeight())
					{
						primaryEvent.setMain(false);
						primaryEvent = event;
						primaryEvent.setMain(true);
					}
				else
					{
						primaryEvent.setMain(true);
						event.setMain(false);
					}
				events.add(event);
				return event;
			}


		public List getEvents()
			{
				return events;
			}


		public String toString()
			{
				StringBuffer out = new StringBuffer();

				out.append("{");

				out.append(quote("checker") + " : " + quote(checker) + "");
				out.append(",\n\t");
				// The category value is written under the key extra.
				out.append(quote("extra") + " : " + quote(category) + "");
				out.append(",\n\t");
				out.append(quote("file") + " : " + quote(file) + "");
				out.append(",\n\t");
				out.append(quote("function") + " : " + quote(function) + "");
				out.append(",\n\t");
				out.append(quote("subcategory") + " : " + quote(subcategory) + "");

				// events
				if (events.size() > 0)
					{
						out.append(",\n\t" + quote("events") + " : [");
						for (Iterator i = events.iterator(); i.hasNext();)
							{
								ViolationEvent ev = (ViolationEvent) i.next();
								out.append(ev + ",");
							}
						// The size check above means at least one event and comma were appended,
						// so the last character here is that comma.
						out.deleteCharAt(out.length() - 1); // remove trailing comma
						out.append("\t]");
					}

				out.append("\n\t}");

				return out.toString();
			}


		public boolean equals(Object obj)
			{
				if (obj instanceof ArchitectureViolation)
					{
						ArchitectureViolation av = (ArchitectureViolation) obj;
						if (av.file.equals(file) && av.function.equals(function) && av.subcategory.equals(subcategory))
							return true;
					}
				return false;
			}


		/**
		 * Orders by file, then function, then subcategory, comparing the argument to this object,
		 * which reverses natural order: with this file "a" and the argument's file "b",
		 * "b".compareTo("a") is positive, so this sorts first.
		 */
		public int compareViolation(ArchitectureViolation violation)
			{

				if (violation.file.equals(file))
					{
						if (violation.function.equals(function))
							{
								return violation.subcategory.compareTo(subcategory);
							}
						else
							return violation.function.compareTo(function);
					}
				else
					return violation.file.compareTo(file);
			}


		public int compareTo(Object o)
			{
				return compareViolation((ArchitectureViolation) o);
			}

	}
