/*
 * Loads and stores the plugin's settings as one JSON string under the key settings, converting
 * with Gson. It also passes the access check through.
 */
package com.dortevia.plugins.insights.logic;

import com.dortevia.plugins.insights.data.SettingsAccess;
import com.dortevia.plugins.insights.ui.settings.PluginSettings;
import com.google.gson.Gson;

public class SettingsManager {

    private final static String SETTINGS_KEY = "settings";
    private final static Gson GSON = new Gson();

    private final SettingsAccess settingsAccess;

    public SettingsManager(SettingsAccess settingsAccess) { this.settingsAccess = settingsAccess; }

    /** Null when nothing is stored. */
    public PluginSettings getSettings() {
        // Gson returns null for null input, so having nothing stored gives null.
        return GSON.fromJson(settingsAccess.getPluginData(SETTINGS_KEY), PluginSettings.class);
    }

    public void saveSettings(PluginSettings pluginSettings) {
        // Overwrites the whole stored object. By Gson's default, null fields are left out of the
        // JSON and read back as null.
        settingsAccess.savePluginData(SETTINGS_KEY, GSON.toJson(pluginSettings));
    }

    public boolean hasPluginAccess() { return settingsAccess.hasPluginAccess(); }
}
