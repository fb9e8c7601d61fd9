/*
 * Builds the argument list for launching a flavor's Java main class. The constructor adds the
 * params from the base class, the required mainclass and any java-option values from the java
 * child. buildArguments emits, in order, the java binary of the running JVM, the options, a
 * classpath, the main class, -out with the context's temp file and then each runner parameter. The
 * classpath joins a brand-named environment variable, the flavor's classes directory and every jar
 * in its lib directory.
 */
package com.miretra.flavor;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Launches a Java process for a flavor.
 */
public class JavaRunner extends AbstractRunner {

    public JavaRunner(Flavor flavor, Element pe) throws Exception {
        super(flavor, pe);

        Element javaElement = com.miretra.util.xml.XmlUtil.getRequiredChild(pe, "java");

        mainClass  =  com.miretra.util.xml.XmlUtil.getRequiredAttribute(javaElement, "mainclass").getValue();

        List javaoptionList = javaElement.getChildren("java-option");

        if (javaoptionList != null && javaoptionList.size() > 0) {

            for (int i=0; i<javaoptionList.size(); i++) {

                Element option = (Element)javaoptionList.get(i);

                javaOptions.add(com.miretra.util.xml.XmlUtil.getRequiredAttribute(option, "value").getValue());
            }

        }

    }

    public String[] buildArguments( RunnerContext context) {

        ArrayList args = new ArrayList();

        args.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");

        for (int i=0; i<javaOptions.size(); i++) {
            HeadwayLogger.info(" Adding java-opt " + javaOptions.get(i));
            args.add(javaOptions.get(i));
        }

        String classpath = buildClasspath();

        HeadwayLogger.info("Classpath: " + classpath);

        args.add("-classpath");

        // The -classpath switch always gets a value, so when nothing is found the placeholder
        // no-jars-found takes that slot.
        if (classpath.length() > 0)
            args.add(classpath);
        else
            args.add("no-jars-found");

        args.add(mainClass);

        args.add("-out");
        // The context answers this name with its temp File object, which is turned into a path
        // string in the loop below.
        args.add(context.lookup(Branding.getBrand().getAbbrevName()+".tmpfile"));

        for ( int x =0; x<getCount(); x++) {

            RunnerParam param = getParam(x);

                // A flag parameter adds only its -flag switch, and only when the option is set to
                // true. Other kinds add -flag and then the looked-up value, and are skipped when
                // the lookup returns null.
                if (param.getKind() == RunnerParam.KIND_FLAG) {

                    if (context.isEnabled(param)) {

                        args.add("-"+param.getFlag());

                    }
                } else {

                    Object value = context.lookup(param.getParamKey());

                    if ( value != null) {

                        args.add("-" + param.getFlag());

                        if ( param.getKind() == RunnerParam.KIND_ARRAY ) {

                            args.add(value);

                        } else {

                            args.add(value);

                        }
                    }
                }
        }

        StringBuffer sb = new StringBuffer();

        String[] argss = new String[args.size()];

        for (int i = 0; i<args.size(); i++) {
            Object o = args.get(i);

            // toString turns File values from the context into their path strings.
            argss[i]=o.toString();

            if (sb != null)
                sb.append(argss[i]).append(" ");
        }
        if (sb != null) {
            System.out.print("JRunner cmd: " + sb.toString());
        }

        return argss;
    }

    /**
     * Suppose the environment value is x, the classes directory exists and lib holds a.jar. On
     * Unix the result is then x, then the classes path, then the jar path, joined by colons.
     */
    private String buildClasspath() {

        StringBuffer cp = new StringBuffer();

        // add user-defined items first
        String brandcp = System.getenv(Branding.getBrand().getAbbrevName()+".runners.classpath");
        if (brandcp != null)
            cp.append(brandcp).append(File.pathSeparatorChar);

        // pull some stuff from flavor

        File classesDir = new File(flavor.getHome(), "classes");

        if (classesDir.exists()) {
            cp.append(classesDir.getAbsolutePath());
        }

        File libDir = new File(flavor.getHome(), "lib");

        if (libDir.exists()) {

            // listFiles returns null on an I/O error, and its order is not specified, so the order
            // of jars on the classpath is not fixed.
            File[] jars = libDir.listFiles();

            if (jars != null) {

                for (int i=0; i<jars.length; i++) {

                    // The extension check ignores case, so A.JAR is included, while other files in
                    // lib are skipped.
                    if (jars[i].getName().toLowerCase().endsWith(".jar")) {

                        if ( cp.length() > 0 )
                            cp.append(File.pathSeparatorChar); // ';' or ':' or whatever

                        cp.append(jars[i].getAbsolutePath());

                    }

                }
            }
        }

        return cp.toString();
    }

    private final String mainClass;

    /**
     * Plain old java options. Comes straight from the descriptor. Can be useful for i.e. -ea, -Xmx'
     * <java-options>
     * <java-option value='-ea'/>
     * </java-options>
     */
    private final List javaOptions = new ArrayList();
}
