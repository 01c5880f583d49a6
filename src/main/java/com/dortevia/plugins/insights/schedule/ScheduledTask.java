/*
 * Runs one scheduled pass of the AI Insights sync. It loads the saved PluginSettings and stops
 * early if the sync-disable property is set, then checks plugin access. Next it advances
 * provisioning, polls any active workflow, and may start a new workflow by running queries and
 * pushing their results. The helper methods change the shared pluginSettings object, which is
 * saved before run ends. Every path out of run throws a TaskResultException, carrying either the
 * disabled notice or the summary collected in ResultBuilder. A finally block always tries to
 * remove old temp entries.
 */
package com.dortevia.plugins.insights.schedule;

import com.evnt.util.Util;
import com.dortevia.plugins.ScheduledFishbowlPlugin;
import com.dortevia.plugins.insights.data.DataAccess;
import com.dortevia.plugins.insights.data.SettingsAccess;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse;
import com.dortevia.plugins.insights.data.api.model.response.ProvisioningResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.data.exception.FlowException;
import com.dortevia.plugins.insights.data.exception.InvalidUrlException;
import com.dortevia.plugins.insights.data.exception.SignedUploadException;
import com.dortevia.plugins.insights.data.exception.TaskResultException;
import com.dortevia.plugins.insights.data.exception.TokenException;
import com.dortevia.plugins.insights.data.properties.PropertyManager;
import com.dortevia.plugins.insights.data.utility.DataConversions;
import com.dortevia.plugins.insights.logic.MetadataManager;
import com.dortevia.plugins.insights.logic.ResultBuilder;
import com.dortevia.plugins.insights.logic.ScheduleLogic;
import com.dortevia.plugins.insights.logic.SettingsManager;
import com.dortevia.plugins.insights.ui.settings.PluginSettings;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/**
 * Implements SettingsAccess and DataAccess itself, so run can pass this instance to
 * SettingsManager, PropertyManager, MetadataManager and ScheduleLogic.
 */
public class ScheduledTask extends ScheduledFishbowlPlugin implements SettingsAccess, DataAccess {

    public ScheduledTask() { super.setModuleName("AI Insights"); }

    @Override
    public void run(HashMap parameters) throws TaskResultException {
        Date startTime = new Date();
        ResultBuilder resultBuilder = new ResultBuilder();
        SettingsManager settingsManager = new SettingsManager(this);
        PluginSettings pluginSettings = settingsManager.getSettings();
        try {
            // A missing settings record is replaced with defaults, so later steps and the final
            // save always have an object to work with.
            if (pluginSettings == null) {
                pluginSettings = new PluginSettings();
            }

            PropertyManager propertyManager = new PropertyManager(this);

            // Check the DisableAiInsightsSync system property — if set to true, skip the entire sync
            if (propertyManager.isSyncDisabled()) {
                FBLogger.info("AI Insights sync is disabled via the DisableAiInsightsSync system property.");
                // Settings are saved here because the exception thrown below is rethrown by the
                // TaskResultException catch, which skips the save after the try block. The finally
                // block then runs the cleanup a second time.
                settingsManager.saveSettings(pluginSettings);
                cleanupOrphanedTempFiles();
                throw new TaskResultException("AI Insights sync is disabled. To re-enable, set the DisableAiInsightsSync system property to false or remove it.");
            }

            boolean hasAccess = settingsManager.hasPluginAccess();
            if (!hasAccess) {
                // This FlowException is caught by the generic catch, so its message becomes an
                // error line in the task result rather than escaping run.
                throw new FlowException(replaceWithModuleName("Please contact your account manager to obtain access to the {0} plugin."));
            }

            MetadataManager metadataManager = new MetadataManager(this);
            ScheduleLogic scheduleLogic = new ScheduleLogic(pluginSettings.getOrgId(),this, metadataManager.getMetadata());
            // Clients are set up from the stored provisioning request and flag before any status
            // check, since the helpers below call through scheduleLogic.
            scheduleLogic.initClients(pluginSettings.getProvisioningRequest(), pluginSettings.getIsProvisioned());

            updateProvisioningStatus(pluginSettings, scheduleLogic, resultBuilder);
            // The flag is read again because updateProvisioningStatus may have just set it to
            // true. A newly created account can therefore start its first sync in the same run.
            if (DataConversions.checkBoolean(pluginSettings.getIsProvisioned())) {
                updateActiveWorkflow(pluginSettings, scheduleLogic, resultBuilder);
                if (scheduleLogic.canRunNewWorkflow(pluginSettings.getActiveWorkflowId(), pluginSettings.getHasSynced())) {
                    // hasSynced is set before the workflow is created, so it is still saved when
                    // createNewWorkflow throws and the generic catch handles the error.
                    pluginSettings.setHasSynced(true);
                    createNewWorkflow(pluginSettings, scheduleLogic, resultBuilder);
                }
            }

            // The last sync date is skipped only when provisioned with no workflow in progress. It
            // is recorded when a workflow was just started or is still running, and also when the
            // account is not provisioned.
            if (Util.isEmpty(pluginSettings.getActiveWorkflowId()) && DataConversions.checkBoolean(pluginSettings.getIsProvisioned())) {
                resultBuilder.appendSuccess(replaceWithIntegrationPartnerName("Your next data sync will send according to your sync settings in {0}."));
            } else {
                pluginSettings.setLastSyncDate(startTime);
            }

        } catch (TokenException e) {
            // Clearing the flag makes the next run pass false to initClients and poll provisioning
            // again, matching the reconnect message.
            pluginSettings.setIsProvisioned(false);
            String tokenExceptionMsg = replaceWithModuleName("Failed to refresh authentication. Please reconnect the plugin by clicking the Get Started button in the {0} plugin module.");
            resultBuilder.appendError(tokenExceptionMsg);
            FBLogger.error(e);

        } catch (TaskResultException e) {
            // Rethrown as is, so the disabled notice is not turned into an error line and the
            // shared save and result below are skipped.
            throw e;
        } catch (Exception e) {
            resultBuilder.appendError(e.getMessage());
            FBLogger.error(e);
        } finally {
            // Clean up orphaned temp parquet directories older than 12 hours
            try {
                cleanupOrphanedTempFiles();
            } catch (Exception cleanupEx) {
                FBLogger.error("Error during orphaned temp file cleanup", cleanupEx);
            }
        }
        // Reached after a success or after any handled exception, so changes the helpers made
        // before a failure are still kept.
        settingsManager.saveSettings(pluginSettings);
        throw new TaskResultException(resultBuilder.buildTaskResultMessage());
    }

    private void updateProvisioningStatus(PluginSettings pluginSettings, ScheduleLogic scheduleLogic, ResultBuilder resultBuilder) throws ApiException {
        // A null flag means provisioning was never requested, so nothing is polled. Only an
        // explicit false triggers a status check.
        if (pluginSettings.getIsProvisioned() == null) { return; }

        boolean isProvisioned = DataConversions.checkBoolean(pluginSettings.getIsProvisioned());
        if (!isProvisioned) {
            ProvisioningResponse provisioningResponse = scheduleLogic.checkProvisioningStatus(pluginSettings.getProvisioningRequest());
            // The account counts as provisioned only when a response arrives with a non-empty
            // token. Otherwise the flag stays false and the next run polls again.
            isProvisioned = provisioningResponse != null && !Util.isEmpty(provisioningResponse.getData().getToken());
            if (isProvisioned) {
                pluginSettings.setDomainUrl(provisioningResponse.getData().getDomainUrl());
                pluginSettings.setIsProvisioned(isProvisioned);
                resultBuilder.appendSuccess("Your account has been created.");
            } else {
                resultBuilder.appendSuccess(replaceWithModuleName("Account creation not yet complete, this scheduled task will run again in an hour. You can also refresh your provisioning status from the {0} plugin module."));
            }
        }
    }

    private void updateActiveWorkflow(PluginSettings pluginSettings, ScheduleLogic scheduleLogic, ResultBuilder resultBuilder) throws FlowException {
        // With no active workflow there is nothing to poll.
        if (Util.isEmpty(pluginSettings.getActiveWorkflowId())) { return; }

        boolean isActiveWorkflowComplete = scheduleLogic.isActiveWorkflowComplete(pluginSettings.getActiveWorkflowId());
        if (isActiveWorkflowComplete) {
            // Clearing the id lets canRunNewWorkflow, called right after this in run, allow a new
            // workflow in the same pass.
            pluginSettings.setActiveWorkflowId(null);
            resultBuilder.appendSuccess(replaceWithIntegrationPartnerName("Your most recent data sent is now available in {0}."));
        } else {
            resultBuilder.appendSuccess(replaceWithIntegrationPartnerName("Your last data send is still being processed by {0}."));
        }
    }

    private void createNewWorkflow(PluginSettings pluginSettings, ScheduleLogic scheduleLogic, ResultBuilder resultBuilder) throws FlowException, ApiException, InvalidUrlException, SignedUploadException {
        List<GetQueriesResponse.QueryData> queriesToRun = scheduleLogic.getQueriesAndBuildSignedUrlMap();

        int queryUploadCount = scheduleLogic.runQueriesAndExportResults(queriesToRun);
        // If no query result was uploaded, nothing is committed, the active workflow id stays
        // unset, and no message is added.
        if (queryUploadCount > 0) {
            String newWorkflowId = scheduleLogic.commitAndPushResults();
            pluginSettings.setActiveWorkflowId(newWorkflowId);
            resultBuilder.appendSuccess(replaceWithIntegrationPartnerName("Your data has been sent to {0} and is being processed."));

        }
    } 

    /**
     * Deletes only regular files anywhere under the directory, leaving the subdirectories in
     * place. A failed delete is logged and the walk continues with the rest.
     */
    private void deleteAllFilesInDirectory(String directoryPath) {
        Path dir = Paths.get(directoryPath);

        // Check if the directory exists and is a directory
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths
                    .filter(Files::isRegularFile) // Filter out directories, keep only files
                    .forEach(file -> {
                        try {
                            Files.delete(file); // Delete the file
                        } catch (IOException e) {
                            FBLogger.error("Failed to delete file: " + file.toString(), e);
                        }
                    });
            } catch (IOException e) {
                FBLogger.error("Failed to delete all files in directory: " + directoryPath, e);
            }
        }
    }

    /**
     * Cleans up orphaned temp parquet files and directories older than 12 hours.
     */
    private void cleanupOrphanedTempFiles() {
        try {
            // Entries are looked for in a fixed folder under the JVM temp directory. If the folder
            // is missing, there is nothing to clean.
            String tempBasePath = System.getProperty("java.io.tmpdir") + File.separator + "fishbowl-ai-insights";
            Path baseDir = Paths.get(tempBasePath);

            if (!Files.exists(baseDir)) {
                FBLogger.info("Temp parquet directory does not exist, skipping cleanup: " + baseDir);
                return;
            }

            // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int before it is widened to
            // long for the subtraction.
            long twelveHoursAgo = System.currentTimeMillis() - (12 * 60 * 60 * 1000);
            FBLogger.info("Running cleanup of temp files older than 12 hours in: " + baseDir);

            // A depth of 1 visits baseDir and its direct children. baseDir itself is dropped by
            // the name filter, because "fishbowl-ai-insights" does not start with "ai-insights-".
            try (Stream<Path> paths = Files.walk(baseDir, 1)) {
                paths
                    .filter(path -> path.getFileName().toString().startsWith("ai-insights-"))
                    .filter(path -> {
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                            // Age is judged only by the top-level entry's modified time. A
                            // directory whose contents changed recently but whose own timestamp is
                            // old is still removed.
                            return attrs.lastModifiedTime().toMillis() < twelveHoursAgo;
                        } catch (IOException e) {
                            FBLogger.error("Failed to read attributes for: " + path, e);
                            return false;
                        }
                    })
                    .forEach(path -> {
                        try {
                            if (Files.isDirectory(path)) {
                                // Delete directory and all contents
                                try (Stream<Path> dirPaths = Files.walk(path)) {
                                    // Reverse ordering puts children before their parents, for
                                    // example dir/a.parquet before dir. Each directory is then
                                    // already empty when it is deleted.
                                    dirPaths
                                        .sorted(Comparator.reverseOrder())
                                        .forEach(p -> {
                                            try {
                                                Files.delete(p);
                                            } catch (IOException e) {
                                                FBLogger.error("Failed to delete: " + p, e);
                                            }
                                        });
                                }
                                FBLogger.info("Cleaned up orphaned temp directory: " + path);
                            } else {
                                // Delete orphaned file directly
                                Files.delete(path);
                                FBLogger.info("Cleaned up orphaned temp file: " + path);
                            }
                        } catch (IOException e) {
                            FBLogger.error("Failed to cleanup orphaned file: " + path, e);
                        }
                    });
            }
        } catch (IOException e) {
            FBLogger.error("Error during orphaned temp file cleanup", e);
        }
    }

    private String replaceWithModuleName(String pattern) {
        // MessageFormat puts the module name in place of {0}. A single quote in a pattern would be
        // read as quoting, so patterns must avoid apostrophes.
        return MessageFormat.format(pattern, "AI Insights");
    }

    private String replaceWithIntegrationPartnerName(String pattern) {
        // Same substitution as above, but {0} becomes the partner name used in the sync status
        // messages.
        return MessageFormat.format(pattern, "ConverSight");
    }

}
