/*
 * Gson target for the metadata call, carrying the partner API's base URL.
 */
package com.dortevia.plugins.insights.data.api.model.response;

public class MetadataResponse {

    private String apiUrl;

    public String getApiUrl() { return apiUrl; }
}
