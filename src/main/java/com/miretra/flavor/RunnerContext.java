/*
 * Supplies variable values for a run of a flavor's runner. The constructor rejects a null flavor,
 * a flavor without a runner or null params, and then checks that every required parameter has a
 * value. It creates a temp file that is deleted on JVM exit. lookup answers built-in flavor and
 * brand names first, then the params, then the superclass expander. In string results it replaces
 * const(THIS_FILE) with the source file's directory.
 */
package com.miretra.flavor;

import com.miretra.brands.Branding;
import com.miretra.util.options.Options;
import com.miretra.util.vars.VariableExpander;

import java.io.File;
import java.io.IOException;

public class RunnerContext extends VariableExpander  {

    private final Flavor flavor;

    private final Runner runner;

    private final Options params;

    private final File sourceFile;




    private final File tempFile;

    /**
     * @param flavor
     * @param params
     * @param f      Not really required.
     */
    public RunnerContext(Flavor flavor, Options params, File f) {

        if (flavor == null || flavor.getRunner() == null || params == null)
            throw new IllegalArgumentException();

        this.flavor = flavor;
        this.runner = flavor.getRunner();
        this.params = params;
        this.sourceFile = f;

        for (int i = 0; i < runner.getCount(); i++) {

            RunnerParam param = runner.getParam(i);

            // A required parameter counts as set only when params holds a value under its key. An
            // empty value passes this check.
            if (param.isRequired() && params.get(param.getParamKey()) == null) {

                throw new IllegalStateException("At least one required parameter (" + param.getParamName() + ") is not set!");
            }
        }

        try {
            tempFile = File.createTempFile(Branding.getBrand().getAbbrevName() + "_", ".tmp");
            tempFile.deleteOnExit();

        } catch (IOException e) {
            // A failure to create the temp file is turned into an unchecked exception, so no
            // context is built.
            throw new RuntimeException(e);
        }
    }

    public File getTempFile() {
        return tempFile;
    }

    /**
     * @param name
     * @return An object representing the looked-up variable.  Returns null
     *         if the name is undefined.
     */
    @Override
    public Object lookup(String name) {

        if ("flavor.home".equals(name)) {
            // These three built-in names need the flavor to be a DirectoryFlavor. Any other Flavor
            // gives a ClassCastException here.
            return ((DirectoryFlavor) flavor).home;
        } else if ("flavor.name".equals(name)) {
            return ((DirectoryFlavor) flavor).getName();
        } else if ("flavor.version".equals(name)) {
            return ((DirectoryFlavor) flavor).getVersion().toString();
        } else if ((Branding.getBrand().getAbbrevName() + ".home").equals(name)) {
            // The brand home is the JVM's working directory, not the flavor directory.
            return System.getProperty("user.dir");
        } else if ((Branding.getBrand().getAbbrevName() + ".tmpfile").equals(name)) {
            return tempFile;
        }

        Object o = params.get(name);

        if (o == null)
            o = super.lookup(name);

        // Take a value const(THIS_FILE)/x with source /p/a.xml, which gives /p/x. The replacement
        // needs the source file to exist and have a parent.
        if (o != null && sourceFile != null && sourceFile.exists() && sourceFile.getParentFile() != null && o instanceof String) {

            String s = (String) o;

            if (s.indexOf("const(THIS_FILE)") > -1)
                o = s.replace("const(THIS_FILE)", sourceFile.getParentFile().getAbsolutePath());
        }

        return o;
    }

    public boolean isEnabled(RunnerParam param) {
        // A key that is absent counts as disabled.
        return params.getBoolean(param.getParamKey(), false);
    }
}
