package com.miretra.widgets;

import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
 * Opens the program's JavaHelp help set, "/help/help.hs" on the class path, in the help viewer.
 */
public class HelpSupport {

    /** Where the help set is found on the class path. */
    public static final String HELP_SET = "/help/help.hs";

    private final HelpSet helpSet;

    /**
     * @throws IllegalStateException if the help set is missing or cannot be read
     */
    public HelpSupport() {
        URL url = HelpSupport.class.getResource(HELP_SET);
        if (url == null) throw new IllegalStateException("No help set at " + HELP_SET);
        try {
            helpSet = new HelpSet(HelpSupport.class.getClassLoader(), url);
        } catch (HelpSetException e) {
            throw new IllegalStateException("Cannot read the help set " + url + ": " + e.getMessage());
        }
    }

    /**
     * @return a broker that shows this help set in the help viewer.
     */
    public HelpBroker getHelpBroker() {
        return helpSet.createHelpBroker();
    }
}
