/*
 * Fetches the partner's metadata, chiefly the API base URL, from the address returned by
 * getMetadataUrl.
 */
package com.dortevia.plugins.insights.logic;

import com.dortevia.plugins.insights.data.DataAccess;
import com.dortevia.plugins.insights.data.api.ApiClient;
import com.dortevia.plugins.insights.data.api.model.response.MetadataResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.data.properties.PropertyManager;

public class MetadataManager {

    private final PropertyManager propertyManager;

    public MetadataManager(DataAccess dataAccess) { propertyManager = new PropertyManager(dataAccess); }

    public MetadataResponse getMetadata() throws ApiException {
        // The URL serves as the base, with an empty path and no token, so the GET goes to exactly
        // that address without authorization. A null or malformed URL surfaces as
        // IllegalArgumentException rather than ApiException.
        return new ApiClient(propertyManager.getMetadataUrl(), null).send("GET", "", null, MetadataResponse.class);
    }
}
