/*
 * State of the plugin kept between runs as JSON: the org, the provisioning request, provisioning
 * progress, the workflow in flight and the sync history.
 */
package com.dortevia.plugins.insights.ui.settings;

import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;

import java.util.Date;

/** isProvisioned: null before provisioning starts, false while requested, true once done. */
public class PluginSettings {

    private String orgId;
    private ProvisioningRequest provisioningRequest;
    private Boolean isProvisioned;
    /**
     * Non-empty while a sent workflow is still being processed; while it is set, canRunNewWorkflow
     * refuses a new run.
     */
    private String activeWorkflowId;
    /**
     * A primitive, so it defaults to false and is always serialized, unlike the null fields.
     */
    private boolean hasSynced;
    private Date lastSyncDate;
    private String domainUrl;

    public String getOrgId() { return orgId; }

    public ProvisioningRequest getProvisioningRequest() { return provisioningRequest; }

    public Boolean getIsProvisioned() { return isProvisioned; }

    public void setIsProvisioned(Boolean isProvisioned) { this.isProvisioned = isProvisioned; }

    public String getActiveWorkflowId() { return activeWorkflowId; }

    public void setActiveWorkflowId(String activeWorkflowId) { this.activeWorkflowId = activeWorkflowId; }

    public boolean getHasSynced() { return hasSynced; }

    public void setHasSynced(boolean hasSynced) { this.hasSynced = hasSynced; }

    public void setLastSyncDate(Date lastSyncDate) { this.lastSyncDate = lastSyncDate; }

    public void setDomainUrl(String domainUrl) { this.domainUrl = domainUrl; }
}
