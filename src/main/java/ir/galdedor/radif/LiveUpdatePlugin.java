/*
 * Lets the web layer check a remote JSON manifest for a newer web bundle, download and verify it,
 * unpack it under the app's files directory, and point the WebView's server base path at it. State
 * shared by every step lives in one private SharedPreferences file: active, ready and previous
 * versions and paths, a pending-confirmation flag, a pending changelog version, the last verified
 * bundle triple, and lastStage/lastError diagnostics. The calls must run in order: check records
 * the signed bundle triple, downloadAndActivate must then name that same triple and stages it as
 * ready, activatePrepared switches the base path and marks it pending, and confirmActive clears
 * the flag and prunes old directories. Network and disk work runs on one background thread, while
 * activation runs on the UI thread.
 */
package ir.galdedor.radif;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Registered under the name LiveUpdate, which is the name the web layer uses to call these
 * methods.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

    /**
     * Name of the private SharedPreferences file that all keys below are stored in; public, so it
     * can also be read outside this class.
     */
    public static final String PREFERENCES_NAME = "RadifLiveUpdate";
    public static final String KEY_ACTIVE_VERSION = "activeVersion";
    public static final String KEY_READY_VERSION = "readyVersion";
    public static final String KEY_READY_PATH = "readyPath";
    public static final String KEY_PREVIOUS_VERSION = "previousVersion";
    public static final String KEY_PREVIOUS_PATH = "previousPath";
    public static final String KEY_BINARY_VERSION = "binaryVersion";
    /**
     * Set to true by activatePrepared with a synchronous commit, and set back to false by
     * confirmActive or by the rollback inside activatePrepared.
     */
    public static final String KEY_PENDING_CONFIRMATION = "pendingConfirmation";
    /**
     * Together with KEY_LAST_STAGE, a diagnostic written at each step and returned by baseStatus;
     * successful steps reset it to an empty string.
     */
    public static final String KEY_LAST_ERROR = "lastError";
    public static final String KEY_LAST_CHECKED_VERSION = "lastCheckedVersion";
    public static final String KEY_LAST_STAGE = "lastStage";
    public static final String KEY_LAST_CHECKED_AT = "lastCheckedAt";
    /**
     * Stored under the string pendingChangelogVersion. It is set when a version is activated and
     * removed only by acknowledgeChangelog with the same version, or by the activation rollback.
     */
    public static final String KEY_CHANGELOG_VERSION = "pendingChangelogVersion";
    /**
     * Holds "version\nbundleUrl\nsha256" from the last manifest whose signature verified;
     * downloadAndActivate refuses any triple that does not match it exactly.
     */
    public static final String KEY_VERIFIED_BUNDLE = "verifiedBundle";

    /**
     * 128 KiB, i.e. 131072 bytes, for the manifest JSON.
     */
    private static final long MAX_MANIFEST_BYTES = 128L * 1024L;
    /**
     * 30 MiB, i.e. 31457280 bytes, for the zip download; extraction allows three times this,
     * 94371840 bytes, in total.
     */
    private static final long MAX_BUNDLE_BYTES = 30L * 1024L * 1024L;
    private static final int MAX_ZIP_ENTRIES = 5_000;

    /**
     * A single worker thread, so checks and downloads run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards against a second download being queued while one is still running; it is cleared in
     * the download task's finally block.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * Reads the option on the main thread and then hands the network work to the executor. An
     * empty or missing manifestUrl resolves as disabled without any request.
     */
    @PluginMethod
    public void check(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            try {
                String manifestUrl = call.getString("manifestUrl", "");
                if (manifestUrl.isEmpty()) {
                    resolveDisabled(call);
                    return;
                }

                executor.execute(() -> checkInBackground(call, manifestUrl));
            } catch (Exception error) {
                call.reject("Live update check failed.", error);
            }
        });
    }

    /**
     * Checks run in a fixed order: URL scheme, manifest fetch, the enabled flag, required fields,
     * native-version bounds, signature, then newer-than-active/ready. Each early exit resolves
     * with a status object and a distinct lastStage, and every exception rejects with stage
     * check_failed.
     */
    private void checkInBackground(PluginCall call, String manifestUrl) {
        try {
            validateRemoteUrl(manifestUrl);
            preferences().edit()
                .putString(KEY_LAST_STAGE, "check_started")
                .putLong(KEY_LAST_CHECKED_AT, System.currentTimeMillis())
                .apply();
            // The cache-busting query makes each check fetch a fresh manifest, and the 128 KiB cap
            // bounds how much is read into memory.
            byte[] response = download(withCacheBuster(manifestUrl), MAX_MANIFEST_BYTES);
            JSONObject manifest = new JSONObject(new String(response, StandardCharsets.UTF_8));

            boolean enabled = manifest.optBoolean("enabled", false);
            String webVersion = manifest.optString("webVersion", "").trim();
            String bundleUrl = manifest.optString("bundleUrl", "").trim();
            String sha256 = manifest.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            String signature = manifest.optString("signature", "").trim();
            String minNativeVersion = manifest.optString("minNativeVersion", "").trim();
            String maxNativeVersion = manifest.optString("maxNativeVersion", "").trim();

            preferences().edit()
                .putString(KEY_LAST_CHECKED_VERSION, webVersion)
                .putString(KEY_LAST_STAGE, "manifest_received")
                .putString(KEY_LAST_ERROR, "")
                .apply();

            JSObject result = baseStatus();
            result.put("enabled", enabled);
            result.put("available", false);
            result.put("webVersion", webVersion);

            // A disabled manifest resolves here before any other field is validated, so it needs
            // no bundle URL, hash or signature.
            if (!enabled) {
                preferences().edit().putString(KEY_LAST_STAGE, "disabled").apply();
                call.resolve(result);
                return;
            }
            // The hash has already been lowercased, so it must be exactly 64 hex digits; uppercase
            // input such as "ABC…" passes after lowercasing.
            if (webVersion.isEmpty() || bundleUrl.isEmpty() || !sha256.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Manifest is missing a valid version, bundle URL, or SHA-256.");
            }
            validateRemoteUrl(bundleUrl);
            // Strips "-debug" so that, for example, "2.4.0-debug" compares as "2.4.0".
            String nativeVersion = BuildConfig.VERSION_NAME.replace("-debug", "");
            // Because && binds tighter than ||, each bound is tested on its own and an empty bound
            // is skipped. For example, native 2.4 with min 2.5 gives -1, which is below 0, so the
            // result is incompatible.
            if (
                !minNativeVersion.isEmpty() && compareVersions(nativeVersion, minNativeVersion) < 0 ||
                    !maxNativeVersion.isEmpty() && compareVersions(nativeVersion, maxNativeVersion) > 0
            ) {
                result.put("compatible", false);
                preferences().edit().putString(KEY_LAST_STAGE, "incompatible").apply();
                call.resolve(result);
                return;
            }
            // Only manifests that are enabled, well-formed and compatible reach signature
            // verification; any failure here throws and lands in the catch as check_failed.
            verifyManifestSignature(manifest, signature);
            // Only the version, bundle URL and hash of a manifest whose signature verified may be
            // downloaded later.
            preferences().edit().putString(KEY_VERIFIED_BUNDLE, verifiedBundle(webVersion, bundleUrl, sha256)).apply();

            SharedPreferences preferences = preferences();
            String currentVersion = preferences.getString(KEY_ACTIVE_VERSION, "");
            // With no live update activated yet, the bundled web content is treated as being at
            // the native app version.
            if (currentVersion.isEmpty()) currentVersion = nativeVersion;
            String readyVersion = preferences.getString(KEY_READY_VERSION, "");

            // Skips a version not above the active one, or below the ready one. A version equal to
            // the ready one passes on so it can be reported as downloaded: with active 1.0, ready
            // 1.2 and manifest 1.2, stage becomes ready and downloaded is true.
            if (compareVersions(webVersion, currentVersion) <= 0 || !readyVersion.isEmpty() && compareVersions(webVersion, readyVersion) < 0) {
                result.put("compatible", true);
                result.put("ignoredReason", "not_newer");
                preferences().edit().putString(KEY_LAST_STAGE, "up_to_date").apply();
                call.resolve(result);
                return;
            }

            boolean alreadyActive = webVersion.equals(currentVersion);
            boolean alreadyDownloaded = webVersion.equals(readyVersion);
            result.put("compatible", true);
            result.put("available", !alreadyActive);
            result.put("downloaded", alreadyDownloaded);
            result.put("bundleUrl", bundleUrl);
            result.put("sha256", sha256);
            preferences().edit()
                .putString(KEY_LAST_STAGE, (alreadyDownloaded ? "ready" : "update_available"))
                .apply();
            call.resolve(result);
        } catch (Exception error) {
            preferences().edit()
                .putString(KEY_LAST_STAGE, "check_failed")
                .putString(KEY_LAST_ERROR, safeMessage(error))
                .apply();
            call.reject("Live update check failed.", error);
        }
    }

    /**
     * Downloads, verifies and unpacks the bundle, then records it as ready and resolves with
     * scheduled true. Switching the WebView happens only later, in activatePrepared.
     */
    @PluginMethod
    public void downloadAndActivate(PluginCall call) {
        String webVersion = call.getString("webVersion", "").trim();
        String bundleUrl = call.getString("bundleUrl", "").trim();
        String sha256 = call.getString("sha256", "").trim().toLowerCase(Locale.ROOT);
        String operationId = call.getString("operationId", "");

        // operationId must be 8 to 80 letters, digits, '_' or '-'; it is echoed in every
        // downloadProgress event so the caller can match events to this request.
        if (webVersion.isEmpty() || bundleUrl.isEmpty() || !sha256.matches("[a-f0-9]{64}") || !operationId.matches("[a-zA-Z0-9_-]{8,80}")) {
            call.reject("A valid version, bundle URL, and SHA-256 are required.");
            return;
        }
        if (!downloading.compareAndSet(false, true)) {
            call.reject("An update is already downloading.", "update_busy");
            return;
        }

        executor.execute(() -> {
            // Names the step in progress, so a failure is stored as "download_failed",
            // "verification_failed" or "extraction_failed".
            String stage = "download";
            try {
                preferences().edit().putString(KEY_LAST_STAGE, "download_started").apply();
                String currentNativeVersion = BuildConfig.VERSION_NAME.replace("-debug", "");
                SharedPreferences initialPreferences = preferences();
                String activeVersion = initialPreferences.getString(KEY_ACTIVE_VERSION, "");
                if (activeVersion.isEmpty()) activeVersion = currentNativeVersion;
                String readyVersion = initialPreferences.getString(KEY_READY_VERSION, "");
                // Stricter than check: a version equal to the ready one is rejected here as well,
                // so with ready 1.2 a request for 1.2 fails.
                if (compareVersions(webVersion, activeVersion) <= 0 || !readyVersion.isEmpty() && compareVersions(webVersion, readyVersion) <= 0) {
                    throw new IllegalArgumentException("Live update version must be newer than the active and ready versions.");
                }
                // The triple must equal the one stored by the most recent verified check, so a
                // later check with a different manifest invalidates an earlier triple.
                if (!verifiedBundle(webVersion, bundleUrl, sha256).equals(initialPreferences.getString(KEY_VERIFIED_BUNDLE, ""))) {
                    throw new SecurityException("Bundle was not named by a verified manifest.");
                }
                validateRemoteUrl(bundleUrl);
                File updatesRoot = new File(getContext().getFilesDir(), "radif_live_updates");
                // sanitizeVersion maps characters outside [a-zA-Z0-9._-] to '-', e.g. "1.2/beta"
                // becomes "1.2-beta". The staging directory is wiped first so files left by a
                // failed attempt are not mixed in.
                File versionRoot = new File(updatesRoot, "staging-" + sanitizeVersion(webVersion));
                deleteRecursively(versionRoot);
                if (!versionRoot.mkdirs()) throw new IllegalStateException("Could not create update staging directory.");

                File zipFile = new File(versionRoot, "bundle.zip");
                try (FileOutputStream output = new FileOutputStream(zipFile)) {
                    download(bundleUrl, output, MAX_BUNDLE_BYTES, operationId, webVersion);
                }

                stage = "verification";
                preferences().edit().putString(KEY_LAST_STAGE, "verification_started").apply();
                // Passing -1 for both counts makes emitProgress omit the byte fields for this
                // phase.
                emitProgress(operationId, webVersion, "verifying", -1, -1);
                String actualSha = sha256(zipFile);
                // Compares the two 64-character lowercase hex strings with MessageDigest.isEqual
                // rather than String.equals.
                if (!MessageDigest.isEqual(actualSha.getBytes(StandardCharsets.US_ASCII), sha256.getBytes(StandardCharsets.US_ASCII))) {
                    throw new SecurityException("Bundle SHA-256 does not match the manifest.");
                }

                stage = "extraction";
                preferences().edit().putString(KEY_LAST_STAGE, "extraction_started").apply();
                File stagingServerRoot = new File(versionRoot, "www");
                unzipSafely(zipFile, stagingServerRoot);
                File indexFile = new File(stagingServerRoot, "index.html");
                // A missing or zero-length index.html rejects the bundle after extraction but
                // before it is finalized.
                if (!indexFile.isFile() || indexFile.length() == 0L) {
                    throw new IllegalArgumentException("Bundle does not contain a valid index.html.");
                }
                // The zip is no longer needed once extracted; if deletion fails it is only marked
                // for deletion on exit.
                if (!zipFile.delete()) zipFile.deleteOnExit();

                // Renaming staging to version-<name> only after every check has passed means a
                // version- directory exists only for verified, extracted bundles. Any older
                // directory with the same name is removed first so the rename can succeed.
                File versionedRoot = new File(updatesRoot, "version-" + sanitizeVersion(webVersion));
                deleteRecursively(versionedRoot);
                if (!versionRoot.renameTo(versionedRoot)) {
                    throw new IllegalStateException("Could not finalize the downloaded update.");
                }
                // The call is resolved from the UI thread by scheduleActivation, which may run
                // after the finally block below has already cleared the downloading flag.
                scheduleActivation(call, webVersion, new File(versionedRoot, "www"));
            } catch (Exception error) {
                preferences().edit()
                    .putString(KEY_LAST_STAGE, stage + "_failed")
                    .putString(KEY_LAST_ERROR, safeMessage(error))
                    .apply();
                call.reject("Live update download failed.", error);
            } finally {
                downloading.set(false);
            }
        });
    }

    /**
     * Runs on the UI thread. It moves the ready version into active state, saving the previous
     * path and version first, and then switches the WebView to the new directory.
     */
    @PluginMethod
    public void activatePrepared(PluginCall call) {
        String webVersion = call.getString("webVersion", "");
        getActivity().runOnUiThread(() -> {
            try {
                SharedPreferences preferences = preferences();
                // The requested version must equal the stored ready version, and an empty request
                // is rejected even if nothing is ready.
                if (!webVersion.equals(preferences.getString(KEY_READY_VERSION, "")) || webVersion.isEmpty()) {
                    throw new IllegalStateException("No matching prepared update.");
                }

                // Comparing canonical paths ensures the stored ready path resolves exactly to
                // version-<sanitized>/www under the updates root, and that it still contains
                // index.html.
                File updatesRoot = new File(getContext().getFilesDir(), "radif_live_updates").getCanonicalFile();
                File readyPath = new File(preferences.getString(KEY_READY_PATH, "")).getCanonicalFile();
                File expectedPath = new File(updatesRoot, "version-" + sanitizeVersion(webVersion) + "/www").getCanonicalFile();
                if (!readyPath.equals(expectedPath) || !new File(readyPath, "index.html").isFile()) {
                    throw new SecurityException("Prepared update path is invalid.");
                }

                // These are the preferences where Capacitor's bridge keeps its persisted
                // serverBasePath; an empty string here means no custom path was set.
                SharedPreferences webViewPreferences = getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
                String currentPath = webViewPreferences.getString("serverBasePath", "");
                String previousVersion = preferences.getString(KEY_ACTIVE_VERSION, "");
                String comparedVersion = previousVersion.isEmpty() ? BuildConfig.VERSION_NAME.replace("-debug", "") : previousVersion;
                int currentComparison = compareVersions(webVersion, comparedVersion);
                if (currentComparison <= 0) {
                    throw new IllegalArgumentException("Prepared update must be newer than the active version.");
                }
                // commit() writes synchronously and returns whether it succeeded. Saving the
                // previous path and version before the switch keeps the earlier state on record,
                // and pendingConfirmation stays true until confirmActive runs.
                if (!preferences.edit()
                    .putString(KEY_PREVIOUS_PATH, currentPath)
                    .putString(KEY_PREVIOUS_VERSION, previousVersion)
                    .putString(KEY_ACTIVE_VERSION, webVersion)
                    .putBoolean(KEY_PENDING_CONFIRMATION, true)
                    .putString(KEY_CHANGELOG_VERSION, webVersion)
                    .putString(KEY_LAST_STAGE, "activation_pending_confirmation")
                    .putString(KEY_LAST_ERROR, "")
                    .commit()) {
                    throw new IllegalStateException("Could not persist activation state.");
                }
                // If the new path cannot be stored, the old serverBasePath is restored (removed if
                // there was none), and the active version, pending flag and changelog version are
                // reverted before failing.
                if (!webViewPreferences.edit().putString("serverBasePath", readyPath.getAbsolutePath()).commit()) {
                    SharedPreferences.Editor rollback = webViewPreferences.edit();
                    if (currentPath.isEmpty()) rollback.remove("serverBasePath");
                    else rollback.putString("serverBasePath", currentPath);
                    rollback.commit();
                    preferences.edit().putString(KEY_ACTIVE_VERSION, previousVersion).putBoolean(KEY_PENDING_CONFIRMATION, false).remove(KEY_CHANGELOG_VERSION).commit();
                    throw new IllegalStateException("Could not persist activation path.");
                }
                // The ready slot is cleared only after both stores succeeded, so a failed
                // activation leaves the bundle ready to try again.
                preferences.edit().putString(KEY_READY_VERSION, "").putString(KEY_READY_PATH, "").commit();

                JSObject result = new JSObject();
                result.put("activating", true);
                result.put("webVersion", webVersion);
                call.resolve(result);

                // The switch is posted 150 ms after resolve, so the result is sent before the
                // WebView's base path changes.
                getBridge().getWebView().postDelayed(() -> getBridge().setServerBasePath(readyPath.getAbsolutePath()), 150);
            } catch (Exception error) {
                preferences().edit()
                    .putString(KEY_LAST_STAGE, "activation_failed")
                    .putString(KEY_LAST_ERROR, safeMessage(error))
                    .apply();
                call.reject("Live update activation failed.", error);
            }
        });
    }

    /**
     * Clears the pending changelog only when the given version matches it; any other value leaves
     * it untouched, and the call always resolves.
     */
    @PluginMethod
    public void acknowledgeChangelog(PluginCall call) {
        String webVersion = call.getString("webVersion", "");
        SharedPreferences preferences = preferences();
        if (webVersion.equals(preferences.getString(KEY_CHANGELOG_VERSION, ""))) {
            preferences.edit().remove(KEY_CHANGELOG_VERSION).apply();
        }
        call.resolve();
    }

    /**
     * Posted to the UI thread from the download worker. It stores the ready path and version with
     * apply(), then resolves with activated false and scheduled true.
     */
    private void scheduleActivation(PluginCall call, String webVersion, File readyServerRoot) {
        getActivity().runOnUiThread(() -> {
            try {
                preferences().edit()
                    .putString(KEY_READY_PATH, readyServerRoot.getAbsolutePath())
                    .putString(KEY_READY_VERSION, webVersion)
                    .putString(KEY_LAST_STAGE, "ready")
                    .putString(KEY_LAST_ERROR, "")
                    .apply();
                JSObject result = new JSObject();
                result.put("activated", false);
                result.put("scheduled", true);
                result.put("webVersion", webVersion);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Live update scheduling failed.", error);
            }
        });
    }

    /**
     * Clears the pending flag without any version check, then keeps only the two newest version
     * directories.
     */
    @PluginMethod
    public void confirmActive(PluginCall call) {
        preferences().edit()
            .putBoolean(KEY_PENDING_CONFIRMATION, false)
            .putString(KEY_LAST_STAGE, "confirmed")
            .putString(KEY_LAST_ERROR, "")
            .apply();
        pruneOldVersions();
        call.resolve(baseStatus());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(baseStatus());
    }

    /**
     * Snapshot of the stored state for the web layer. nativeVersion is the raw build name,
     * including any "-debug" suffix, and lastCheckedAt is 0 if no check has started.
     */
    private JSObject baseStatus() {
        SharedPreferences preferences = preferences();
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("manualUpdateSupported", true);
        result.put("pendingChangelogVersion", preferences.getString(KEY_CHANGELOG_VERSION, ""));
        result.put("nativeVersion", BuildConfig.VERSION_NAME);
        result.put("activeVersion", preferences.getString(KEY_ACTIVE_VERSION, ""));
        result.put("readyVersion", preferences.getString(KEY_READY_VERSION, ""));
        result.put("pendingConfirmation", preferences.getBoolean(KEY_PENDING_CONFIRMATION, false));
        result.put("lastError", preferences.getString(KEY_LAST_ERROR, ""));
        result.put("lastStage", preferences.getString(KEY_LAST_STAGE, ""));
        result.put("lastCheckedVersion", preferences.getString(KEY_LAST_CHECKED_VERSION, ""));
        result.put("lastCheckedAt", preferences.getLong(KEY_LAST_CHECKED_AT, 0));
        return result;
    }

    private void resolveDisabled(PluginCall call) {
        JSObject result = baseStatus();
        result.put("enabled", false);
        result.put("available", false);
        call.resolve(result);
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The value KEY_VERIFIED_BUNDLE holds for a manifest whose signature verified. */
    private static String verifiedBundle(String webVersion, String bundleUrl, String sha256) {
        return webVersion + "\n" + bundleUrl + "\n" + sha256;
    }

    /**
     * The public key comes from the build config as base64 X.509 DER for RSA; an empty key or an
     * empty signature rejects before any crypto work.
     */
    private void verifyManifestSignature(JSONObject manifest, String signature) throws Exception {
        String keyBase64 = BuildConfig.RADIF_UPDATE_PUBLIC_KEY.trim();
        if (keyBase64.isEmpty()) {
            throw new SecurityException("Live update public key is not configured.");
        }
        if (signature.isEmpty()) {
            throw new SecurityException("Manifest signature is required.");
        }

        // The signed payload is the manifest fields joined by newlines in a fixed order.
        String signedPayload = String.join(
            "\n",
            manifest.optString("webVersion", "").trim(),
            manifest.optString("minNativeVersion", "").trim(),
            manifest.optString("maxNativeVersion", "").trim(),
            manifest.optString("bundleUrl", "").trim(),
            manifest.optString("sha256", "").trim().toLowerCase(Locale.ROOT),
            String.valueOf(manifest.optBoolean("enabled", false))
        );

        byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(signedPayload.getBytes(StandardCharsets.UTF_8));
        // The signature field is base64 too, verified as SHA256withRSA over the UTF-8 payload.
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw new SecurityException("Manifest signature is invalid.");
        }
    }

    /**
     * Accepts only https URLs with a non-blank host and no user-info part; malformed input makes
     * URI.create throw IllegalArgumentException.
     */
    private void validateRemoteUrl(String value) throws Exception {
        URI uri = URI.create(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(scheme)) {
            throw new SecurityException("Only HTTPS update URLs are allowed.");
        }
        if (host == null || host.trim().isEmpty() || uri.getUserInfo() != null) {
            throw new SecurityException("Update URL is invalid.");
        }
    }

    /**
     * Buffers the whole response in memory, which is only bounded because callers pass the
     * manifest size cap.
     */
    private byte[] download(String value, long maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        download(value, output, maxBytes);
        return output.toByteArray();
    }

    private void downloadToFile(String value, File target, long maxBytes) throws Exception {
        try (FileOutputStream output = new FileOutputStream(target)) {
            download(value, output, maxBytes);
        }
    }

    /**
     * Calls the full overload with no operationId, so no progress events are emitted.
     */
    private void download(String value, OutputStream output, long maxBytes) throws Exception {
        download(value, output, maxBytes, null, null);
    }

    /**
     * Does nothing without an operationId. A negative byte count, and a total of zero or less
     * (such as -1 for an unknown length), are left out of the event.
     */
    private void emitProgress(String operationId, String webVersion, String phase, long transferredBytes, long totalBytes) {
        if (operationId == null) return;
        JSObject event = new JSObject();
        event.put("operationId", operationId);
        event.put("webVersion", webVersion);
        event.put("phase", phase);
        if (transferredBytes >= 0) event.put("receivedBytes", transferredBytes);
        if (totalBytes > 0) event.put("totalBytes", totalBytes);
        notifyListeners("downloadProgress", event);
    }

    /**
     * Redirects are not followed, so any 3xx reply falls outside 200–299 and fails. Connecting may
     * take up to 10 s and each read up to 30 s.
     */
    private void download(String value, OutputStream output, long maxBytes, String operationId, String webVersion) throws Exception {
        URL url = new URL(value);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json, application/zip");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        connection.setRequestProperty("Pragma", "no-cache");

        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Update server returned HTTP " + status + ".");
            }
            // An oversized declared length fails before reading; -1 means unknown, in which case
            // only the running count below enforces the limit.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > maxBytes) {
                throw new IllegalArgumentException("Update response exceeds the size limit.");
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[16 * 1024];
                long received = 0;
                long lastProgressAt = 0;
                emitProgress(operationId, webVersion, "downloading", 0, contentLength);
                int read;
                while ((read = input.read(buffer)) != -1) {
                    received += read;
                    // The count is checked before writing, so the output never holds more than
                    // maxBytes.
                    if (received > maxBytes) {
                        throw new IllegalArgumentException("Update response exceeds the size limit.");
                    }
                    output.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Throttles events to one per 150 ms; since lastProgressAt starts at 0, the
                    // first chunk always emits.
                    if (now - lastProgressAt >= 150) {
                        emitProgress(operationId, webVersion, "downloading", received, contentLength);
                        lastProgressAt = now;
                    }
                }
                // With a declared length, a short body fails even if the stream ended without an
                // error.
                if (contentLength > 0 && received != contentLength) {
                    throw new EOFException("Download ended before the declared length.");
                }
                // A final event with the exact byte count is always sent after a complete read.
                emitProgress(operationId, webVersion, "downloading", received, contentLength);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Adds "?radif_update_check=<millis>" to a URL without a query, or
     * "&radif_update_check=<millis>" to one that already has a query.
     */
    private String withCacheBuster(String value) {
        String separator = value.contains("?") ? "&" : "?";
        return value + separator + "radif_update_check=" + System.currentTimeMillis();
    }

    /**
     * mkdirs returns false if the directory already exists, so extraction needs a fresh target.
     * The trailing separator keeps a sibling such as "www2" from passing the prefix test.
     */
    private void unzipSafely(File zipFile, File targetDirectory) throws Exception {
        if (!targetDirectory.mkdirs()) throw new IllegalStateException("Could not create extraction directory.");
        String canonicalTarget = targetDirectory.getCanonicalPath() + File.separator;
        try (ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            long totalExtractedBytes = 0;
            int entryCount = 0;
            while ((entry = zipInput.getNextEntry()) != null) {
                entryCount++;
                // Caps the archive at 5000 entries, counting directories and skipped empty names
                // too.
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw new IllegalArgumentException("Update archive has too many files.");
                }
                String normalizedName = entry.getName().replace('\\', '/');
                while (normalizedName.startsWith("./")) normalizedName = normalizedName.substring(2);
                if (normalizedName.isEmpty()) {
                    zipInput.closeEntry();
                    continue;
                }
                // Absolute names and drive-letter names like "C:x" are rejected outright. The
                // canonical-path test below catches "../" escapes, e.g. "../a" resolves outside
                // the target.
                if (normalizedName.startsWith("/") || normalizedName.matches("^[a-zA-Z]:.*")) {
                    throw new SecurityException("Update archive contains an unsafe path.");
                }
                File target = new File(targetDirectory, normalizedName);
                String canonicalPath = target.getCanonicalPath();
                if (!canonicalPath.equals(targetDirectory.getCanonicalPath()) && !canonicalPath.startsWith(canonicalTarget)) {
                    throw new SecurityException("Update archive contains an unsafe path.");
                }

                if (entry.isDirectory()) {
                    if (!target.exists() && !target.mkdirs()) {
                        throw new IllegalStateException("Could not create update directory.");
                    }
                    zipInput.closeEntry();
                    continue;
                }

                // Parent directories are created for files whose directory entries were absent or
                // came later in the archive.
                File parent = target.getParentFile();
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IllegalStateException("Could not create update file directory.");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = zipInput.read(buffer)) != -1) {
                        totalExtractedBytes += read;
                        // The extraction total spans all entries, so many small files together
                        // still cannot exceed 94371840 bytes.
                        if (totalExtractedBytes > MAX_BUNDLE_BYTES * 3L) {
                            throw new IllegalArgumentException("Extracted update exceeds the size limit.");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                zipInput.closeEntry();
            }
        }
    }

    /**
     * Streams the file through SHA-256 and formats each byte as two lowercase hex digits, giving a
     * 64-character string in the manifest's format.
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * Compares dot-separated parts numerically, treating missing parts as 0. "1.10" vs "1.9"
     * compares 10 with 9 and returns positive; "1.2" vs "1.2.0" returns 0.
     */
    private int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        int length = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < length; i++) {
            int firstValue = i < firstParts.length ? numericPrefix(firstParts[i]) : 0;
            int secondValue = i < secondParts.length ? numericPrefix(secondParts[i]) : 0;
            if (firstValue != secondValue) return Integer.compare(firstValue, secondValue);
        }
        return 0;
    }

    /**
     * Keeps the leading digits of one part: "12rc" gives 12, "rc1" gives 0. A digit run too large
     * for an int makes parseInt throw NumberFormatException, which rejects the calling operation.
     */
    private int numericPrefix(String value) {
        String clean = value.replaceFirst("^(\\d+).*$", "$1");
        return clean.matches("\\d+") ? Integer.parseInt(clean) : 0;
    }

    private String sanitizeVersion(String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]", "-");
    }

    /**
     * Falls back to the exception's simple class name, e.g. "NullPointerException", when the
     * message is null or blank.
     */
    private String safeMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Keeps the two version- directories with the newest modification times and deletes the rest;
     * staging- directories are not touched here.
     */
    private void pruneOldVersions() {
        File updatesRoot = new File(getContext().getFilesDir(), "radif_live_updates");
        File[] directories = updatesRoot.listFiles(item -> item.isDirectory() && item.getName().startsWith("version-"));
        if (directories == null || directories.length <= 2) return;

        Arrays.sort(directories, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        for (int i = 2; i < directories.length; i++) {
            deleteRecursively(directories[i]);
        }
    }

    /**
     * Deletes depth-first so directories are empty before their own delete. Missing or null
     * targets are ignored, and entries that cannot be deleted are marked for deletion on exit.
     */
    private void deleteRecursively(File target) {
        if (target == null || !target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        if (!target.delete()) target.deleteOnExit();
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts the running task and discards any queued ones when the plugin is destroyed.
        executor.shutdownNow();
    }
}
