/*
 * Gson target for the query list. Each entry pairs a name with SQL to run locally, and the name
 * later keys the upload URL and file.
 */
package com.dortevia.plugins.insights.data.api.model.response;

import java.util.List;

public class GetQueriesResponse {

    private List<QueryData> data;

    public List<QueryData> getData() { return data; }

    public static class QueryData {

        private String name;
        private String query;

        public String getName() { return name; }

        public String getQuery() { return query; }
    }
}
