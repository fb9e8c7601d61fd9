/*
 * Holds a project's settings: a string option store, source paths, the exclusions and
 * transformations of the base class, a layering system, restructuring sets and an optional
 * associate. There are three ways to construct one: from the application alone, as a copy of
 * another instance, or from an XML settings element whose children are dispatched by name.
 * toSettingsElement writes everything back, and toLocalProjectElement and toSnapshotElement rename
 * that element and add layering models or a label and date. On save, the "relative-to" setting is
 * turned into a portable form, and it is resolved back to an absolute path afterwards. Subclasses
 * supply writeSettingsBody for saving and matchesProject for equality.
 */
package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.runtime.LayeringCopier;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.SettingsHolder;
import com.miretra.util.options.Options;
import com.miretra.widgets.wizard.PathHolder;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The name, settings, and model directories of a Seaview project. 
 */
public abstract class ProjectSettings extends ExclusionsAndTransformations
							      implements SettingsHolder, PathHolder {

	/**
	 * Key of the publish flag; isPublishArtifacts defaults it to true and getPublishOptions copies
	 * it.
	 */
	public static String PUBLISH_ARTIFACTS_KEY = "publish-architecture-artifacts";
	
	/**
	 * Only the XML constructor sets this, to the parent of an existing project file; every other
	 * path leaves it null.
	 */
	protected final java.io.File projectDir;
	
	/** The name and flags of the project. */
	protected final Options settings = createSettings();
	
	/** The store of project (source-specific) paths. */
	protected com.miretra.util.paths.PathList sourcePaths = new com.miretra.util.paths.PathList();
	
	/** Contains system models for this project. */
	private LayeringSystem layering; 
	
	/**
	 * Rebuilt from XML only when the brand enables codemaps; otherwise the raw element goes to
	 * restructuringElement, and getRestructuringElement writes it back unchanged.
	 */
	private RestructureSets restructuring;
	private Element restructuringElement = null;
	
	/** Our current associate. */
	private ProjectProxy associate;
	
	/** The XML format version the project was read with. */
	private int xmlVersion = 3;
	
	public ProjectSettings(SeaviewApplication owner) {
		super(owner);
		
		projectDir = null;
		
		// The separator comes from the language pack's pattern provider and is '.' when there is
		// none.
		layering = new MutableRuntime(getLayeringSeparator());
		restructuring = new RestructureSets(owner.flattenToEntityActionName(), owner.flattenToLeafFolderActionName());
	}

	// copy constructor
	public ProjectSettings(ProjectSettings pase) {
		super(pase.owner);
		
		// A copy has no project directory, even when the source has one.
		projectDir = null;
		
		associate = pase.associate;
		// Settings, excludes and source paths are copied into this instance's own stores.
		settings.copyFrom(pase.settings);
		excludes.addAll(pase.excludes);
		excludesFromXs.addAll(pase.excludesFromXs);
		// Each transformation is wrapped in a new RuleInput built from the owner's transformation
		// factory and the source input.
		com.miretra.util.pattern.Rule defaultRule = owner.getTransformationsFactory();
		for (Iterator it = pase.transformations.iterator(); it.hasNext();) {
			com.miretra.util.pattern.RuleInput input = (com.miretra.util.pattern.RuleInput)it.next();
			transformations.add(new com.miretra.util.pattern.RuleInput(defaultRule, input));
		}
		// Restructuring, its raw element and layering are shared by reference with the source, so
		// changes to them show in both instances.
		restructuring = pase.restructuring;
		restructuringElement = pase.restructuringElement;
		layering = pase.layering;
		sourcePaths.copyFrom(pase.getPaths());
	}

	public ProjectSettings(SeaviewApplication owner, Element el, java.io.File projectFile) {
		super(owner);
		
		// A missing element keeps version 3, and a non-numeric one throws NumberFormatException.
		// Anything above 3 is rejected just below.
		String sVersion = el.getChildText("xml-version");
		if (sVersion != null)
			xmlVersion = new Integer(sVersion).intValue();
		if (getXmlVersion()>3)
			throw new RuntimeException("Cannot open this project as your build is too old and the XML format is incompatible. Please upgrade your application.");
		
		// With no associate child, associate stays null.
		String sAssociate = el.getChildText("associate");
		if (sAssociate != null)
			associate = ProjectProxy.fromString(sAssociate);

		// A null project file or a directory gives no project directory.
		projectDir = projectFile!=null && projectFile.isFile()?
							   	projectFile.getParentFile() :
								null;
		
		// Created before the loop so that a grid-set child can compare its separator against it.
		layering = new MutableRuntime(getLayeringSeparator());
		restructuring = new RestructureSets(owner.flattenToEntityActionName(), owner.flattenToLeafFolderActionName());

		// Children with other names are ignored; a repeated property overwrites the earlier value,
		// and "option" is read the same way as "property".
		for (Iterator it=el.getChildren().iterator(); it.hasNext(); ) {
			Element child = (Element)it.next();
			if ("sourcepaths".equals(child.getName())) {
				sourcePaths.readFrom(child);
				
			} else if ("property".equals(child.getName())) {
				loadPropertyElement(child);
				
			} else if ("option".equals(child.getName())) {
				loadPropertyElement(child);

			} else if ("excludes".equals(child.getName())) {
				readExcludes(child);
			} else if ("excludes-from-xs".equals(child.getName())) {
				readExcludesFromXs(child);
			} else if ("transformations".equals(child.getName())) {
				readTransformations(child);
			} else if ("restructuring".equals(child.getName())) {
				if (Branding.getBrand().isCodemapEnabled()) {
					restructuring = new RestructureSets(child, owner.flattenToEntityActionName(), owner.flattenToLeafFolderActionName());
				} else {
					restructuringElement = child;
				}
			} else if ("grid-set".equals(child.getName()))
				loadGridSet(child);
		}

		// sync with owner
		owner.setShowModuleIcon(settings.getBoolean("show-as-module", false));
		
		// JDOM lets an element have only one parent, so the kept element is detached from the
		// parsed document before it is added to a saved settings element later.
		if (restructuringElement != null && restructuringElement.getParentElement() != null) {
			restructuringElement.detach();
		}
		
		// Turns the stored relative-to value back into an absolute path, resolved against the
		// project file.
		resolveRelativeTo(projectFile);
	}

	/**
	 * Reading also stores the default true when the key is absent, so the key is saved next time
	 * and isEmpty becomes false.
	 */
	public boolean isResolveNameClashes() {
		if (settings.get("resolve-name-clashes") == null) {
			settings.putBoolean("resolve-name-clashes", true);
		}
		return settings.getBoolean("resolve-name-clashes", true);
	}
	
	public int getActionSetMod() {
		// Same pattern as isResolveNameClashes: an absent key is written as 1 before it is read.
		if (settings.get("action-set-mod") == null) {
			settings.putInt("action-set-mod", 1);
		}
		return settings.getInt("action-set-mod", 1);
	}
	
	public boolean isPublishArtifacts() {
		if (settings.get(PUBLISH_ARTIFACTS_KEY) == null) {
			settings.putBoolean(PUBLISH_ARTIFACTS_KEY, true);
		}
		return settings.getBoolean(PUBLISH_ARTIFACTS_KEY, true);
	}
	
	/**
	 * @return true if no setting is made, so the project has nothing to load
	 */
	public boolean isEmpty() {
		// Only the option store counts here; paths, excludes and layering are ignored, and any of
		// the defaulting getters above makes this false.
		return settings.keys().length == 0;
	}

	/**
	 * @return the settings that decide what a publication of this project holds
	 */
	public Options getPublishOptions() {
		Options options = new Options();
		// Holds just the publish flag, and calling this stores its default as a side effect.
		options.putBoolean(PUBLISH_ARTIFACTS_KEY, isPublishArtifacts());
		return options;
	}

	public int getXmlVersion() {
		return xmlVersion;
	}
	
	public char getLayeringSeparator() {
		LayeringModel lm = getLanguagePack().getPatternProvider();
		return lm!=null? lm.getSeparator() : '.';
	}
	
	/**
	 * A subclass may return a specific settings store.
	 */
	protected Options createSettings() {
		// Called from the field initializer of settings, before any constructor body and before a
		// subclass's own fields are set, so an override must not depend on them.
		return new Options();
	}
	
	public final boolean getBooleanSetting(String key) {
		// A missing key reads as false.
		return settings.getBoolean(key, false);
	}
	
	public final void setSetting(String key, String value) {
		settings.put(key, value);
	}
	
	public final String getSetting(String key) {
		return settings.get(key);
	}
	
	public final void setBooleanSetting(String key, boolean b) {
		settings.putBoolean(key, b);
	}
		
	public boolean isShowAsModule() {
		return getBooleanSetting("show-as-module");
	}
	
	public void setShowAsModule(boolean b) {
		setBooleanSetting("show-as-module", b);
	}
	
	public void setRelativeTo(String xsl) {
		settings.put("relative-to", xsl);
	}
	public String getRelativeTo() {
		return settings.get("relative-to");
	}
	
	public final com.miretra.util.paths.PathList getPaths() {
		return sourcePaths;
	}

	public final void setPaths(com.miretra.util.paths.PathList sourcePaths) {
		// Replaces the reference, so the caller's list becomes this project's list and later
		// changes to it are shared.
		this.sourcePaths = sourcePaths;
	}

	/**
	 * Loads a name/setting pair. Called when loading from settings file.
	 */
	protected void loadPropertyElement(Element el) {
		// The name and value are attributes or, as toSettingsElement writes them, child elements.
		// Elements lacking a name or a value are ignored.
		String key = el.getAttributeValue("name", el.getChildText("name"));
		if (key!=null) {
			String value = el.getAttributeValue("value", el.getChildText("value"));
			if (value!=null)
				settings.put(key, value);
		}
	}

	/**
	 * Loads layering models from a grid-set element.
	 */
	protected final void loadGridSet(Element el) {
		String sSep = el.getAttributeValue("sep");
		// Only a one-character sep attribute counts; for example, sep="/" while the separator is
		// '.' replaces the layering with a new '/' runtime before the models are loaded into it.
		if (sSep != null && sSep.length() == 1) {
			char ch = sSep.charAt(0);
			if (ch != layering.getSeparator()) {
				layering = new MutableRuntime(ch);
			}
		}
		layering.loadModels(el);
	}
	
	
	/**
	 * The order matters: updateRelativeTo runs before the property loop so that relative-to is
	 * written in portable form, and resolveRelativeTo restores the absolute value in memory
	 * afterwards.
	 */
	public final Element toSettingsElement(java.io.File outDir, boolean saveTransformations) {
		Element el = new Element("settings");
		com.miretra.util.xml.XmlUtil.addTextElement(el, "language", owner.getSymbolicName());
		if (associate!=null)
			com.miretra.util.xml.XmlUtil.addTextElement(el, "associate", associate.getLabel());
		com.miretra.util.xml.XmlUtil.addTextElement(el, "version", SeaviewGlobals.version.toString());
		// Always written as 3, the highest version the reading constructor accepts.
		com.miretra.util.xml.XmlUtil.addTextElement(el, "xml-version", 3L);
		
		updateRelativeTo(outDir);
		
		String[] propertyNames = settings.keys();
		for (int i=0; i<propertyNames.length; i++) {
			Element ePropertySetting = com.miretra.util.xml.XmlUtil.addChild(el, "property");
			com.miretra.util.xml.XmlUtil.addTextElement(ePropertySetting, "name", propertyNames[i]);
			com.miretra.util.xml.XmlUtil.addTextElement(ePropertySetting, "value", settings.get(propertyNames[i]));
		}
		
		writeSettingsBody(el, outDir);

		resolveRelativeTo(outDir);
		
		Element eExcludes = buildExcludesElement();
		// Each optional section is added only when it has children, so empty sections are not
		// written.
		if (eExcludes.getChildren().size()>0)
			el.addContent(eExcludes);

		Element eExcludesFromXs = buildExcludesFromXsElement();
		if (eExcludesFromXs.getChildren().size()>0)
			el.addContent(eExcludesFromXs);

		Element eTransformations = buildTransformationsElement();
		if (eTransformations.getChildren().size()>0)
			el.addContent(eTransformations);
		Element eRestructuring = getRestructuringElement(saveTransformations);
		if (eRestructuring.getChildren().size()>0)
			el.addContent(eRestructuring);
		Element eSourcePaths = getSourcePathsElement();
		if (eSourcePaths.getChildren().size()>0)
			el.addContent(eSourcePaths);
			
		return el;
	}
	
	protected void updateRelativeTo(java.io.File outDir) {
		// With outDir /a/b/p.xml and no relative-to, the value first becomes /a/b, then matches
		// the next test and becomes "const(THIS_FILE)"; a different stored path stays as it is.
		if (getRelativeTo() == null && outDir!=null && outDir.getParentFile() != null)
			setRelativeTo(outDir.getParentFile().getAbsolutePath());
		if (getRelativeTo() != null && outDir!=null && outDir.getParentFile() != null && getRelativeTo().equals(outDir.getParentFile().getAbsolutePath()))
			setRelativeTo("const(THIS_FILE)");
	}

	protected void resolveRelativeTo(java.io.File outDir) {
		if (getRelativeTo() != null)
			try {
				// On any failure the value is left unchanged and only a warning is logged.
				setRelativeTo(com.miretra.util.files.RelativePaths.resolve(getRelativeTo(), outDir).getAbsolutePath());
			} catch (Exception e) {
				HeadwayLogger.warning("Relative to settings projectfile ="+outDir);
			}
	}

	protected abstract void writeSettingsBody(Element el, java.io.File outDir);

	public final Element toLocalProjectElement(java.io.File outDir, boolean saveTransformations) {
		Element el = toSettingsElement(outDir, saveTransformations);
		el.setName("local-project");

		// Layering models are added only when there is at least one.
		if (layering.getModelCount() > 0)
			el.addContent(layering.toElement(0, SeaviewGlobals.version.toString()));
		return el;
	}
	
	public Element toSnapshotElement(String key, java.util.Date date, java.io.File outDir, boolean saveTransformations) {
		Element el = toSettingsElement(outDir, saveTransformations);
		el.setName("snapshot");		
		com.miretra.util.xml.XmlUtil.addTextElement(el, "version", SeaviewGlobals.version.toString());
		com.miretra.util.xml.XmlUtil.addTextElement(el, "xml-version", 3L);
		// The key becomes the label, and the date is formatted with the shared date format.
		com.miretra.util.xml.XmlUtil.addTextElement(el, "label", key);
		com.miretra.util.xml.XmlUtil.addTextElement(el, "date", com.miretra.seaview.pages.format.Formats.dateFormat.format(date));
		return el;
	}

	public final Element getSourcePathsElement() {
		Element ePaths = new Element("sourcepaths");
		sourcePaths.writeTo(ePaths);
		return ePaths;
	}

	public final RestructureSets getRestructuring() {
		return restructuring;
	}

	
	public final Element getRestructuringElement(boolean saveTransformations) {
		// The kept raw element may still be attached to an earlier saved settings element, so it
		// is detached again before it is returned for adding.
		if (!Branding.getBrand().isCodemapEnabled() && restructuringElement != null) {
			if (restructuringElement.getParentElement() != null) {
				restructuringElement.detach();
			}
			return restructuringElement;
		} else {
			// Otherwise the element is serialized freshly from the restructuring sets.
			return restructuring.toXml("restructuring", saveTransformations);
		}
	}
	
	@Override
	public final boolean equals(Object o) {
		// Equality needs matching settings, a project match from the subclass, and equal source
		// paths; isEqualSettings alone ignores the paths.
		if (isEqualSettings(o)) {
			
			ProjectSettings psb = (ProjectSettings)o;
			return sourcePaths.equals(psb.getPaths());
			
		} else
			return false;
	}
	
	public final boolean isEqualSettings(Object o) {
		// Requires the exact same runtime class, so instances of different subclasses are never
		// equal.
		if (o==null || o.getClass()!=getClass())
			return false;
		ProjectSettings psb = (ProjectSettings)o;
		if (!settingsMatch(settings, psb.settings))
			return false;
		return matchesProject(psb);
	}
	
	protected boolean settingsMatch(Options thisSettings, Options thatSettings) {
		return thisSettings.matches(thatSettings);
	}
	
	protected abstract boolean matchesProject(ProjectSettings psb);

	/**
	 * If this settings bean stems from a singular file, this will be
	 * that file's parent directory
	 */
	public java.io.File getProjectDir() {
		return projectDir;
	}

	public String [] getDefaultArgs() {
		return null;
	}
	public final SeaviewApplication getLanguagePack() {
		return owner;
	}
	
	@Override
	public final void setTransformations(List transformations) {
		// A null list just clears the transformations.
		this.transformations.clear();
		if (transformations!=null)
			this.transformations.addAll(transformations);
	}
	
	@Override
	public final List getTransformations() {
		// A read-only view, which still shows later changes to the internal list.
		return Collections.unmodifiableList(transformations);
	}

	/**
	 * @return Returns the associate.
	 */
	public final ProjectProxy getAssociate() {
		return associate;
	}

	public final void setAssociate(ProjectProxy associate) {
		this.associate = associate;
	}
	
	/**
	 * @return Returns the layering.
	 */
	public final LayeringSystem getLayering() {
		return layering;
	}
	
	protected void swapLayering(char newSep) {
		HeadwayLogger.info("swapping " + "layering systems");
		MutableRuntime runtime = new MutableRuntime(newSep);
		// The diagrams are copied from the old layering before the field is replaced, so the old
		// system serves as the source.
		LayeringCopier.copyDiagrams(this.layering, runtime);
		layering = runtime; 
	}
	
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	public String toString() {
		try {
			// A null outDir keeps updateRelativeTo from changing relative-to; any exception falls
			// back to Object's string form.
			Element el = toLocalProjectElement(null, false);
			
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
			com.miretra.util.xml.XmlUtil.OUTPUTTER.output(new Document(el), baos);
			
			return baos.toString();
		} catch (Exception ex) {
			return super.toString();
		}
	}
}
