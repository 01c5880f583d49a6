/*
 * Abstracts running a parameterized SQL query, with rows returned as column-label maps.
 */
package com.dortevia.plugins.insights.data;

import java.util.List;
import java.util.Map;

/** Rows map column labels to values, in column order. */
public interface DataAccess {

    List<Map<String, Object>> runQuery(String sql, Object... parameters);
}
