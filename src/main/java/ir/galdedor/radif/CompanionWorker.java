/*
 * A background job that checks a server for a notice and posts it as a local notification,
 * reporting a receipt back for each notice it handles. The endpoint, bearer token, last shown
 * delivery and any unsent receipt all live in one JSON state object, read and written through
 * CompanionSchedulerPlugin. Each run first sends a leftover receipt, then, in daytime hours only,
 * fetches a notice, claims its delivery id, shows it and reports "posted". State is written before
 * each network step, so a run that dies midway leaves a receipt that the next run sends.
 */
package ir.galdedor.radif;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The system calls onStartJob and onStopJob on the main thread, while performCheck runs on the
 * executor thread. Returning true from onStopJob asks the system to reschedule the stopped job.
 */
public class CompanionWorker extends JobService {
    /**
     * A single thread means one service instance runs at most one check at a time. onDestroy shuts
     * it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> task;
    /**
     * This is volatile because onStopJob reads it from the main thread while the worker thread
     * sets and clears it.
     */
    private volatile HttpURLConnection activeConnection;
    // Marks a delivery as claimed so the same notification is never shown twice.
    static boolean reserveNotice(JSONObject state, long delivery) throws Exception {
        // Delivery ids must rise. With 5 stored, ids 5 or 4 return false, and id 6 is accepted. A
        // missing key counts as 0.
        if (delivery <= state.optLong("lastNotifiedDelivery", 0)) return false;
        // The receipt starts as display_unknown. If the process dies after this is written but
        // before "posted" replaces it, the next run reports display_unknown for this id.
        state.put("lastNotifiedDelivery", delivery).put("pendingDelivery", delivery).put("pendingReceipt", "display_unknown"); return true;
    }
    /**
     * This builds the form body of a pending receipt, or returns null when there is none. For
     * example, pendingDelivery 7 with receipt "posted" gives "delivery_id=7&receipt=posted". A
     * missing or non-positive id, or any other receipt value, gives null.
     */
    static String pendingReceipt(JSONObject state) {
        long delivery = state.optLong("pendingDelivery", 0);
        String receipt = state.optString("pendingReceipt", "");
        return delivery <= 0 || !(receipt.equals("posted") || receipt.equals("permission_denied") || receipt.equals("display_unknown")) ? null : "delivery_id=" + delivery + "&receipt=" + receipt;
    }
    /**
     * This only changes the object in memory, so callers write the state afterwards.
     */
    static void clearReceipt(JSONObject state) { state.remove("pendingDelivery"); state.remove("pendingReceipt"); }
    /**
     * Returning true tells the system work continues off the main thread. jobFinished is skipped
     * once the thread is interrupted, because onStopJob has already ended the job. The boolean
     * from performCheck asks for a retry.
     */
    @Override public boolean onStartJob(JobParameters params) { task = executor.submit(() -> { boolean reschedule = performCheck(); if (!Thread.currentThread().isInterrupted()) jobFinished(params, reschedule); }); return true; }
    /**
     * Cancelling interrupts the thread, but a blocked socket read only ends when the connection is
     * disconnected.
     */
    @Override public boolean onStopJob(JobParameters params) { Future<?> current = task; if (current != null) current.cancel(true); HttpURLConnection connection = activeConnection; if (connection != null) connection.disconnect(); return true; }
    @Override public void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
    /**
     * A null form sends a GET; otherwise the form is POSTed. The result is the parsed JSON body.
     */
    private JSONObject request(JSONObject state, String form) throws Exception {
        // The endpoint is checked on every call, since it comes from stored state.
        String endpoint = state.getString("endpoint"); if (!CompanionSchedulerPlugin.allowedEndpoint(endpoint)) throw new IllegalStateException("Endpoint rejected");
        // Redirects are not followed, so the request and its token never go to a host other than
        // the checked one. Timeouts are 10 s to connect and 15 s to read.
        HttpURLConnection connection=(HttpURLConnection)new URL(endpoint).openConnection(); activeConnection=connection; connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setRequestProperty("Authorization","Bearer "+state.getString("token")); connection.setRequestProperty("Accept", "application/json");
        try { if(form!=null){connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");try(OutputStream stream=connection.getOutputStream()){stream.write(form.getBytes(StandardCharsets.UTF_8));}}
            // On 401 or 403 the token is dropped and saved, and enabled=false is returned, so
            // callers that check for the token stop. Any other status except 200 throws, and
            // performCheck then asks for a retry.
            int status=connection.getResponseCode(); if(status==401||status==403){state.remove("token");CompanionSchedulerPlugin.write(getApplicationContext(),state);return new JSONObject().put("enabled",false);} if(status!=200)throw new IllegalStateException("Background unavailable");
            // Response body is capped at 16 KiB.
            try(InputStream stream=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[2048];for(int read;(read=stream.read(buffer))!=-1;){if(output.size()+read>16384)throw new IllegalStateException("Response too large");output.write(buffer,0,read);}return new JSONObject(output.toString("UTF-8"));}} finally { connection.disconnect(); activeConnection=null; }
    }
    /**
     * The result tells the system whether to retry. With no token nothing runs. A leftover receipt
     * is sent before any new fetch. If that request removed the token, the run stops and the
     * receipt stays stored.
     */
    private boolean performCheck(){ try{Context context=getApplicationContext();JSONObject state=CompanionSchedulerPlugin.read(context);if(!state.has("token"))return false; String receipt=pendingReceipt(state); if(receipt!=null){request(state,receipt);if(!state.has("token"))return false;clearReceipt(state);CompanionSchedulerPlugin.write(context,state);}
            // Receipts go out at any hour, but new notices are fetched only from 9:00 to 19:59
            // Tehran time. If the server reports the feature disabled, the token is removed and
            // the job is cancelled.
            int hour=Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.HOUR_OF_DAY); if(hour<9||hour>=20)return false; JSONObject response=request(state,null); if(!response.optBoolean("enabled")){state.remove("token");CompanionSchedulerPlugin.write(context,state);((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(CompanionSchedulerPlugin.JOB_ID);return false;}
            // A response with no notification ends the run without a retry. A notice with no
            // delivery_id throws, which leads to a retry.
            JSONObject notice=response.optJSONObject("notification"); if(notice==null)return false; long id=notice.getLong("delivery_id");
            // The permission check on API 33+ applies only there, while the app-level switch is
            // checked on every version. The permission_denied receipt is saved before it is sent,
            // so if sending throws, the next run sends it from the leftover-receipt step.
            if(!NotificationManagerCompat.from(context).areNotificationsEnabled()||(Build.VERSION.SDK_INT>=33&&ContextCompat.checkSelfPermission(context,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)){state.put("pendingDelivery",id).put("pendingReceipt","permission_denied");CompanionSchedulerPlugin.write(context,state);request(state,pendingReceipt(state));clearReceipt(state);CompanionSchedulerPlugin.write(context,state);return false;}
            // Channels exist only from API 26. Creating one that already exists does not reset
            // settings the user changed.
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);if(Build.VERSION.SDK_INT>=26)manager.createNotificationChannel(new NotificationChannel(CompanionSchedulerPlugin.CHANNEL,"همراه ردیف",NotificationManager.IMPORTANCE_DEFAULT));
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
            // its delivery extra with the latest id. CLEAR_TOP with SINGLE_TOP brings an open
            // MainActivity forward instead of stacking a new one.
            PendingIntent open=PendingIntent.getActivity(context,23001,new Intent(context,MainActivity.class).putExtra("radif_companion_delivery",id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // Private visibility hides the text on a secure lock screen.
            NotificationCompat.Builder notification=new NotificationCompat.Builder(context,CompanionSchedulerPlugin.CHANNEL).setSmallIcon(R.drawable.ic_radif_notification).setContentTitle("همراه ردیف").setContentText("یک گفت‌وگوی کوتاه برای سبک‌تر شدن کار امروزت؛ با هم ردیفش کنیم؟ 🙂").setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            // Checking here stops a cancelled job before it claims the delivery or changes any
            // state.
            if(Thread.currentThread().isInterrupted())return false;
            // The claim is written before notify, so a repeated id is refused even if the process
            // dies right after the notification shows. The fixed id 23001 makes a new notice
            // replace the previous one.
            if(!reserveNotice(state,id)) return false; CompanionSchedulerPlugin.write(context,state); manager.notify(23001,notification.build());
            // If the posted receipt fails to send, the exception path retries, and "posted" stays
            // stored for the next run to send.
            state.put("pendingReceipt","posted"); CompanionSchedulerPlugin.write(context,state); request(state,pendingReceipt(state)); clearReceipt(state); CompanionSchedulerPlugin.write(context,state); return false;
        }catch(Exception error){return !Thread.currentThread().isInterrupted();}}
}
