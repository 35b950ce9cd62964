/*
 * Checks the Diagnostics plugin. pending merges app exit records from ActivityManager with failure
 * records the app queued; acknowledge removes records by id; environment reports device and build
 * facts. The static pending helper is shared with CrashRecordTest.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RadifRunner.class)
public class DiagnosticsTest {
    @Test
    public void pendingListsFailureAndExitRecordsAndAcknowledgeRemovesOnlyTheGivenIds() throws Exception {
        ActivityManager activities = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Adds a crash exit, one minute old, for the app's own process. It is reported as
        // EXIT_REASON_ followed by the numeric reason and comes before the failure queued after
        // launch.
        shadowOf(activities).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("ir.galdedor.radif").setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis() - 60_000).build());
        WebLayer web = WebLayer.launch();
        // Empty text makes save fail, which queues a backup_export failure record as the second
        // entry.
        web.call("BackupFiles", "save", new JSONObject().put("text", ""));

        JSONArray records = pending(web);
        assertEquals(2, records.length());
        assertEquals("EXIT_REASON_" + ApplicationExitInfo.REASON_CRASH, records.getJSONObject(0).getString("errorCode"));
        assertEquals("backup_export", records.getJSONObject(1).getString("source"));

        // Acknowledges only the exit record's id; the remaining record keeps its original id.
        web.call("Diagnostics", "acknowledge", new JSONObject().put("ids", new JSONArray().put(records.getJSONObject(0).getString("id"))));
        JSONArray left = pending(web);
        assertEquals(1, left.length());
        assertEquals(records.getJSONObject(1).getString("id"), left.getJSONObject(0).getString("id"));
    }

    @Test
    public void environmentAnswersTheDeviceFacts() throws Exception {
        JSONObject facts = WebLayer.launch().call("Diagnostics", "environment", new JSONObject()).getJSONObject("data");
        // Expected values for this build: API level 35, version 4.0.0, build 14. Memory is only
        // checked for presence, and free storage only for being positive.
        assertEquals(35, facts.getInt("androidApi"));
        assertEquals("4.0.0", facts.getString("nativeVersion"));
        assertEquals(14, facts.getInt("nativeBuild"));
        assertTrue(facts.has("totalMemoryMiB") && facts.getLong("freeStorageMiB") > 0);
    }

    static JSONArray pending(WebLayer web) throws Exception {
        return web.call("Diagnostics", "pending", new JSONObject()).getJSONObject("data").getJSONArray("records");
    }
}
