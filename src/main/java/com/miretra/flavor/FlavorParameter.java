/*
 * Parses one runner parameter from an XML descriptor. The constructor reads the key, name,
 * required flag, default and type, then reads the description for every kind, the option list only
 * for choice, and the file filters only for file. The getters then serve these values as a
 * RunnerParam. The descriptor is also kept whole as an Options object, and getValueType returns
 * it.
 */
package com.miretra.flavor;

import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.property.ExtensionFileFilter;
import com.miretra.widgets.property.OptionItem;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FlavorParameter implements RunnerParam {

    FlavorParameter(Element descriptor) throws Exception {
        spec = new Options(descriptor);

        // The "params." prefix is what getFlag strips again; for example, key "depth" is stored as
        // "params.depth" and getFlag gives "depth".
        key = "params." + spec.getRequiredString("key");
        name = spec.getRequiredString("name");

        // A descriptor without a required setting yields an optional parameter.
        required = spec.getBoolean("required", false);
        defaultValue = spec.get("default");

        String kind = spec.getRequiredString("type");

        // Read out the parameter kind; an unknown kind is rejected
        if ("boolean".equalsIgnoreCase(kind))
            type = 2;
        else if ("int".equalsIgnoreCase(kind))
            type = 3;
        else if ("string".equalsIgnoreCase(kind))
            type = 4;
        else if ("file".equalsIgnoreCase(kind))
            type = 5;
        else if ("choice".equalsIgnoreCase(kind))
            type = 6;
        else if ("header".equalsIgnoreCase(kind))
            type = 1;
        else
            throw new IllegalArgumentException("Unknown parameter type '" + kind + "'");

        // Runs for every kind, header included, so any kind may carry help text.
        readDescription(descriptor);

        // choice
        if (type == 6)
            readOptions(descriptor);

        // file
        if (type == 5)
            readFilters(descriptor);
    }


    /**
     * Renames the description child to html in place, so the caller's descriptor is changed; a
     * second call would find no description child and set the help to null.
     */
    private void readDescription(Element descriptor) {
        Element el = descriptor.getChild("description");

        if (el != null) {
            el.setName("html");
            description = XmlUtil.toXmlString(el);
        } else
            description = null;
    }


    private void readOptions(Element descriptor) {
        List elements = descriptor.getChildren("option");

        // An absent or empty option list gives null rather than an empty list, so callers of
        // getOptions must handle null.
        if (elements == null || elements.size() <= 0)
            options = null;
        else {
            options = new ArrayList();

            for (int i = 0; i < elements.size(); i++)
                options.add(new OptionItem((Element) elements.get(i)));
        }
    }


    /**
     * Works like readOptions: no filter children leaves null, otherwise there is one
     * ExtensionFileFilter per filter element, in document order.
     */
    private void readFilters(Element descriptor) {
        List elements = descriptor.getChildren("filter");

        if (elements == null || elements.size() <= 0)
            filters = null;
        else {
            filters = new ArrayList();

            for (int i = 0; i < elements.size(); i++)
                filters.add(new ExtensionFileFilter((Element) elements.get(i)));
        }
    }


    public String getParamName() {
        return name;
    }


    public String getHelp() {
        return description;
    }


    public List getOptions() {
        return options;
    }


    /**
     * Returns the file filters; this is null for every kind but file, and for a file parameter
     * with no filter elements.
     */
    public List getValidValues() {
        return filters;
    }


    /**
     * Kind codes: 1 header, 2 boolean, 3 int, 4 string, 5 file, 6 choice; LaunchCommand accepts
     * only kind 2 as an argument condition.
     */
    public int getKind() {
        return type;
    }


    public String getDefaultValue() {
        return defaultValue;
    }


    public boolean isRequired() {
        return required;
    }


    public Options getValueType() {
        return spec;
    }


    public String getParamKey() {
        return key;
    }


    public String getFlag() {
        // Strip the first 7 characters ("params.") off
        return key.substring(7);
    }

    private final String key;

    private final String name;

    private final int type;

    private final boolean required;

    private final String defaultValue;

    private String description = null;

    private List options = null;

    private List filters = null;

    private final Options spec;
}
