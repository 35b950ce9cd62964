/*
 * Drives the SmsOtp plugin through the web layer as the page would: start stays pending until a
 * consented SMS, stop or the timeout ends it, and then answers with the code taken from the
 * message or an empty string. Each start waits for the next ready event before anything is
 * delivered or stopped.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RadifRunner.class)
public class SmsOtpTest {
    private WebLayer web;
    private String ready;

    @Before
    public void launch() throws Exception {
        web = WebLayer.launch();
        // ready keeps the listener's callback id; each await(ready) takes the next ready event not
        // yet taken, so one id serves every start in a test.
        ready = web.send("SmsOtp", "addListener", new JSONObject().put("eventName", "ready"));
    }

    @Test
    public void startResolvesTheFiveDigitCodeOfTheConsentedSms() throws Exception {
        assertEquals("48213", codeOf("Your code: 48213."));
    }

    @Test
    public void aSixDigitRunYieldsNoCodeAndStopOrTheTimeoutEndsAPendingStart() throws Exception {
        // The digit run here is six long, so no code comes back, not even its first five digits.
        assertEquals("", codeOf("Your code: 482130"));

        String start = web.send("SmsOtp", "start", new JSONObject());
        web.await(ready);
        assertTrue(web.call("SmsOtp", "stop", new JSONObject()).getBoolean("success"));
        assertEquals("", web.await(start).getJSONObject("data").getString("code"));

        String timed = web.send("SmsOtp", "start", new JSONObject());
        web.await(ready);
        // Moves the main looper's clock on by 120 s without real waiting, so a timer the plugin
        // posted there for that long or less fires and ends the pending start.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals("", web.await(timed).getJSONObject("data").getString("code"));
    }

    /** Starts listening, delivers the SMS as Play services does and consents to it on the consent screen. */
    private String codeOf(String message) throws Exception {
        String start = web.send("SmsOtp", "start", new JSONObject());
        web.await(ready);
        // Play services, the sender, holds the permission that the receiver asks of senders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT")));
        Intent consent = web.nextStartedActivity();
        shadowOf(web.activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        return web.await(start).getJSONObject("data").getString("code");
    }
}
