/*
 * Reads named configuration values through a PropertyRequest built from the given DataAccess, and
 * offers one getter per known key. String getters return the stored value as it is. Boolean
 * getters go through getPropertyAsBoolean, so a key counts as set only when its value equals
 * "true" in any letter case. isDevBox is static and reads an environment variable instead of a
 * stored property, so it works without a DataAccess.
 */
package com.dortevia.plugins.insights.data.properties;

import com.evnt.util.Util;
import com.dortevia.plugins.insights.data.DataAccess;

public class PropertyManager {

    private final static String FISHBOWL_DEV = "FishbowlDev";
    private final static String DISABLE_REST_LOGGING = "DisablePluginRestLogging";
    private final static String METADATA_URL = "MetadataUrl";
    private final static String EVNT_SHORTDATE = "EVNT ShortDate";
    private final static String HOME_COUNTRY = "HomeCountry";
    private final static String ENABLE_REFRESH_OVERRIDE = "EnableRefreshOverride";
    private final static String DISABLE_AI_INSIGHTS_SYNC = "DisableAiInsightsSync";

    private final PropertyRequest propertyRequest;

    /**
     * Every instance getter reads the value again through this request on each call, so later
     * changes to a property are seen.
     */
    public PropertyManager(DataAccess dataAccess) {
        propertyRequest = new PropertyRequest(dataAccess);
    }

    public static boolean isDevBox() {
        String fishbowlDev = System.getenv(FISHBOWL_DEV);
        // Uses a lenient match: any value whose lowercase form contains "true" counts, so both
        // "TRUE" and "istrue" return true. A missing or empty variable returns false.
        return !Util.isEmpty(fishbowlDev) && fishbowlDev.toLowerCase().contains(Boolean.TRUE.toString().toLowerCase());
    }

    public boolean isDisableRestLogging() {
        return getPropertyAsBoolean(DISABLE_REST_LOGGING);
    }

    public String getMetadataUrl() {
        return getSystemProperty(METADATA_URL);
    }

    public String getDateFormat() {
        return getSystemProperty(EVNT_SHORTDATE);
    }

    public String getHomeCountry() {
        return getSystemProperty(HOME_COUNTRY);
    }

    public boolean refreshOverrideEnabled() {
        return getPropertyAsBoolean(ENABLE_REFRESH_OVERRIDE);
    }

    /**
     * Returns true if the DisableAiInsightsSync system property is set to true, which
     * prevents all scheduled data syncs from running.
     */
    public boolean isSyncDisabled() {
        return getPropertyAsBoolean(DISABLE_AI_INSIGHTS_SYNC);
    }

    /**
     * A missing or empty value gives false, and so does any text other than "true" in any case,
     * such as "yes" or "1".
     */
    private boolean getPropertyAsBoolean(String property) {
        String propertyValue = getSystemProperty(property);
        if (Util.isEmpty(propertyValue)) {
            return false;
        }
        return propertyValue.equalsIgnoreCase(Boolean.TRUE.toString());
    }

    private String getSystemProperty(String property) {
        return propertyRequest.getSystemProperty(property);
    }

}
