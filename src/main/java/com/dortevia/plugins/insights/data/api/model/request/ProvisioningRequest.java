/*
 * Provisioning payload, serialized by Gson from its private fields; it has no constructor
 * arguments or setters.
 */
package com.dortevia.plugins.insights.data.api.model.request;

public class ProvisioningRequest {

    private String companyName;
    private String email;
}
