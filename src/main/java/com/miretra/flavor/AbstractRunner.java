/*
 * Holds the parameters declared in a runner descriptor and turns a subclass's argument array into
 * one command-line string. The constructor reads every param element under the required params
 * child into a list of FlavorParameter objects. Index lookups and name lookups read that list.
 * getCommandLine calls the subclass's buildArguments, quotes each argument and joins them.
 */
package com.miretra.flavor;

import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A runner knows how to run a process that uses a model.  A flavor will define
 * its main process by providing a XML descriptor.
 */
public abstract class AbstractRunner implements Runner {

    public AbstractRunner(Flavor f, Element pe) throws Exception {

        this.flavor = f;

        // Only a root named runner is accepted, so a descriptor with any other root fails before
        // any params are read.
        if (pe.getName().equals("runner")) {

            for (Iterator ii = com.miretra.util.xml.XmlUtil.getRequiredChild(pe, "params").getChildren("param").iterator(); ii.hasNext(); )
                params.add(new FlavorParameter((Element) ii.next()));

        } else {

            throw new IllegalArgumentException("Expected an element called 'runner' but got '" + pe.getName() + "'");
        }
    }

    public final Flavor getFlavor() {
        return this.flavor;
    }

    public final int getCount() {

        return params.size();
    }

    public final RunnerParam getParam(int idx) {

        return (RunnerParam) params.get(idx);
    }

    /**
     * This is a linear scan that returns the first parameter whose key matches, or null when none
     * does.
     */
    public final RunnerParam findParam(String paramName) {
        for (int i = 0; i < params.size(); i++) {
            if (getParam(i).getParamKey().equals(paramName))
                return getParam(i);
        }
        return null;
    }

    /**
     * Every argument is followed by a space, so the result ends with a trailing space. Two args a
     * and my dir give the string a "my dir" followed by a space.
     */
    public String getCommandLine(RunnerContext cntx) {
        StringBuffer buf = new StringBuffer();

        String[] args = buildArguments(cntx);

        for (int i = 0; i<args.length; i++)
            buf.append(quoteArg(args[i])).append(" ");

        HeadwayLogger.info(this.getClass().getName() + " command: " + buf.toString());

        return buf.toString();
    }

    /**
     * Only a plain space triggers quoting. Quotes already inside the argument are left as they
     * are.
     */
    private String quoteArg(String s) {
        return (s.indexOf(' ') == -1) ? s : "\"" + s + "\"";
    }

    protected final Flavor flavor;
    private final List params = new ArrayList();
}
