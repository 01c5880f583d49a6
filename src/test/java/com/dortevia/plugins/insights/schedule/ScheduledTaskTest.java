/*
 * Exercises the scheduled task end to end against an in-memory H2 database, file-based plugin data
 * and a local partner server. Each of these is isolated per test through the JUnit temp directory.
 * Every run is expected to end by throwing TaskResultException whose message is the run's result
 * text, so the helpers read that message. The tests cover refusal without access, disabled sync
 * with temp cleanup, the path from provisioning to idle, and token loss followed by partner
 * failure.
 */
package com.dortevia.plugins.insights.schedule;

import blue.strategic.parquet.ParquetReader;
import com.dortevia.plugins.ScheduledFishbowlPlugin;
import com.dortevia.plugins.insights.data.exception.TaskResultException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import partner.PartnerServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

class ScheduledTaskTest {

    @TempDir
    Path temp;
    private final ScheduledTask task = new ScheduledTask();
    private PartnerServer partner;

    @BeforeEach
    void host() {
        // The temp path's hash gives each test its own named in-memory database. DB_CLOSE_DELAY=-1
        // keeps it alive between connections, since each query opens a new one. INIT loads the
        // host schema script.
        System.setProperty("db.url", "jdbc:h2:mem:" + temp.hashCode() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/host.sql'");
        System.setProperty("plugin.data", temp + "/data");
        // Redirecting the temp directory keeps the task's export folder inside this test's temp
        // dir, where the cleanup test inspects it.
        System.setProperty("java.io.tmpdir", temp.toString());
        // Access is static and shared across tests, so it is reset each time.
        ScheduledFishbowlPlugin.setPluginAccess(false);
    }

    private void property(String key, String value) {
        // MERGE inserts or replaces the row, so a key can be set twice within one test.
        task.runQuery("MERGE INTO sysproperties VALUES (?, ?)", key, value);
    }

    private String run() {
        return assertThrows(TaskResultException.class, () -> task.run(new HashMap())).getMessage();
    }

    private JsonObject settings() {
        return JsonParser.parseString(task.getPluginData("settings")).getAsJsonObject();
    }

    private void connect(long processingSeconds, Boolean isProvisioned) throws Exception {
        // Port 0 picks a free port. The third argument sets how long workflows stay PROCESSING,
        // and the fourth sets the sync interval, here one hour.
        partner = new PartnerServer(0, "stubs/queries.properties", processingSeconds, 3600);
        property("MetadataUrl", partner.url() + "/metadata");
        ScheduledFishbowlPlugin.setPluginAccess(true);
        // The settings use single quotes, which Gson reads leniently; isProvisioned is spliced in
        // as null, false or true.
        task.savePluginData("settings", "{'orgId':'o1','provisioningRequest':{'email':'a@b.c'},'isProvisioned':" + isProvisioned + "}");
    }

    @Test
    void startWithoutAccessIsRefusedThenDefaultsRun() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The host's main prints the thrown message to stdout, so stdout is captured here and
        // restored afterwards.
        System.setOut(new PrintStream(out));
        ScheduledFishbowlPlugin.main(new String[] {ScheduledTask.class.getName()});
        System.setOut(stdout);
        assertEquals("Error: Please contact your account manager to obtain access to the AI Insights plugin.", out.toString().trim());
        // Even a refused run saves default settings, with hasSynced false and null fields omitted.
        assertEquals("{\"hasSynced\":false}", settings().toString());
        connect(0, null);
        // With access granted and isProvisioned null, a run produces an empty result message.
        assertEquals("", run());
    }

    @Test
    void disabledSyncSavesSettingsAndCleansUpOldTempEntries() throws Exception {
        Path old = Files.createDirectories(temp.resolve("fishbowl-ai-insights/ai-insights-old"));
        // Backdated 13 hours so it counts as stale, while the fresh sibling must be kept.
        old.toFile().setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000);
        Path recent = Files.createDirectories(temp.resolve("fishbowl-ai-insights/ai-insights-new"));
        // Cleanup and settings saving both happen even when sync is disabled.
        property("DisableAiInsightsSync", "True");
        assertTrue(run().contains("AI Insights sync is disabled."));
        assertNotNull(settings());
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        // "yes" is not read as disabling, unlike "True".
        property("DisableAiInsightsSync", "yes");
        assertFalse(run().contains("disabled"));
    }

    @Test
    void provisioningThenSyncThenIdle() throws Exception {
        // The first run registers the account, which the partner leaves pending. The second run
        // gets a token, syncs and sends data.
        connect(0, false);
        assertTrue(run().startsWith("Account creation not yet complete"));
        assertTrue(run().startsWith("Your account has been created.\nYour data has been sent to ConverSight"));
        assertTrue(settings().has("domainUrl") && settings().has("activeWorkflowId"));
        Path parts = partner.uploads.resolve("parts.parquet");
        // PAR1 is the Parquet file's magic number.
        assertEquals("PAR1", new String(Files.readAllBytes(parts), 0, 4));
        // Checks the first column of the first row, stored as its string form.
        assertEquals("NUM=B100", ParquetReader.streamContentToStrings(parts.toFile()).findFirst().get()[0]);
        // An empty query result produces no upload.
        assertFalse(Files.exists(partner.uploads.resolve("costlyParts.parquet")));
        // With a processing time of zero the workflow completes at once, so the third run reports
        // it and clears the active ID.
        assertEquals("Your most recent data sent is now available in ConverSight.\n"
            + "Your next data sync will send according to your sync settings in ConverSight.", run());
        assertFalse(settings().has("activeWorkflowId"));
    }

    @Test
    void staleTokenReprovisionsThenWorkflowIsKeptThenPartnerErrorIsReported() throws Exception {
        // The account is marked provisioned but the partner has no token yet, so the run reports a
        // refresh failure and resets isProvisioned to false.
        connect(3600, true);
        assertTrue(run().startsWith("Error: Failed to refresh authentication."));
        assertFalse(settings().get("isProvisioned").getAsBoolean());
        // This run gets the token and starts a workflow that stays processing for an hour.
        run();
        String workflowId = settings().get("activeWorkflowId").getAsString();
        assertEquals("Your last data send is still being processed by ConverSight.", run());
        assertTrue(settings().has("lastSyncDate"));
        // With the partner down the status check fails and the error names the GET call, yet the
        // workflow ID is kept for the next run.
        partner.stop();
        assertTrue(run().startsWith("Error: GET " + partner.url()));
        assertEquals(workflowId, settings().get("activeWorkflowId").getAsString());
    }
}
