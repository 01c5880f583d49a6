/*
 * Gson target for provisioning. The token, when present, authorizes later API calls; domainUrl is
 * the account's address at the partner.
 */
package com.dortevia.plugins.insights.data.api.model.response;

public class ProvisioningResponse {

    private ProvisioningData data;

    public ProvisioningData getData() { return data; }

    public static class ProvisioningData {

        private String token;
        private String domainUrl;

        public String getToken() { return token; }

        public String getDomainUrl() { return domainUrl; }
    }
}
