package com.miretra.flavor;

import com.miretra.util.vars.VarString;

import org.jdom.Element;

/**
 * A variable string that also carries the remove-arg and remove-if-null
 * settings of its XML element.
 */
public class RemoveArgParam extends VarString {

    private boolean removeIfNull = false;
    private String removeArg=null;
    private RunnerParam arg=null;

    public static final String REMOVE_IF_NULL_ATTR = "remove-if-null";
    public static final String REMOVE_ARG_ATTR = "remove-arg";

    /**
     * Both attributes are optional. remove-arg stays null when absent. remove-if-null is true only
     * for "true" in any case; an absent or other value gives false.
     */
    public RemoveArgParam(String defaultVal, Element xml)  {
        super(defaultVal);
        removeArg = xml.getAttributeValue(REMOVE_ARG_ATTR);
        removeIfNull = Boolean.parseBoolean(xml.getAttributeValue(REMOVE_IF_NULL_ATTR));
    }

    /**
     * @return the value of the remove-if-null attribute
     */
    public boolean isRemoveIfNull() {
        return removeIfNull;
    }

    public String getRemoveArg() {
        return removeArg;
    }

    /**
     * arg stays null until set.
     */
    public void setArg(RunnerParam arg) {
        this .arg=arg;
    }

    public RunnerParam getArg() {
        return arg;
    }
}
