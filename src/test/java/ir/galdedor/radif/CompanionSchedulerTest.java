/*
 * Exercises the CompanionScheduler plugin through the web layer and inspects what it leaves in the
 * system. That means an encrypted state file in the no-backup folder, the periodic job under id
 * 23002 in JobScheduler, and notification 23001. configure validates endpoint and token before
 * storing them and scheduling; status reports the stored state; disable undoes both.
 * CompanionSchedulerPlugin.read and write reach the decrypted state directly, so tests can seed
 * fields or inspect them.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(RadifRunner.class)
public class CompanionSchedulerTest {
    /**
     * The endpoint configure accepts; the same host and path with a port added is rejected.
     * CompanionWorkerTest reuses this constant.
     */
    static final String ENDPOINT = "https://galdedor.ir/api/radif-companion-background.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private WebLayer web;

    @Before
    public void launch() throws Exception {
        web = WebLayer.launch();
    }

    @Test
    public void statusCreatesTheDeviceIdOnceAndKeepsItEncrypted() throws Exception {
        JSONObject first = status();
        // A second status returns the same id, so the id is generated on the first call and then
        // kept.
        assertEquals(first.getString("deviceId"), status().getString("deviceId"));
        assertFalse(first.getBoolean("configured"));
        assertTrue(first.getBoolean("notificationsAllowed"));
        assertEquals(0, first.getLong("registeredAt"));
        // The state file is read raw. It is JSON with an iv field and must not contain the device
        // id as plain text.
        String file = new String(Files.readAllBytes(new File(app.getNoBackupFilesDir(), "companion-scheduler.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(new JSONObject(file).has("iv"));
        assertFalse(file.contains(first.getString("deviceId")));
    }

    @Test
    public void configureSavesTheStateAndSchedulesThePeriodicJobOnce() throws Exception {
        assertTrue(configure(ENDPOINT, "A".repeat(43)).getBoolean("success"));
        JobInfo job = scheduler.getPendingJob(23002);
        // The expected job runs every 4 hours (14,400,000 ms) with a 30-minute flex window
        // (1,800,000 ms), persists across reboots and needs any network.
        assertEquals(TimeUnit.HOURS.toMillis(4), job.getIntervalMillis());
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.getFlexMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        JSONObject status = status();
        assertTrue(status.getBoolean("configured"));
        assertTrue(status.getLong("registeredAt") > 0);

        assertTrue(configure(ENDPOINT, "B".repeat(43)).getBoolean("success"));
        // assertSame on the JobInfo object shows that reconfiguring left the already scheduled job
        // in place. The new token still replaced the old one in the state.
        assertSame(job, scheduler.getPendingJob(23002));
        assertEquals("B".repeat(43), CompanionSchedulerPlugin.read(app).getString("token"));
    }

    @Test
    public void configureRejectsAnotherEndpointAndAMalformedToken() throws Exception {
        // Same host and path but with port 8443 fails with the generic message, so the whole
        // endpoint is compared, not just the host.
        JSONObject port = configure("https://galdedor.ir:8443/api/radif-companion-background.php", "A".repeat(43));
        assertEquals("Invalid scheduler configuration", port.getJSONObject("error").getString("message"));
        // Still 43 characters, but the last one is '='. The token check rejects it, and neither
        // rejected call may schedule the job.
        JSONObject token = configure(ENDPOINT, "A".repeat(42) + "=");
        assertEquals("Invalid scheduler configuration", token.getJSONObject("error").getString("message"));
        assertNull(scheduler.getPendingJob(23002));
    }

    @Test
    public void disableCancelsTheJobAndNotificationAndClearsTheRegistration() throws Exception {
        configure(ENDPOINT, "A".repeat(43));
        // Seeds a leftover receipt and posts notification 23001, so disable has to clear the job,
        // the notification and every registration and receipt key.
        CompanionSchedulerPlugin.write(app, CompanionSchedulerPlugin.read(app).put("pendingDelivery", 4).put("pendingReceipt", "posted"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(23001, new Notification());

        assertTrue(web.call("CompanionScheduler", "disable", new JSONObject()).getBoolean("success"));
        assertNull(scheduler.getPendingJob(23002));
        assertNull(shadowOf(notifications).getNotification(23001));
        JSONObject state = CompanionSchedulerPlugin.read(app);
        for (String key : new String[] {"token", "endpoint", "registeredAt", "pendingDelivery", "pendingReceipt"}) assertFalse(key, state.has(key));
    }

    /**
     * Both helpers wrap the synchronous web.call; status unwraps the data object.
     */
    private JSONObject configure(String endpoint, String token) throws Exception {
        return web.call("CompanionScheduler", "configure", new JSONObject().put("endpoint", endpoint).put("token", token));
    }

    private JSONObject status() throws Exception {
        return web.call("CompanionScheduler", "status", new JSONObject()).getJSONObject("data");
    }
}
