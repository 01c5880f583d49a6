/*
 * Reads a single system property value by key from the sysproperties table through DataAccess.
 */
package com.dortevia.plugins.insights.data.properties;

import com.dortevia.plugins.insights.data.DataAccess;

import java.util.List;
import java.util.Map;

public class PropertyRequest {

    private final static String SELECT_PROPERTY = "SELECT sysvalue FROM sysproperties WHERE syskey = ?";

    private final DataAccess dataAccess;

    public PropertyRequest(DataAccess dataAccess) { this.dataAccess = dataAccess; }

    /** Null when there is no row. */
    public String getSystemProperty(String property) {
        List<Map<String, Object>> rows = dataAccess.runQuery(SELECT_PROPERTY, property);
        // The first column of the first row is used, and any further matching rows are ignored.
        // For example, a row {sysvalue: "x"} yields "x".
        return rows.isEmpty() ? null : (String) rows.get(0).values().iterator().next();
    }
}
