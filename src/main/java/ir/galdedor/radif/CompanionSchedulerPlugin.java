/*
 * Keeps a small JSON state encrypted with AES-GCM under an Android Keystore key, and manages a
 * persisted periodic JobScheduler job that runs CompanionWorker. read, write and key are static
 * and synchronized on the class, so each single read or write is serialized, though a read
 * followed by a write is not one atomic step. configure validates the endpoint and token, stores
 * them and schedules the job once; status reports the device id and whether a token and pending
 * job both exist; disable cancels the job and clears the registration fields. consumeLaunch and
 * handleOnNewIntent hand a notification delivery id from the activity intent to the web layer.
 */
package ir.galdedor.radif;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "CompanionScheduler")
public class CompanionSchedulerPlugin extends Plugin {
  /**
   * JOB_ID ties together schedule, getPendingJob and cancel; WORK_NAME also serves as the keystore
   * alias.
   */
  static final int JOB_ID = 23002;
  static final String WORK_NAME = "radif-companion-check";
  static final String CHANNEL = "radif-companion";

  /**
   * The no-backup directory keeps the envelope out of automatic backup, where the keystore key
   * that decrypts it would not follow.
   */
  private static File file(Context context) {
    return new File(context.getNoBackupFilesDir(), "companion-scheduler.json");
  }

  /**
   * Returns the key stored under WORK_NAME, or creates one limited to GCM without padding for
   * encrypt and decrypt.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(WORK_NAME)) return (SecretKey) store.getKey(WORK_NAME, null);

    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
      WORK_NAME,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  static synchronized JSONObject read(Context context) throws Exception {
    // A missing file yields empty state, which is how a first run starts; a corrupt file or
    // changed key makes getString or doFinal throw, and callers turn that into a rejection.
    if (!file(context).isFile()) return new JSONObject();
    JSONObject envelope = new JSONObject(new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
    return new JSONObject(new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
  }

  static synchronized void write(Context context, JSONObject state) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed: the keystore makes a fresh random one for each encryption, read back with
    // getIV and stored beside the ciphertext for read.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    JSONObject envelope = new JSONObject()
      .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .put("data", Base64.encodeToString(cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
    // Writing to a temp file and renaming it over the real one means a crash mid-write leaves the
    // previous state file intact rather than a truncated envelope.
    File target = new File(context.getNoBackupFilesDir(), "companion-scheduler.tmp");
    Files.write(target.toPath(), envelope.toString().getBytes(StandardCharsets.UTF_8));
    if (!target.renameTo(file(context))) throw new IllegalStateException("Private scheduler state unavailable");
  }

  static boolean allowedEndpoint(String value) {
    try {
      URI uri = new URI(value);
      // Only https on galdedor.ir with the default port passes.
      boolean production = "https".equals(uri.getScheme())
        && "galdedor.ir".equals(uri.getHost())
        && uri.getPort() == -1;
      if (!production || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) return false;
      return production
        ? "/api/radif-companion-background.php".equals(uri.getPath())
        : uri.getPath().endsWith("/api/radif-companion-background.php");
    } catch (Exception error) {
      return false;
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    try {
      JSONObject state = read(getContext());
      // The device id is created on first status and persisted, so later calls report the same id.
      if (!state.has("deviceId")) {
        state.put("deviceId", UUID.randomUUID().toString());
        write(getContext(), state);
      }
      JSObject result = new JSObject();
      result.put("deviceId", state.getString("deviceId"));
      JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // A stored token alone is not enough: if the system has dropped the job, configured reports
      // false.
      result.put(
        "configured",
        state.has("token") && scheduler.getPendingJob(JOB_ID) != null
      );
      result.put("notificationsAllowed", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
      result.put("registeredAt", state.optLong("registeredAt", 0));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Scheduler status unavailable");
    }
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String endpoint = call.getString("endpoint", "");
    String token = call.getString("token", "");
    // The token must be exactly 43 characters of URL-safe base64, the unpadded length of 32 bytes;
    // the empty default fails.
    if (!allowedEndpoint(endpoint) || !token.matches("[A-Za-z0-9_-]{43}")) {
      call.reject("Invalid scheduler configuration");
      return;
    }
    try {
      JSONObject state = read(getContext());
      // State is written before scheduling, so a scheduling failure rejects the call but leaves
      // the new endpoint and token stored.
      state.put("endpoint", endpoint).put("token", token).put("registeredAt", System.currentTimeMillis());
      write(getContext(), state);
      JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // A pending job is left as is, so reconfiguring does not reset its period; new values reach
      // it only through the state file.
      boolean alreadyScheduled = scheduler.getPendingJob(JOB_ID) != null;
      if (!alreadyScheduled) {
        // Runs every 4 hours within a 30-minute flex window on any network, survives reboot, and
        // backs off exponentially from 30 minutes on retry.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(getContext(), CompanionWorker.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(TimeUnit.HOURS.toMillis(4), TimeUnit.MINUTES.toMillis(30))
          .setPersisted(true)
          .setBackoffCriteria(TimeUnit.MINUTES.toMillis(30), JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        if (scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
          throw new IllegalStateException("Scheduler unavailable");
        }
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Scheduler setup unavailable");
    }
  }

  /**
   * The job and notification are cancelled before the state is read, so they stop even when
   * decryption fails and the call rejects; deviceId is kept, and CompanionWorker.clearReceipt is
   * applied to the same object before it is written.
   */
  @PluginMethod
  public void disable(PluginCall call) {
    ((JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    // Remove the companion alarm notification
    NotificationManagerCompat.from(getContext()).cancel(23001);
    try {
      JSONObject state = read(getContext());
      state.remove("token");
      state.remove("endpoint");
      state.remove("registeredAt");
      CompanionWorker.clearReceipt(state);
      write(getContext(), state);
      call.resolve();
    } catch (Exception error) {
      call.reject("Scheduler state unavailable");
    }
  }

  @PluginMethod
  public void consumeLaunch(PluginCall call) {
    Intent intent = getActivity().getIntent();
    // Removing the extra after reading means a second call for the same intent returns 0, the
    // value for no delivery.
    long delivery = intent.getLongExtra("radif_companion_delivery", 0L);
    intent.removeExtra("radif_companion_delivery");
    JSObject result = new JSObject();
    result.put("deliveryId", delivery);
    call.resolve(result);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    // Replacing the activity intent lets consumeLaunch see the newest launch's extras; the event
    // itself carries no id, so listeners must call consumeLaunch to get it.
    getActivity().setIntent(intent);
    notifyListeners("notificationOpened", new JSObject());
  }
}
