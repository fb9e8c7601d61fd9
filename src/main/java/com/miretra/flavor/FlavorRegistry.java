package com.miretra.flavor;

import com.miretra.util.job.Job;
import com.miretra.util.license.LicenseSettings;

import java.io.File;

/**
 * Access to the all the flavors.  Each flavor is defined inside a specific
 * folder.
 */
public interface FlavorRegistry {

    /**
     * The flavors of this registry
     *
     * @return The flavor list
     */
    public FlavorList getFlavors();

    /**
     * Loads the flavors.
     *
     * @param lis The license settings
     */
    public void loadFlavors(LicenseSettings lis);

    /**
     * Attempt to access a named flavor.  If it is not available, and an
     * install file has been provided for the named flavor, the installation
     * will attempt to proceed.
     *
     * @param name    The flavor name
     * @param job     The install job (for tracking progress)
     * @throws Exception If the flavor name can't be resolved or if the target
     *                   can't be written.
     * @return The instance of the named flavor
     */
    public Flavor findOrInstallFlavor(String name, Job job) throws Exception;

    /**
     * Root directory under which each flavor lives in its own sub-directory.
     */
    public File getFlavorsDir();
}
