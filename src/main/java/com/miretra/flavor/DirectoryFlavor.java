/*
 * Loads a flavor from the metadata.xml in its directory. It checks the root element, name and
 * version, registers the item, virtual and dependency types in maps keyed by name, reads the two
 * path separators and, if runner.xml exists, builds a runner from it. All loading happens in the
 * constructor, and the type loaders must run before the four required virtual types are looked up.
 * Later lookups by an unknown name create and cache a placeholder type or the default dependency
 * bit rather than failing. License methods read an optional metadata.lic and compare its
 * checkstring with a checksum of metadata.xml.
 */
package com.miretra.flavor;

import com.miretra.foundation.model.Measure;
import com.miretra.foundation.metric.MappedMetric;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.ValueMap;
import com.miretra.util.license.Checksum;
import com.miretra.util.license.License;
import com.miretra.util.license.LicenseSettings;
import com.miretra.widgets.app.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A flavor installed inside a sub-directory of the flavors root directory.
 */
public class DirectoryFlavor implements Flavor {

    /**
     * A directory counts as a flavor home only when metadata.xml exists in it. No other file is
     * checked.
     */
    public static boolean isFlavorHome(File home) {
        return new File(home, "metadata.xml").exists();
    }

    public DirectoryFlavor(File parentDir, String dirName, LicenseSettings licenses) throws Exception {

        this.home = new File(parentDir, dirName);

        // This must exist before loadDependencyTypes runs, because that loader writes each bit's
        // label into it.
        this.dependencies = new DependencyRegistry();

        this.licenses = licenses;
        this.metadataFile = new File(this.home, "metadata.xml");
        Document doc = newBuilder().build(metadataFile);

        Element root = doc.getRootElement();

        if (!"flavor".equals(root.getName()))
            throw new FlavorException("Root element must be called 'flavor'!");

        // The directory name must start with the metadata name, so directory sample-2 accepts name
        // sample. A missing name attribute makes startsWith throw a NullPointerException.
        if (!dirName.startsWith(root.getAttributeValue("name")))
            throw new FlavorException(
                    "Flavor should begin with '" + dirName + "' but is actually called '" + root.getAttributeValue("name"));

        this.name = root.getAttributeValue("name");

        String v = root.getAttributeValue("version");
        if (v == null)
            throw new FlavorException("Root element of " + dirName + " must have a version attribute!");

        this.version = Version.parse(v, true);

        //check for alternate display name
        this.displayName = root.getAttributeValue("display-name");

        Element pe = com.miretra.util.xml.XmlUtil.getRequiredChild(root, "provider");

        Element me = com.miretra.util.xml.XmlUtil.getRequiredChild(root, "item-types");

        Element moe = com.miretra.util.xml.XmlUtil.getRequiredChild(me, "module-types");
        Element noe = com.miretra.util.xml.XmlUtil.getRequiredChild(me, "nested-types");
        Element voe = com.miretra.util.xml.XmlUtil.getRequiredChild(me, "virtual-types");

        Element ro = com.miretra.util.xml.XmlUtil.getRequiredChild(root, "dependency-types");

        this.provider = new Author(pe);

        // At least one module type is required, while nested types may be absent. Both kinds go
        // into entityTypes.
        loadItemTypes(moe, "module-type", true);
        loadItemTypes(noe, "nested-type", false);

        loadVirtualTypes(voe);
        loadDependencyTypes(ro);

        // A sep attribute must be exactly one character. An empty or longer value throws, and no
        // attribute gives '/'.
        String msep = moe.getAttributeValue("sep");

        if (msep != null && msep.length() == 1)
            moduleSeparator = msep.charAt(0);
        else if (msep != null)
            throw new FlavorException("If specified, the module separator must be a single character");
        else
            moduleSeparator = '/';

        String nsep = noe.getAttributeValue("sep");

        // With module separator '/' and no nested sep, nested segments are also joined with "/".
        nestedSeparator = nsep != null && nsep.length() > 0 ? nsep : String.valueOf(moduleSeparator);

        // Each of these names must have been registered by a virtual type's name, nature or alt.
        // Otherwise getVirtualType throws and the flavor does not load.
        this.rootType = getVirtualType("root");
        this.folderType = getVirtualType("folder");

        this.moduleType = getVirtualType("module");
        this.bundleType = getVirtualType("bundle");

        Element description = root.getChild("description");

        this.description = description == null ? null : com.miretra.util.xml.XmlUtil.getText(description);

        File runnerFile = new File(home, "runner.xml");
        // Without runner.xml the runner stays null. RunnerContext rejects a flavor with no runner,
        // so such a flavor cannot be launched through it.
        if (runnerFile.exists()) {

            doc = newBuilder().build(runnerFile);

            String type = doc.getRootElement().getAttributeValue("type");

            if ("app".equals(type)) {

                runner = new LaunchCommand(this, doc.getRootElement());

            } else if ("java".equals(type)) {

                runner = new JavaRunner(this, doc.getRootElement());

            } else {
                throw new IllegalArgumentException(
                        "Unsupported value '" + type + "' for runner (must be app or java)");
            }

        } else
            runner = null;
    }

    private static SAXBuilder newBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * Throws rather than returning null. A missing license gives FlavorException2, and a
     * checkstring that differs from the metadata.xml checksum gives FlavorException.
     */
    public void checkLicense() throws Exception {

        if (!home.exists())
            throw new FlavorException("Expected flavor home not found.");

        File license = new File(home, "metadata.lic");
        // Points the passed-in LicenseSettings at this flavor's metadata.lic before the license is
        // loaded under the id f:name.
        if (license.exists())
            licenses.setHost(license.getAbsolutePath());

        String flavorStr = getId();

        License l = licenses.loadLicense(flavorStr);

        if (l == null)
            throw new FlavorException2(this);

        String checkstringProp = l.getProperty("checkstring");

        // When the license has no checkstring property, the checksum is not compared. A value that
        // is not numeric makes parseLong throw NumberFormatException.
        if (checkstringProp != null && Long.parseLong(checkstringProp) != Checksum.computeChecksum(metadataFile.getAbsolutePath()))
            throw new FlavorException("Flavor " + flavorStr + " has a check-string mismatch with license!");
    }

    public String getLicenseInfo() {
        // Returns null when no LicenseSettings was supplied, while getLicenseStatus calls it
        // without that check.
        return licenses != null ? licenses.getFilename(getId()) : null;
    }

    public String getLicenseStatus() {
        return licenses.getLanguage(this.getId());
    }

    public List getModuleIcons() {
        return moduleIcons;
    }

    private void loadItemTypes(Element e, String name, boolean required) throws FlavorException {

        for (Iterator ii = e.getChildren(name).iterator(); ii.hasNext(); ) {

            Element pe = (Element) ii.next();

            String elementName = com.miretra.util.xml.XmlUtil.getRequiredAttribute(pe, "name").getValue();
            String elementIcon = pe.getAttributeValue("icon");

            // Every module and nested type gets the module flag set to true, and an icon of
            // name.gif when none is given.
            VirtualType vt = new VirtualType(elementName, elementIcon, true);

            registerName(entityTypes, vt, elementName);
            registerAlternates(entityTypes, vt, pe);

            // The flag is cleared after the first matching child, so the error below fires only
            // when required is true and no child exists.
            required = false;
        }

        if (required) {
            throw new FlavorException("You must define at least one " + name);
        }
    }

    private void loadVirtualTypes(Element e) {

        List elements = e.getChildren("virtual-type");

        for (int ii = 0; ii < elements.size(); ii++) {

            Element pe = (Element) elements.get(ii);

            String nature = com.miretra.util.xml.XmlUtil.getRequiredAttribute(pe, "nature").getValue();
            String elementName = pe.getAttributeValue("name");

            // An omitted or empty name falls back to the nature, so the type is still reachable by
            // its nature.
            if (elementName == null || elementName.length() == 0)
                elementName = nature;

            String elementIcon = pe.getAttributeValue("icon");
            // An icon is recorded only for the virtual type whose name is module and whose nature
            // is module. Its path is the flavor home joined with the icon attribute, or with
            // module.gif when there is no icon.
            if (elementName != null && elementName.equals(nature) && nature.equals("module")) {
                String iconfn;
                if (elementIcon == null)
                    iconfn = (home.getAbsolutePath() + File.separator + elementName + ".gif");
                else
                    iconfn = (home.getAbsolutePath() + File.separator + elementIcon);

                // Each entry is a two-row array whose first row holds the name and whose second
                // row holds the absolute icon path.
                moduleIcons.add(new String[][]{{elementName}, {iconfn}});
            }

            // Only a nature of module marks the type as a module, whatever name it carries.
            VirtualType vt = new VirtualType(elementName, elementIcon, nature.equals("module"));

            registerName(virtualTypes, vt, elementName);

            // no sense repeating this
            if (!elementName.equals(nature))
                registerName(virtualTypes, vt, nature);

            registerAlternates(virtualTypes, vt, pe);
        }
    }

    private void loadDependencyTypes(Element oe) {

        List elements = oe.getChildren("dependency-type");

        for (int ii = 0; ii < elements.size(); ii++) {

            Element pe = (Element) elements.get(ii);

            String elementName = com.miretra.util.xml.XmlUtil.getRequiredAttribute(pe, "name").getValue();

            // powers of two starting at 4; 2 is the default "uses (somehow)" type
            Integer elementBits = new Integer((int) Math.pow(2, ii + 2));

            // The same bit goes into the metric's value map, labelled by name, and into
            // dependencyTypes, keyed by name and by each alt.
            dependencies.registry.put(elementBits.intValue(), elementName);

            registerName(dependencyTypes, elementBits, elementName);
            registerAlternates(dependencyTypes, elementBits, pe);
        }
    }

    private void registerName(Map m, Object type, String name) {

        // A later registration under the same name replaces the earlier one, and the only trace is
        // the logged warning.
        Object clash = m.put(name, type);

        if (clash != null) {

            HeadwayLogger.info("Warning: metadata name clash on " + name);
        }
    }

    private void registerAlternates(Map m, Object type, Element e) {

        // Each alt child's name maps to the same type object as the main name. An alt with no name
        // attribute makes getRequiredAttribute fail.
        for (Iterator ii = e.getChildren("alt").iterator(); ii.hasNext(); ) {

            Element altPe = (Element) ii.next();

            String name = com.miretra.util.xml.XmlUtil.getRequiredAttribute(altPe, "name").getValue();

            registerName(m, type, name);
        }
    }

    private VirtualType getVirtualType(String s) throws FlavorException {

        VirtualType vt = (VirtualType) virtualTypes.get(s);

        if (vt == null)
            throw new FlavorException("Virtual type '" + s + "' not defined");

        return vt;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return "f:" + name;
    }

    public String getDirName() {
        return home.getName();
    }

    public Version getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public File getHome() {
        return home;
    }

    public Runner getRunner() {
        return runner;
    }

    public char getModuleSeparator() {
        return moduleSeparator;
    }

    public String getNestedSeparator() {
        return nestedSeparator;
    }

    public String getFolderTypeName() {
        return folderType.getName();
    }

    public String getModuleTypeName() {
        return moduleType.getName();
    }

    public Measure getMeasure() {
        return dependencies;
    }

    /**
     * An unknown name gets a non-module VirtualType with icon name.gif. The type is cached, so the
     * warning is logged once per name.
     */
    public VirtualType getEntityType(String name) {

        VirtualType vt = (VirtualType) entityTypes.get(name);

        if (vt == null) {

            HeadwayLogger.info("Warning: Unknown entity type '" + name + "'");

            vt = new VirtualType(name, null);

            entityTypes.put(name, vt);
        }

        return vt;
    }

    public VirtualType findVirtualType(String name) {

        VirtualType vt = (VirtualType) virtualTypes.get(name);

        if (vt == null) {

            HeadwayLogger.info("Warning: Unknown virtual type '" + name + "'");

            vt = new VirtualType(name, null);

            virtualTypes.put(name, vt);
        }

        return vt;
    }

    /**
     * An unknown dependency name is cached with the default bit 2, so later calls return 2 without
     * logging.
     */
    public int getDependencyBit(String name) {
        Integer i = (Integer) dependencyTypes.get(name);
        if (i != null)
            return i.intValue();


        HeadwayLogger.info("Warning: unknown dependency type " + name);

        dependencyTypes.put(name, new Integer(2));

        return 2;
    }

    /**
     * Builds the path from the leaf upward. Take root a/b, module separator '/', nested separator
     * "." and the chain root, then X, then Y. This gives Y, then X.Y, then a/b/X.Y, and with
     * argList set Y can become Y(arg).
     */
    public String buildPath(ItemType itemType, boolean argList) {

        if (itemType.isRoot())
            return itemType.name;

        StringBuffer s = new StringBuffer();

        ItemType type = itemType;

        while (!type.isRoot()) {

            if (s.length() > 0)
                s.insert(0, nestedSeparator);

            String segment = getSegment(type, argList);

            s.insert(0, segment);

            type = type.parent;
        }

        // here type is the root
        s.insert(0, moduleSeparator);
        // Here the full root name is used, unlike getSegment, which keeps only the part after the
        // last module separator.
        s.insert(0, type.name);

        return s.toString();
    }

    /**
     * With module separator '/', a root named a/b gives b. A non-root type with argument 3 and
     * argList set gives name(3).
     */
    public String getSegment(ItemType type, boolean argList) {
        if (type.isRoot()) {
            // only the last part of the root name
            int slash = type.name.lastIndexOf(moduleSeparator);

            return slash == -1 ? type.name : type.name.substring(slash + 1);

        } else if (argList && type.argument != null)
            return type.name + "(" + type.argument + ")";
        else
            return type.name;
    }

    public String getLabel() {
        return name + (version != null ? " - " + version : "");
    }

    @Override
    public String toString() {
        if (displayName != null)
            return displayName;
        else
            return name;
    }

    /**
     * Unlike checkLicense, this returns null when no license is found. When the home directory is
     * missing, the checks are skipped and the license is loaded directly by id.
     */
    public License getLicense() throws Exception {

        if (home.exists()) {

            File license = new File(home, "metadata.lic");
            if (license.exists())
                licenses.setHost(license.getAbsolutePath());

            String flavorStr = getId();
            License l = licenses.loadLicense(flavorStr);

            if (l == null)
                return null;

            String checkstringProp = l.getProperty("checkstring");

            if (checkstringProp != null && Long.parseLong(checkstringProp) != Checksum.computeChecksum(metadataFile.getAbsolutePath()))
                throw new FlavorException("Flavor " + flavorStr + " has a check-string mismatch with license!");
        }

        if (licenses != null && getId() != null) {

            return licenses.loadLicense(getId());
        }
        return null;

    }

    public static final int MODE_NEW = 1;
    public static final int MODE_DO = 2;

    protected final String name;

    protected final String description;
    protected final Version version;

    protected final String displayName;

    protected final File home;
    protected final ProviderInfo provider;
    protected final VirtualType rootType;
    protected final VirtualType folderType;
    protected final VirtualType moduleType;
    protected final VirtualType bundleType;
    protected final String nestedSeparator;
    protected final char moduleSeparator;
    protected final Map entityTypes = new HashMap();
    protected final Map virtualTypes = new HashMap();
    private final Map dependencyTypes = new HashMap();
    private final DependencyRegistry dependencies;

    private final Runner runner;

    private final File metadataFile;
    private final LicenseSettings licenses;

    private List moduleIcons = new ArrayList();

    public String getDisplayName() {
        return displayName;
    }

    public String getVendor() {
        return provider.getVendor();
    }

    public List getLevels() {
        // The order is fixed: root, folder, module, bundle.
        return java.util.Arrays.asList(new VirtualType[] { rootType, folderType, moduleType, bundleType });
    }

    /**
     * Bit 2 is pre-labelled here so that getDependencyBit's fallback value always has a label in
     * the metric.
     */
    private static class DependencyRegistry extends MappedMetric {
        DependencyRegistry() {
            super(1);
            registry.put(2, "uses (somehow)");
        }

        /**
         * This field initializer runs right after super(1) and before the rest of the constructor
         * body, so registry is already assigned when bit 2 is stored.
         */
        protected final ValueMap registry = valueMap;
    }

}
