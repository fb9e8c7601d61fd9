/*
 * Describes one runner parameter, including its key, command-line flag, kind, whether it is
 * required, its default and its help text. The kind codes run from 1 to 6. JavaRunner treats
 * KIND_FLAG as a bare switch and every other kind as a flag followed by a value.
 */
package com.miretra.flavor;

import com.miretra.util.options.Options;

import java.util.List;

/**
 * Description of possible parameters for the runner.
 */
public interface RunnerParam {

    // these parms correspond to defined runner.xml

    public static final int KIND_VALUE = 1;
    public static final int KIND_FLAG = 2;
    public static final int KIND_LIST = 3;
    public static final int KIND_PATH = 4;
    public static final int KIND_FILE = 5;
    public static final int KIND_ARRAY = 6;

    public String getParamName();

    public List getOptions();

    public List getValidValues();

    public Options getValueType();

    public String getFlag();

    public String getParamKey();

    public int getKind();

    public boolean isRequired();

    public String getDefaultValue();

    public String getHelp();
}
