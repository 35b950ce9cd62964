/*
 * Exercises the LiveUpdate plugin from the manifest check through download, activation,
 * confirmation and rollback. A host started per test serves byte arrays from its files map, and
 * the web layer calls the plugin. Results are read back through getStatus and the RadifLiveUpdate
 * and CapWebViewSettings preferences. No key here signs a manifest, so the download helper writes
 * the verifiedBundle preference directly. The unsigned case shows downloadAndActivate refuses a
 * bundle without that entry. Bundles unpack under radif_live_updates in the files folder, one
 * version-<v>/www folder per version.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import ir.galdedor.radif.host.GaldedorHost;
import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RadifRunner.class)
public class LiveUpdateTest {
    /**
     * Base for the manifest and bundle URLs; the host serves the matching paths under /updates/.
     */
    private static final String BASE = "https://galdedor.ir/updates/";
    private GaldedorHost host;
    private WebLayer web;

    @Before
    public void launch() throws Exception {
        host = GaldedorHost.start();
        web = WebLayer.launch();
    }

    @Test
    public void checkResolvesDisabledIncompatibleOrDisabledByTheManifest() throws Exception {
        // An empty manifest URL turns updates off without a request and leaves the stage at
        // embedded_bundle.
        JSONObject empty = web.call("LiveUpdate", "check", new JSONObject().put("manifestUrl", ""));
        assertFalse(empty.getJSONObject("data").getBoolean("enabled"));
        assertEquals("embedded_bundle", empty.getJSONObject("data").getString("lastStage"));

        // A manifest with enabled false is accepted without a signature and sets the stage to
        // disabled.
        JSONObject disabled = check(new JSONObject().put("enabled", false).put("webVersion", "4.1.0"));
        assertFalse(disabled.getJSONObject("data").getBoolean("enabled"));
        assertEquals("disabled", status().getString("lastStage"));

        // minNativeVersion 5.0.0 is above the native version 4.0.0 reported in DiagnosticsTest.
        // The answer therefore says incompatible, with no signature involved.
        JSONObject incompatible = check(manifest("4.1.0").put("minNativeVersion", "5.0.0"));
        assertFalse(incompatible.getJSONObject("data").getBoolean("compatible"));
        assertEquals("incompatible", status().getString("lastStage"));
    }

    @Test
    public void checkRejectsAnEnabledManifestWhoseSignatureDoesNotVerify() throws Exception {
        byte[] forged = new byte[384];
        // A forged signature fails the call, records check_failed and sets an invalid-signature
        // error. An enabled manifest with no signature at all fails with a separate error.
        assertFalse(check(manifest("4.1.0").put("signature", Base64.getEncoder().encodeToString(forged))).getBoolean("success"));
        assertEquals("check_failed", status().getString("lastStage"));
        assertEquals("Manifest signature is invalid.", status().getString("lastError"));

        assertFalse(check(manifest("4.1.0")).getBoolean("success"));
        assertEquals("Manifest signature is required.", status().getString("lastError"));
    }

    @Test
    public void downloadAndActivateVerifiesExtractsAndMarksTheBundleReady() throws Exception {
        // The listener is registered with send first, so downloadProgress events are captured in
        // web.answers.
        String listener = web.send("LiveUpdate", "addListener", new JSONObject().put("eventName", "downloadProgress"));
        JSONObject answer = download("4.1.0", zip("index.html", "<p>4.1.0</p>", "js/app.js", "1"), null);
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("scheduled"));
        assertEquals("4.1.0", status().getString("readyVersion"));
        File www = new File(RuntimeEnvironment.getApplication().getFilesDir(), "radif_live_updates/version-4.1.0/www");
        assertTrue(new File(www, "index.html").isFile() && new File(www, "js/app.js").isFile());
        boolean progress = false;
        // Every progress event for the listener carries the operationId passed in, operation-4_1_0
        // for version 4.1.0.
        for (JSONObject event : web.answers) {
            if (listener.equals(event.getString("callbackId"))) {
                assertEquals("operation-4_1_0", event.getJSONObject("data").getString("operationId"));
                progress = true;
            }
        }
        assertTrue(progress);
    }

    @Test
    public void downloadRejectsAnUnsignedBundleAWrongHashAnEscapingEntryAndABundleWithoutIndex() throws Exception {
        // With signed false there is no verifiedBundle entry, so the download is refused before
        // any hash or archive check.
        assertFalse(download("4.1.0", zip("index.html", "x"), null, false).getBoolean("success"));
        assertEquals("Bundle was not named by a verified manifest.", status().getString("lastError"));

        // A hash of 64 zero digits matches the verifiedBundle entry but not the downloaded bytes,
        // so verification fails.
        assertFalse(download("4.1.0", zip("index.html", "x"), "0".repeat(64)).getBoolean("success"));
        assertEquals("verification_failed", status().getString("lastStage"));

        // An entry named ../escaped.txt would land outside the staging folder. Extraction is
        // refused, and no such file may appear.
        assertFalse(download("4.1.0", zip("index.html", "x", "../escaped.txt", "x"), null).getBoolean("success"));
        assertEquals("Update archive contains an unsafe path.", status().getString("lastError"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "radif_live_updates/staging-4.1.0/escaped.txt").exists());

        // A zip without index.html is refused and nothing becomes ready, so readyVersion stays
        // empty.
        assertFalse(download("4.1.0", zip("main.html", "x"), null).getBoolean("success"));
        assertEquals("Bundle does not contain a valid index.html.", status().getString("lastError"));
        assertEquals("", status().getString("readyVersion"));
    }

    @Test
    public void activatePreparedSwitchesTheBasePathPendingConfirmation() throws Exception {
        download("4.1.0", zip("index.html", "<p>4.1.0</p>"), null);
        // Only the ready version can be activated; asking for 4.2.0 fails.
        assertFalse(web.call("LiveUpdate", "activatePrepared", new JSONObject().put("webVersion", "4.2.0")).getBoolean("success"));

        JSONObject answer = web.call("LiveUpdate", "activatePrepared", new JSONObject().put("webVersion", "4.1.0"));
        assertTrue(answer.getJSONObject("data").getBoolean("activating"));
        JSONObject status = status();
        assertEquals("4.1.0", status.getString("activeVersion"));
        assertTrue(status.getBoolean("pendingConfirmation"));
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "radif_live_updates/version-4.1.0/www").getCanonicalPath();
        // Activation stores the canonical www path as serverBasePath in CapWebViewSettings.
        assertEquals(path, prefs("CapWebViewSettings").getString("serverBasePath", ""));
        // The bridge takes the new base path only after a short delay on the main looper, so the
        // looper is advanced 150 ms before checking.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(path, web.activity.getBridge().getServerBasePath());
    }

    @Test
    public void startRollsBackAnUnconfirmedUpdateAndResetsAfterABinaryChange() throws Exception {
        download("4.1.0", zip("index.html", "<p>4.1.0</p>"), null);
        web.call("LiveUpdate", "activatePrepared", new JSONObject().put("webVersion", "4.1.0"));
        // Relaunching while confirmation is still pending counts as a failed start. The active
        // version is cleared, the error names the rollback, and serverBasePath is removed.
        relaunch();
        JSONObject status = status();
        assertEquals("", status.getString("activeVersion"));
        assertFalse(status.getBoolean("pendingConfirmation"));
        assertEquals("unconfirmed-update-rolled-back", status.getString("lastError"));
        assertFalse(prefs("CapWebViewSettings").contains("serverBasePath"));

        // A stored binary version of 3.9.0:13 differs from the running 4.0.0 build 14. Start
        // therefore discards the active 4.1.0 and returns to the embedded bundle.
        prefs("RadifLiveUpdate").edit().putString("binaryVersion", "3.9.0:13").putString("activeVersion", "4.1.0").commit();
        relaunch();
        assertEquals("", status().getString("activeVersion"));
        assertEquals("embedded_bundle", status().getString("lastStage"));
    }

    @Test
    public void confirmPrunesOldVersionsAndTheChangelogIsAcknowledgedByVersion() throws Exception {
        download("4.1.0", zip("index.html", "<p>4.1.0</p>"), null);
        web.call("LiveUpdate", "activatePrepared", new JSONObject().put("webVersion", "4.1.0"));
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "radif_live_updates");
        for (String old : new String[] {"version-3.9.0", "version-4.0.5"}) {
            File folder = new File(root, old);
            folder.mkdirs();
            // Gives 3.9.0 an older timestamp (20 s ago) than 4.0.5 (10 s ago). Confirming must
            // prune 3.9.0 and keep 4.0.5 and the active 4.1.0.
            folder.setLastModified(System.currentTimeMillis() - (old.endsWith("9.0") ? 20_000 : 10_000));
        }

        JSONObject confirmed = web.call("LiveUpdate", "confirmActive", new JSONObject()).getJSONObject("data");
        assertFalse(confirmed.getBoolean("pendingConfirmation"));
        assertEquals("confirmed", confirmed.getString("lastStage"));
        assertFalse(new File(root, "version-3.9.0").exists());
        assertTrue(new File(root, "version-4.0.5").exists() && new File(root, "version-4.1.0").exists());

        // Acknowledging an older version leaves the pending changelog at 4.1.0; only the matching
        // version clears it.
        web.call("LiveUpdate", "acknowledgeChangelog", new JSONObject().put("webVersion", "4.0.5"));
        assertEquals("4.1.0", status().getString("pendingChangelogVersion"));
        web.call("LiveUpdate", "acknowledgeChangelog", new JSONObject().put("webVersion", "4.1.0"));
        assertEquals("", status().getString("pendingChangelogVersion"));
    }

    private JSONObject check(JSONObject manifest) throws Exception {
        // Serves the manifest JSON at the path named by the manifest URL, then runs check against
        // it.
        host.files.put("/updates/manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        return web.call("LiveUpdate", "check", new JSONObject().put("manifestUrl", BASE + "manifest.json"));
    }

    /**
     * Builds an enabled, unsigned manifest pointing at <version>.zip under BASE.
     */
    private JSONObject manifest(String version) throws Exception {
        return new JSONObject().put("enabled", true).put("webVersion", version)
            .put("bundleUrl", BASE + version + ".zip").put("sha256", "a".repeat(64));
    }

    private JSONObject download(String version, byte[] bundle, String sha256) throws Exception {
        return download(version, bundle, sha256, true);
    }

    /** signed: the bundle is the one a manifest named whose signature verified (no key here signs one). */
    private JSONObject download(String version, byte[] bundle, String sha256, boolean signed) throws Exception {
        // Serves the bundle and computes its SHA-256 as lowercase hex. That hex is used when no
        // hash is given, so a null sha256 means a matching one.
        host.files.put("/updates/" + version + ".zip", bundle);
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bundle)) hex.append(String.format("%02x", value));
        if (sha256 == null) sha256 = hex.toString();
        // The verifiedBundle value joins version, bundle URL and hash with newlines.
        // downloadAndActivate is then called with the same three values.
        if (signed) prefs("RadifLiveUpdate").edit().putString("verifiedBundle", version + "\n" + BASE + version + ".zip\n" + sha256).commit();
        return web.call("LiveUpdate", "downloadAndActivate", new JSONObject().put("webVersion", version)
            .put("bundleUrl", BASE + version + ".zip").put("sha256", sha256)
            .put("operationId", "operation-" + version.replace('.', '_')));
    }

    /**
     * Builds a zip in memory from alternating entry names and UTF-8 texts, so it needs an even
     * number of arguments.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private JSONObject status() throws Exception {
        return web.call("LiveUpdate", "getStatus", new JSONObject()).getJSONObject("data");
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void relaunch() throws Exception {
        // Takes the activity through pause, stop and destroy before launching a new one. The
        // plugin's start handling then runs again against the existing preferences and files.
        web.controller.pause().stop().destroy();
        web = WebLayer.launch();
    }
}
