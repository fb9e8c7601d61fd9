/*
 * Checked exception with only a message, thrown when settings cannot be restored or saved.
 */
package com.miretra.assemblies.plugin.settings;

public class PluginException extends Exception {
    public PluginException(String msg) {
        super(msg);
    }
}
