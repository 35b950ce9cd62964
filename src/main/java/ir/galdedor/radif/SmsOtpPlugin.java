/*
 * Captures a one-time code from an SMS through the user-consent flow and hands it back to the
 * JavaScript caller. start resolves any earlier request, registers a receiver for the
 * retrieved-SMS broadcast, arms a two-minute timeout and asks the platform to begin listening. The
 * broadcast opens the consent screen, and consentResult parses its result. The success, failure,
 * cancellation and timeout paths end in finish, which clears the timeout and receiver and resolves
 * the single pending call with a code or an empty string.
 */
package ir.galdedor.radif;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a 5-digit OTP from an incoming SMS using the SMS User Consent API
 * (SmsRetriever.startSmsUserConsent). The call resolves with the code, or
 * with an empty code on failure, cancellation or timeout.
 */
@CapacitorPlugin(name = "SmsOtp")
public class SmsOtpPlugin extends Plugin {

    private static final long TIMEOUT_MS = 120_000L; // 2 min

    /**
     * The one call awaiting a result; callbacks compare their own call against it so that
     * leftovers from a replaced request do nothing.
     */
    private PluginCall pending;
    private BroadcastReceiver receiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so after TIMEOUT_MS it resolves whatever call is then pending
     * with an empty code.
     */
    private final Runnable timeout = () -> finish("");

    @PluginMethod
    public void start(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Resolves any previous request with an empty code before replacing it, so at most one
            // start call is ever pending.
            finish("");
            pending = call;

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A receiver belonging to an older call stops acting once a newer start has
                    // replaced pending.
                    if (pending != call) return;
                    if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

                    Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
                    if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                        finish("");
                        return;
                    }

                    Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consent == null) {
                        finish("");
                        return;
                    }

                    try {
                        // Opens the consent screen; its result is routed to consentResult together
                        // with this same call.
                        startActivityForResult(call, consent, "consentResult");
                    } catch (Exception e) {
                        finish("");
                    }
                }
            };

            try {
                // Passing the retriever's send permission means only senders holding it can
                // deliver to this exported receiver.
                ContextCompat.registerReceiver(
                    getContext(),
                    receiver,
                    new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION,
                    /* scheduler */ null,
                    ContextCompat.RECEIVER_EXPORTED
                );

                handler.postDelayed(timeout, TIMEOUT_MS);

                SmsRetriever.getClient(getActivity()).startSmsUserConsent(null)
                    .addOnSuccessListener((Void v) -> {
                        // Listener registered; waiting for the OS broadcast.
                        if (pending == call) {
                            notifyListeners("ready", new JSObject());
                        }
                    })
                    .addOnFailureListener((Exception e) -> {
                        if (pending == call) finish("");
                    });
            } catch (Exception e) {
                finish("");
            }
        });
    }

    @ActivityCallback
    private void consentResult(PluginCall call, ActivityResult result) {
        // Ignores results for a call that was already resolved or that a newer start replaced.
        if (pending == null || pending != call) return;
        String code = "";
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Take the first standalone 5-digit number in the message body.
            String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message != null) {
                // The lookarounds reject digits next to the run: in "code 123456" nothing matches,
                // while "code 12345." yields 12345.
                Matcher m = Pattern.compile("(?<![0-9])[0-9]{5}(?![0-9])").matcher(message);
                if (m.find()) {
                    code = m.group();
                }
            }
        }
        finish(code);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            finish("");
            // The stop call resolves with no data, while a pending start call receives an empty
            // code.
            call.resolve();
        });
    }

    private void finish(String code) {
        // Can run repeatedly; a second call finds receiver and pending null and only removes the
        // timeout again.
        handler.removeCallbacks(timeout);
        if (receiver != null) {
            try {
                // Unregister errors are swallowed so the pending call is still resolved.
                getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        // Cleared before resolving so any later callback for this call sees it as finished.
        PluginCall p = pending;
        pending = null;
        if (p != null) {
            JSObject res = new JSObject();
            res.put("code", code);
            p.resolve(res);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Resolves an outstanding call with an empty code and drops the receiver when the plugin
        // is torn down.
        finish("");
    }
}
