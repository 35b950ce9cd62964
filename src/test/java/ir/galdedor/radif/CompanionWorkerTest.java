/*
 * Runs CompanionWorker, the JobService behind job 23002, against a host the test starts. That host
 * issues tokens, queues notices, records receipts and can refuse or disable the device. Setup
 * configures the scheduler with a freshly issued token. Each test then starts the job with runJob
 * and checks what was posted, which receipts reached the host, and what happened to the stored
 * token and the job.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import ir.galdedor.radif.host.GaldedorHost;
import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** Runs at 10:30 Tehran time (pom.xml's tehran-daytime execution), inside the notice hours. */
@RunWith(RadifRunner.class)
public class CompanionWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private GaldedorHost host;
    private WebLayer web;

    @Before
    public void configure() throws Exception {
        // Fails fast unless the clock reads hour 10 in Asia/Tehran, so a wrong hour shows up here
        // rather than as a missing notification later.
        assertEquals(10, Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.HOUR_OF_DAY));
        host = GaldedorHost.start();
        web = WebLayer.launch();
        web.call("CompanionScheduler", "configure", new JSONObject()
            .put("endpoint", CompanionSchedulerTest.ENDPOINT).put("token", host.issueToken()));
    }

    @Test
    public void aQueuedNoticeIsPostedOnceAndItsTapReachesTheWebLayer() throws Exception {
        // Granting POST_NOTIFICATIONS lets the queued notice be posted. The next test leaves it
        // denied and expects permission_denied.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long delivery = host.queueNotice();
        // false means the worker finished without asking for a retry.
        assertFalse(runJob());
        Notification notice = shadowOf(notifications).getNotification(23001);
        assertEquals("radif-companion", notice.getChannelId());
        // Exactly one receipt, of the form delivery:posted, reports the successful post back to
        // the host.
        assertEquals(Arrays.asList(delivery + ":posted"), host.receipts);

        String listener = web.send("CompanionScheduler", "addListener", new JSONObject().put("eventName", "notificationOpened"));
        // Plugin calls run in order: once status answers, the listener is registered, as it is long before a tap.
        web.call("CompanionScheduler", "status", new JSONObject());
        // Replays the intent saved in the notification's content PendingIntent as a new intent on
        // the activity, the way a tap delivers it.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        web.controller.newIntent(tap);
        web.pump();
        // The listener's callback id appearing among the answers shows the notificationOpened
        // event reached the web side.
        assertTrue(web.answers.stream().anyMatch(answer -> listener.equals(answer.optString("callbackId"))));
        // consumeLaunch hands out the tapped delivery id once; a second call returns 0.
        assertEquals(delivery, web.call("CompanionScheduler", "consumeLaunch", new JSONObject()).getJSONObject("data").getLong("deliveryId"));
        assertEquals(0, web.call("CompanionScheduler", "consumeLaunch", new JSONObject()).getJSONObject("data").getLong("deliveryId"));

        notifications.cancelAll();
        // Clears the shown notice and queues the same delivery id again. The worker must neither
        // repost it nor send a second receipt.
        host.notices.add(delivery);
        runJob();
        assertNull(shadowOf(notifications).getNotification(23001));
        assertEquals(1, host.receipts.size());
    }

    @Test
    public void aLeftoverReceiptGoesFirstAndBlockedNotificationsAreReported() throws Exception {
        // Seeds an unsent receipt for delivery 5. The worker sends it before handling the new
        // notice. Without POST_NOTIFICATIONS it reports the new notice as permission_denied and
        // posts nothing.
        CompanionSchedulerPlugin.write(app, CompanionSchedulerPlugin.read(app).put("pendingDelivery", 5).put("pendingReceipt", "posted"));
        long delivery = host.queueNotice();
        runJob();
        assertEquals(Arrays.asList("5:posted", delivery + ":permission_denied"), host.receipts);
        assertNull(shadowOf(notifications).getNotification(23001));
    }

    @Test
    public void unauthorizedDropsTheTokenAndDisabledAlsoCancelsTheJob() throws Exception {
        // With no valid tokens on the host the request is refused, and the worker deletes the
        // stored token.
        host.tokens.clear();
        runJob();
        assertFalse(CompanionSchedulerPlugin.read(app).has("token"));

        web.call("CompanionScheduler", "configure", new JSONObject()
            .put("endpoint", CompanionSchedulerTest.ENDPOINT).put("token", host.issueToken()));
        // A disabled device removes the token and also cancels the periodic job.
        host.enabled = false;
        runJob();
        assertFalse(CompanionSchedulerPlugin.read(app).has("token"));
        assertNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(23002));
    }

    /** Starts job 23002 as the system does and waits for it to finish; answers whether it asked for a retry. */
    private boolean runJob() throws Exception {
        CompanionWorker worker = Robolectric.setupService(CompanionWorker.class);
        // Only the job id 23002 is set; every other field is null, zero or false.
        JobParameters params = new JobParameters(null, null, 23002, null, null, null, 0, false, false, false, null, null, null);
        // true means the worker continues on another thread and calls jobFinished itself later.
        assertTrue(worker.onStartJob(params));
        ShadowJobService job = shadowOf(worker);
        // Polls every 10 ms for up to 20 seconds, since the work runs off the test thread.
        for (long end = System.currentTimeMillis() + 20_000; !job.getIsJobFinished() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertTrue(job.getIsJobFinished());
        // Reflects the reschedule flag the worker passed to jobFinished.
        return job.getIsRescheduleNeeded();
    }
}
