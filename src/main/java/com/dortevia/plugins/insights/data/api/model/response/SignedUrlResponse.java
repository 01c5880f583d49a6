/*
 * Maps each query name to the URL its result file is uploaded to.
 */
package com.dortevia.plugins.insights.data.api.model.response;

import java.util.Map;

public class SignedUrlResponse {

    private Map<String, String> data;

    public Map<String, String> getData() { return data; }
}
