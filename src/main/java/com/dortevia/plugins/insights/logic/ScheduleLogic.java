/*
 * Drives one sync run against the partner API. A run covers token setup, workflow status and due
 * checks, running partner-supplied queries locally, writing each non-empty result as Parquet and
 * uploading it, and committing the uploaded names as a workflow. initClients must come first,
 * since every other call goes through the apiClient it creates; checkProvisioningStatus may
 * replace that client with one carrying a token. getQueriesAndBuildSignedUrlMap must run before
 * runQueriesAndExportResults, which looks up each upload URL in signedUrlMap. commitAndPushResults
 * then sends the names gathered in uploadedFiles. An instance holds this state for the calls made
 * on it.
 */
package com.dortevia.plugins.insights.logic;

import blue.strategic.parquet.ParquetWriter;
import com.dortevia.plugins.insights.data.DataAccess;
import com.dortevia.plugins.insights.data.api.ApiClient;
import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse.QueryData;
import com.dortevia.plugins.insights.data.api.model.response.MetadataResponse;
import com.dortevia.plugins.insights.data.api.model.response.ProvisioningResponse;
import com.dortevia.plugins.insights.data.api.model.response.SignedUrlResponse;
import com.dortevia.plugins.insights.data.api.model.response.WorkflowResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.data.exception.FlowException;
import com.dortevia.plugins.insights.data.exception.InvalidUrlException;
import com.dortevia.plugins.insights.data.exception.SignedUploadException;
import com.dortevia.plugins.insights.data.exception.TokenException;
import com.dortevia.plugins.insights.data.utility.DataConversions;
import com.evnt.util.Util;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Types;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduleLogic {

    /**
     * Per-run directories live under this folder inside java.io.tmpdir, each named with
     * TEMP_PREFIX plus a random suffix.
     */
    private final static String TEMP_FOLDER = "fishbowl-ai-insights";
    private final static String TEMP_PREFIX = "ai-insights-";
    /**
     * Only this exact workflow status counts as finished; any other value, null included, reads as
     * still running.
     */
    private final static String COMPLETE = "COMPLETE";

    private final String orgId;
    private final DataAccess dataAccess;
    private final String apiUrl;
    /**
     * Null until initClients runs; replaced with a token-carrying client once a token arrives.
     */
    private ApiClient apiClient;
    /**
     * Empty until getQueriesAndBuildSignedUrlMap fills it; a name missing from the map has no
     * upload URL.
     */
    private Map<String, String> signedUrlMap = Map.of();
    /**
     * Accumulates across calls and is never cleared; commitAndPushResults sends its content.
     */
    private final List<String> uploadedFiles = new ArrayList<>();

    public ScheduleLogic(String orgId, DataAccess dataAccess, MetadataResponse metadata) {
        this.orgId = orgId;
        this.dataAccess = dataAccess;
        // Only the API URL is kept from the metadata, which must not be null.
        this.apiUrl = metadata.getApiUrl();
    }

    public void initClients(ProvisioningRequest provisioningRequest, Boolean isProvisioned) throws ApiException {
        // Starts unauthenticated, so the provisioning call itself carries no token.
        apiClient = new ApiClient(apiUrl, null);
        // Only an account marked true is checked here; null and false make no call and leave the
        // client tokenless. A provisioned account must get a token back, or TokenException is
        // thrown. The check also installs the token client through checkProvisioningStatus.
        if (DataConversions.checkBoolean(isProvisioned) && !hasToken(checkProvisioningStatus(provisioningRequest))) {
            throw new TokenException("No token for the provisioned account.");
        }
    }

    /** A token that comes back is kept, so that a run in which provisioning completes can sync. */
    public ProvisioningResponse checkProvisioningStatus(ProvisioningRequest provisioningRequest) throws ApiException {
        // The request is posted as JSON built from its fields, with whatever token the current
        // client holds.
        ProvisioningResponse response = apiClient.send("POST", "/provisioning", provisioningRequest, ProvisioningResponse.class);
        // A missing or empty token leaves the current client in place.
        if (hasToken(response)) {
            // From here on, every call sends the header "Authorization: Bearer" plus the token.
            apiClient = new ApiClient(apiUrl, response.getData().getToken());
        }
        return response;
    }

    public boolean isActiveWorkflowComplete(String activeWorkflowId) throws FlowException {
        try {
            // True only for the exact COMPLETE status; PROCESSING, or a missing status, gives
            // false.
            return COMPLETE.equals(apiClient.send("GET", "/workflows/" + activeWorkflowId, null, WorkflowResponse.class).getData().getStatus());
        } catch (ApiException e) {
            // API failures are rethrown as FlowException with the same message, e.g. "GET <url>
            // failed: ...".
            throw new FlowException(e.getMessage());
        }
    }

    /** Never while a workflow is active, always before the first sync, else when one is due. */
    public boolean canRunNewWorkflow(String activeWorkflowId, boolean hasSynced) throws ApiException {
        // A non-empty active ID blocks a new run without any call to the partner.
        if (!Util.isEmpty(activeWorkflowId)) {
            return false;
        }
        // Short-circuit: before the first sync no request is made, and afterwards the partner's
        // due flag decides. For example, hasSynced false gives true at once, while hasSynced true
        // with due false gives false.
        return !hasSynced || apiClient.send("GET", "/sync?orgId=" + orgId, null, WorkflowResponse.class).getData().isDue();
    }

    public List<QueryData> getQueriesAndBuildSignedUrlMap() throws ApiException {
        // Query order is whatever the partner returns.
        List<QueryData> queries = apiClient.send("GET", "/queries?orgId=" + orgId, null, GetQueriesResponse.class).getData();
        List<String> names = queries.stream().map(QueryData::getName).toList();
        // Every query name, including names whose result will later be empty, is sent in one POST;
        // the returned map replaces signedUrlMap.
        signedUrlMap = apiClient.send("POST", "/signed-urls", names, SignedUrlResponse.class).getData();
        return queries;
    }

    /** The temp directory is removed only when all went well; a failed run leaves it to cleanup. */
    public int runQueriesAndExportResults(List<QueryData> queries) throws FlowException, InvalidUrlException, SignedUploadException {
        try {
            // Creates the parent folder if absent, then a fresh uniquely named directory inside
            // it, e.g. TEMP_FOLDER/ai-insights-123, so earlier runs' directories are left
            // untouched.
            Path dir = Files.createTempDirectory(Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), TEMP_FOLDER)), TEMP_PREFIX);
            for (QueryData query : queries) {
                // Each query runs without parameters. runQuery declares no checked exceptions, so
                // anything it throws passes through untranslated.
                List<Map<String, Object>> rows = dataAccess.runQuery(query.getQuery());
                // An empty result produces no file, no upload and no entry in uploadedFiles, so
                // the commit leaves it out.
                if (!rows.isEmpty()) {
                    // The query name becomes the file name, e.g. parts gives parts.parquet.
                    Path file = dir.resolve(query.getName() + ".parquet");
                    writeParquet(file, rows);
                    // Upload comes before deletion and recording. If it throws, the file and
                    // directory stay behind and the name is not recorded.
                    upload(query.getName(), file);
                    Files.delete(file);
                    uploadedFiles.add(query.getName());
                }
            }
            // Reached only when every query succeeded. Files.delete needs an empty directory,
            // which holds because each file was already deleted.
            Files.delete(dir);
        } catch (IOException e) {
            // An IOException from directory creation, Parquet writing or file deletion becomes a
            // FlowException.
            throw new FlowException("Failed to export query results: " + e.getMessage());
        }
        // The count covers every name in uploadedFiles, including names from earlier calls on this
        // instance.
        return uploadedFiles.size();
    }

    public String commitAndPushResults() throws ApiException {
        // The commit body looks like {orgId: o1, files: [parts]}; when nothing was uploaded, the
        // list is sent empty.
        Map<String, Object> commit = Map.of("orgId", orgId, "files", uploadedFiles);
        // The returned ID is what isActiveWorkflowComplete later polls.
        return apiClient.send("POST", "/workflows", commit, WorkflowResponse.class).getData().getWorkflowId();
    }

    /** Every column is an optional string; a null value is left out. */
    private void writeParquet(Path file, List<Map<String, Object>> rows) throws IOException {
        Types.MessageTypeBuilder schema = Types.buildMessage();
        // The schema comes from the first row's keys in column order, so rows must be non-empty,
        // which the caller ensures.
        for (String column : rows.get(0).keySet()) {
            // Every column gets this type regardless of its SQL type, so numbers and dates are
            // stored as their toString text.
            schema.optional(PrimitiveTypeName.BINARY).as(LogicalTypeAnnotation.stringType()).named(column);
        }
        // The schema's message is named row. Closing the writer in try-with-resources finishes the
        // file.
        try (ParquetWriter<Map<String, Object>> writer = ParquetWriter.writeFile(schema.named("row"), file.toFile(),
                (row, valueWriter) -> row.forEach((column, value) -> {
                    // Skipping a null leaves the optional field unset, so it reads back as null.
                    if (value != null) {
                        valueWriter.write(column, value.toString());
                    }
                }))) {
            for (Map<String, Object> row : rows) {
                // Each row passes through the lambda above, which writes the row's non-null values
                // by column name.
                writer.write(row);
            }
        }
    }

    private void upload(String name, Path file) throws InvalidUrlException, SignedUploadException {
        try {
            // The signed URL is used whole, with an empty path and no token. The file goes as raw
            // bytes under a JSON content type, and the response is parsed as a plain Object.
            new ApiClient(signedUrlMap.get(name), null).send("PUT", "", file, Object.class);
        } catch (IllegalArgumentException e) {
            throw new InvalidUrlException("No valid signed URL for " + name + ": " + signedUrlMap.get(name));
        } catch (ApiException e) {
            throw new SignedUploadException(e.getMessage());
        }
    }

    private boolean hasToken(ProvisioningResponse response) {
        // A null response, or a null or empty token, counts as no token.
        return response != null && !Util.isEmpty(response.getData().getToken());
    }
}
