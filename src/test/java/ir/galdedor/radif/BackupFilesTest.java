/*
 * Drives the BackupFiles plugin's save and open calls through the system document picker. A call
 * is sent without waiting (web.send), and the picker intent it starts is taken with
 * nextStartedActivity. A picker result is then delivered to the activity through its Robolectric
 * shadow, and only after that does web.await collect the answer. The order send, picker, result,
 * await is therefore required. Picked files are created in the app's cache folder.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(RadifRunner.class)
public class BackupFilesTest {
    /**
     * Cache folder where the files that picker results point to are created.
     */
    private final File folder = RuntimeEnvironment.getApplication().getCacheDir();
    private WebLayer web;

    @Before
    public void launch() throws Exception {
        web = WebLayer.launch();
    }

    @Test
    public void saveWritesTheTextWhereThePickerPointsAndVerifiesIt() throws Exception {
        // Uses send rather than call because save cannot answer until the picker returns. The call
        // id is kept and awaited after the result is delivered. The space in the requested name is
        // expected to become a hyphen in the picker's suggested title.
        String call = web.send("BackupFiles", "save", new JSONObject().put("text", "{\"rows\":[1,2]}").put("fileName", "my backup.radifbackup"));
        Intent picker = web.nextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("my-backup.radifbackup", picker.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(folder, "picked.radifbackup");
        shadowOf(web.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));

        assertTrue(web.await(call).getJSONObject("data").getBoolean("saved"));
        assertEquals("{\"rows\":[1,2]}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // After a successful save, the no-backup folder must hold no file whose name starts with
        // backup-export-.
        assertEquals(0, RuntimeEnvironment.getApplication().getNoBackupFilesDir().list((dir, name) -> name.startsWith("backup-export-")).length);
    }

    @Test
    public void saveRejectsEmptyTextAndACancelledPicker() throws Exception {
        // Empty text fails at once, without any picker result, answering STAGING_FAILED. The same
        // failure is also queued as a diagnostics record, read back here through
        // NativeDiagnostics.pending.
        JSONObject empty = web.call("BackupFiles", "save", new JSONObject().put("text", ""));
        assertEquals("STAGING_FAILED", empty.getJSONObject("error").getString("code"));
        assertEquals("STAGING_FAILED", NativeDiagnostics.pending(web.activity).getJSONObject(0).getString("errorCode"));

        String call = web.send("BackupFiles", "save", new JSONObject().put("text", "x"));
        // A cancelled picker returns no data intent, so the pending save answers CANCELLED instead
        // of writing anything.
        shadowOf(web.activity).receiveResult(web.nextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", web.await(call).getJSONObject("error").getString("code"));
    }

    @Test
    public void openReadsThePickedFileAsText() throws Exception {
        File picked = new File(folder, "old.radifbackup");
        Files.write(picked.toPath(), "ردیف ✓".getBytes(StandardCharsets.UTF_8));
        assertEquals("ردیف ✓", open(Uri.fromFile(picked)).getJSONObject("data").getString("text"));
    }

    @Test
    public void openRejectsACancelledPickerAndAFileOver64MiB() throws Exception {
        // A null Uri makes the open helper deliver RESULT_CANCELED, which the plugin answers with
        // CANCELLED.
        assertEquals("CANCELLED", open(null).getJSONObject("error").getString("code"));
        File large = new File(folder, "large.radifbackup");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // One byte past 64 MiB: 64 × 1024 × 1024 + 1 = 67,108,865 bytes. setLength gives the
            // file that size without writing content, and open must refuse it with READ_FAILED.
            file.setLength(64L * 1024 * 1024 + 1);
        }
        assertEquals("READ_FAILED", open(Uri.fromFile(large)).getJSONObject("error").getString("code"));
    }

    /**
     * Sends open and checks that the picker is an open-document intent. It then delivers either a
     * cancel (null Uri) or an OK result carrying the Uri, and returns the awaited answer.
     */
    private JSONObject open(Uri picked) throws Exception {
        String call = web.send("BackupFiles", "open", new JSONObject());
        Intent picker = web.nextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(web.activity).receiveResult(picker, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(picked));
        return web.await(call);
    }
}
