/*
 * Reads build results from four XML files in one base directory: diagrams.xml, violations.xml,
 * actions.xml and offenders.xml. Each getter re-reads its file on every call through
 * readRootElement, which parses the file and closes the stream. A blank or null path, a missing
 * file, a parse error or a bad attribute is logged at info level and is never thrown. The caller
 * then gets an empty list, or the items read before the failure. Offenders become the inner
 * Offender class; library types build the diagrams, violations and actions from the parsed
 * elements.
 */
package com.miretra.assemblies.plugin;

import com.miretra.foundation.navigatable.IOffender;
import com.miretra.foundation.layering.runtime.api.XmlDiagram;
import com.miretra.foundation.layering.runtime.api.XmlViolation;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XmlBuildData implements IBuildData {
		
	/**
	 * A null or whitespace-only value makes every getter log and return an empty list without
	 * touching the file system.
	 */
	private String basePath = null;
	
	public XmlBuildData(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * A new builder is made for each file read, so no parser state carries over between calls.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// external entities in the loaded files are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * The finally block closes the stream whether parsing succeeds or throws; a missing file
	 * throws FileNotFoundException to the getter.
	 */
	private static Element readRootElement(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return createBuilder().build(in).getRootElement();
		} finally {
			in.close();
		}
	}
		
	/**
	 * Makes one XmlDiagram for each direct diagram child of the root, and also passes each one the
	 * base directory.
	 */
	public List getBuildDiagrams() {
		
		List listOfDiagrams = new ArrayList();
		
		if (basePath != null && !basePath.trim().equals(""))  {
			try {
				
				File basePathFile = new File(basePath);	
				File diagramsFile = new File(basePathFile, "diagrams.xml");
				// Only direct children named diagram are taken; other tags and deeper elements are
				// ignored.
				Iterator iter = readRootElement(diagramsFile).getChildren("diagram").iterator();
				while (iter.hasNext()) {
					Element diagramElement = (Element)iter.next();
					listOfDiagrams.add(new XmlDiagram(diagramElement, basePathFile));
				}
			} catch (Exception e) {
				HeadwayLogger.info("Could not load diagrams.xml from path: "+basePath);
			}
		} else {
			HeadwayLogger.info("Path to diagrams.xml not set");
		}
		return listOfDiagrams;
	}

	public List getBuildViolations() {

		List listOfViolations = new ArrayList();

		if (basePath != null && !basePath.trim().equals("")) {
			try {
				File basePathFile = new File(basePath);	
				File violationsFile = new File(basePathFile, "violations.xml");
				// Same scheme as the diagrams: each direct violation child becomes an
				// XmlViolation, and items added before a failure are kept.
				Iterator iter = readRootElement(violationsFile).getChildren("violation").iterator();
				while (iter.hasNext()) {
					Element violationElement = (Element)iter.next();
					listOfViolations.add(new XmlViolation(violationElement));
				}
			} catch (Exception e) {
				HeadwayLogger.info("Could not load violations.xml from path: "+basePath);
			}
		} else {
			HeadwayLogger.info("Path to violations.xml not set");
		}			
		return listOfViolations;
	}
	
	public List getBuildActionsList() {
		
		List listOfActions = new ArrayList();
		
		if (basePath != null && !basePath.trim().equals(""))  {
			try {
				File basePathFile = new File(basePath);	
				File actionsFile = new File(basePathFile, "actions.xml");
				Element actionsElement = readRootElement(actionsFile);
				// The actions listed are those of the set the file marks as current, or else of the
				// first. On failure the list stays the empty one created above, never a partial result.
				RestructureSets sets = new RestructureSets(actionsElement);
				sets.setActive(sets.hasCurrentSet() ? sets.getCurrentSet() : sets.get(0), true);
				listOfActions = sets.getActions();
			} catch (Exception e) {
				HeadwayLogger.info("Could not load actions.xml from path: "+basePath);
			}
		} else {
			HeadwayLogger.info("Path to actions.xml not set");
		}
		return listOfActions;
	}
	
	public List getBuildOffenders() {
		
		List listOfOffenders = new ArrayList();

		if (basePath != null && !basePath.trim().equals("")) {
			try {
				File basePathFile = new File(basePath);	
				File offendersFile = new File(basePathFile, "offenders.xml");
				// Unlike the other files, every direct child of the root is read as an offender,
				// whatever its tag name.
				Iterator iter = readRootElement(offendersFile).getChildren().iterator();
				while (iter.hasNext()) {
					Element offenderElement = (Element)iter.next();
					// A failing constructor ends the loop at this element, so only the offenders
					// before it are returned.
					listOfOffenders.add(new Offender(offenderElement));
				}
			} catch (Exception e) {
				HeadwayLogger.info("Could not load offenders.xml from path: "+basePath);
			}
		} else {
			HeadwayLogger.info("Path to offenders.xml not set");
		}
		return listOfOffenders;		
	}
			
	/**
	 * An offender read from an element of offenders.xml.
	 */
	class Offender implements IOffender {

		/**
		 * The constructor reads these once; name and type are null when the attribute is absent.
		 */
		final String name;
		final String type;
		/**
		 * xs, old-xs and size must be present and numeric, or parsing throws and the offender is
		 * not created.
		 */
		final double xs;
		final double oldXs;
		final int size;
		/**
		 * These defaults stay in place when no child has the matching name: tangle "0" and fat 0.
		 */
		String tangle = "0";
		int fat = 0; //fatness as reported by IOffender.getFat 
		
		public Offender(Element offenderElement) {		
			this.name = offenderElement.getAttributeValue("name");
			this.type = offenderElement.getAttributeValue("type");
			this.xs = Double.parseDouble(offenderElement.getAttributeValue("xs"));
			this.oldXs = Double.parseDouble(offenderElement.getAttributeValue("old-xs"));
			this.size = Integer.parseInt(offenderElement.getAttributeValue("size"));

			// Children are matched on their name attribute, so a later child with the same name
			// overwrites an earlier one, and a child without a name attribute makes the
			// constructor throw.
			Iterator iter = offenderElement.getChildren().iterator();
			while (iter.hasNext()) {
				Element oe = (Element)iter.next();

				// For example, a child with name "Fat" and value "12" sets fat to 12; the child's
				// tag name is not checked.
				if (oe.getAttributeValue("name").equals("Fat"))
					this.fat = Integer.parseInt(oe.getAttributeValue("value"));

				if (oe.getAttributeValue("name").equals("Tangled"))
					this.tangle = oe.getAttributeValue("value");
			}
		}

		public String getName() {
			return this.name;
		}

		public String getTangle() {
			return this.tangle;
		}

		/**
		 * Primitive fields are autoboxed to Integer or Double to fit the Number return types.
		 */
		public Number getFat() {
			return this.fat;
		}

		public Number getSize() {
			return this.size;
		}

		public Number getXS() {
			return this.xs;
		}
		public Number getOldXS() {
			return this.oldXs;
		}

		public String getType() {
			return this.type;
		}

		/**
		 * For every offender read from XML, these four report no navigation path and no signature.
		 */
		public boolean hasPath() {
			return false;
		}

		public String getPathToNavigateTo() {
			return null;
		}

		public String getSignature() {
			return null;
		}

		public boolean hasSignature() {
			return false;
		}

	}
}
