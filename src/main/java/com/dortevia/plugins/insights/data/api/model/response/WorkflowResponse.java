/*
 * Several calls share this shape: workflow creation, workflow status and the sync-due check. Each
 * call fills only the fields it returns, and the rest stay null or false.
 */
package com.dortevia.plugins.insights.data.api.model.response;

public class WorkflowResponse {

    private WorkflowData data;

    public WorkflowData getData() { return data; }

    public static class WorkflowData {

        private String workflowId;
        private String status;
        private boolean due;

        public String getWorkflowId() { return workflowId; }

        public String getStatus() { return status; }

        public boolean isDue() { return due; }
    }
}
