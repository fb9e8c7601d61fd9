package com.miretra.flavor;

import com.miretra.foundation.model.Measure;
import com.miretra.util.license.License;
import com.miretra.widgets.app.Version;

import java.io.File;
import java.util.List;

/**
 * One analysable flavor: its name, version, naming separators, license and launch runner.
 * FlavorLoader keeps only the highest version of each name.
 */
public interface Flavor {

    public String getName();


    public String getDirName();


    public String getLicenseInfo();


    /**
     * Compared with compareTo when choosing the newest flavor of a given name.
     */
    public Version getVersion();


    public String getDescription();


    /**
     * The separator placed between the segments of a module name.
     */
    public char getModuleSeparator();


    /**
     * A String, unlike the char module separator.
     */
    public String getNestedSeparator();


    public String getFolderTypeName();


    public String getModuleTypeName();


    public VirtualType getEntityType(String name);


    VirtualType findVirtualType(String name);


    public Measure getMeasure();


    /**
     * The meaning of the returned bit is fixed by the implementation.
     */
    public int getDependencyBit(String subject);


    public String getSegment(ItemType type, boolean isLeaf);


    public String buildPath(ItemType type, boolean isFolder);


    public Runner getRunner();


    public File getHome();


    /**
     * Checks the license of this flavor.
     *
     * @throws Exception if the license check failed
     */
    public void checkLicense() throws Exception;


    /**
     * Returns the <code>License</code> of this flavor.
     */
    public License getLicense() throws Exception;


    public String getDisplayName();


    public List getModuleIcons();


    /**
     * Returns a string that informs the user about the license status of the flavor.
     */
    public String getLicenseStatus();


    /**
     * @return the name of the flavor's provider
     */
    public String getVendor();


    /**
     * @return the levels of the flavor's hierarchy, as virtual types from the root down
     */
    public List getLevels();
}
