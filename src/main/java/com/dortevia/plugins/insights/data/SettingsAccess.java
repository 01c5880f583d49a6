/*
 * Key-value storage for plugin data, plus a check on whether the plugin may be used.
 */
package com.dortevia.plugins.insights.data;

public interface SettingsAccess {

    String getPluginData(String key);

    void savePluginData(String key, String value);

    boolean hasPluginAccess();
}
