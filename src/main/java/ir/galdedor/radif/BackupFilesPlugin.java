/*
 * Exports backup text to a document the user picks and imports a picked document back as text,
 * using the system document pickers. save stages the UTF-8 bytes in a private no-backup file named
 * by a random UUID, puts that id into the call data, then opens the create-document picker. The
 * saved callback copies the staged file to the chosen URI on a bridge worker, rereads both,
 * compares SHA-256 digests, and deletes the staged file on every outcome. open launches the
 * open-document picker, and opened reads the chosen document up to MAX_BYTES and resolves with its
 * text. The staging id travels only in the call's data, so the callback depends on getting that
 * same PluginCall back.
 */
package ir.galdedor.radif;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

@CapacitorPlugin(name = "BackupFiles")
public class BackupFilesPlugin extends Plugin {
    /**
     * 64 MiB, which is 67,108,864 bytes; the same cap applies to staged text, to reads in read,
     * and to each stream hashed by digest.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;

    /**
     * Accepts only 36 characters of lowercase hex and hyphens, the shape UUID.toString produces,
     * so an id cannot carry path separators out of the no-backup directory; null or anything else
     * throws.
     */
    private File stagedFile(String stagingId) throws Exception {
        if (stagingId == null || !stagingId.matches("[a-f0-9-]{36}")) {
            throw new Exception("Invalid staging reference");
        }
        return new File(getContext().getNoBackupFilesDir(), "backup-export-" + stagingId);
    }

    /**
     * Removing text from the call data after conversion keeps the possibly large string out of the
     * data that goes with the call to the picker callback.
     */
    String stage(PluginCall call) throws Exception {
        byte[] bytes = call.getString("text", "").getBytes(StandardCharsets.UTF_8);
        call.getData().remove("text");
        // Missing or empty text gives 0 bytes and fails; the limit counts UTF-8 bytes, so a
        // Persian letter uses two of them.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) throw new Exception("Invalid backup size");
        File directory = getContext().getNoBackupFilesDir();
        File[] items = directory.listFiles();
        if (items != null) {
            for (File item : items) {
                // Sweeps exports older than 86,400,000 ms (24 hours) left by earlier calls whose
                // callback never cleaned up; files not matching the export name pattern are left
                // alone.
                if (item.getName().matches("backup-export-[a-f0-9-]{36}") && System.currentTimeMillis() - item.lastModified() > 86_400_000L) {
                    item.delete();
                }
            }
        }
        String stagingId = UUID.randomUUID().toString();
        File file = stagedFile(stagingId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            // sync forces the bytes to storage before the picker opens and the app may move to the
            // background.
            out.getFD().sync();
        } catch (Exception e) {
            // A partly written file is removed so a failed stage leaves nothing behind.
            file.delete();
            throw e;
        }
        // The saved callback reads this key back through call.getString to find the staged file.
        call.getData().put("stagingId", stagingId);
        return stagingId;
    }

    /**
     * An absent or malformed id makes stagedFile throw, and that is swallowed, so every path can
     * call this without its own checks.
     */
    void discard(PluginCall call) {
        try {
            stagedFile(call.getString("stagingId")).delete();
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        try {
            stage(call);
        } catch (Exception e) {
            NativeDiagnostics.record(getContext(), "backup_export", "stage_file", e, "STAGING_FAILED");
            call.reject("آماده‌سازی فایل پشتیبان انجام نشد.", "STAGING_FAILED");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Any character other than letters, digits, dot, underscore or hyphen becomes a hyphen,
        // e.g. "my backup.radifbackup" becomes "my-backup.radifbackup".
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("fileName", "radif.radifbackup").replaceAll("[^a-zA-Z0-9._-]", "-"));
        try {
            startActivityForResult(call, intent, "saved");
        } catch (Exception e) {
            // Without this the staged file would stay until a later save sweeps it after a day.
            discard(call);
            NativeDiagnostics.record(getContext(), "backup_export", "picker_open", e, "PICKER_FAILED");
            call.reject("بازکردن انتخابگر فایل انجام نشد.", "PICKER_FAILED");
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "opened");
    }

    /**
     * Buffers the whole document in 8 KB chunks and throws as soon as the running size would pass
     * MAX_BYTES, so an oversize file fails before it is fully held; a null stream from the
     * resolver also throws.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = getContext().getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new Exception("فایل قابل خواندن نیست.");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > MAX_BYTES) throw new Exception("حداکثر حجم فایل ۶۴ مگابایت است.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    @ActivityCallback
    private void saved(PluginCall call, ActivityResult result) {
        // With no call there is no stagingId to discard and nothing to reject, so only a
        // diagnostic is recorded.
        if (call == null) {
            NativeDiagnostics.record(getContext(), "backup_export", "picker_return", null, "CALL_LOST");
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            discard(call);
            call.reject("ذخیره فایل لغو شد.", "CANCELLED");
            return;
        }
        Uri uri = result.getData().getData();
        // Copying and verifying run on the bridge executor, off the callback thread, because they
        // do file and content-resolver I/O.
        getBridge().execute(() -> {
            try {
                File source = stagedFile(call.getString("stagingId"));
                // A missing staged file has length 0 and is rejected here, as is one larger than
                // the cap.
                if (source.length() <= 0 || source.length() > MAX_BYTES) throw new Exception("Invalid staged size");
                // Mode "wt" truncates, so overwriting a larger existing document leaves none of
                // its old trailing bytes.
                try (InputStream input = new FileInputStream(source); OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new Exception("ذخیره فایل ممکن نیست.");
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    output.flush();
                }
                // Re-read both copies and compare hashes to confirm the write
                try (InputStream expected = new FileInputStream(source); InputStream actual = getContext().getContentResolver().openInputStream(uri)) {
                    // digest throws on a null stream or content over the cap, and that lands in
                    // the catch below as WRITE_VERIFY_FAILED.
                    if (!MessageDigest.isEqual(digest(expected), digest(actual))) throw new Exception("صحت فایل ذخیره‌شده تأیید نشد.");
                }
                JSObject response = new JSObject();
                response.put("saved", true);
                call.resolve(response);
                // The staged copy is deleted on success and on failure alike, so retrying means
                // running save again.
                discard(call);
            } catch (Exception e) {
                NativeDiagnostics.record(getContext(), "backup_export", "write_verify", e, "WRITE_VERIFY_FAILED");
                call.reject("ذخیره و بررسی فایل انجام نشد؛ محل دیگری انتخاب کنید.", "WRITE_VERIFY_FAILED");
                discard(call);
            }
        });
    }

    /**
     * Counts bytes in a long so the cap check cannot overflow; it does not close the stream, which
     * the caller's try block does.
     */
    private byte[] digest(InputStream input) throws Exception {
        if (input == null) throw new Exception("Unreadable file");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int count;
        long total = 0;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > MAX_BYTES) throw new Exception("File too large");
            digest.update(buffer, 0, count);
        }
        return digest.digest();
    }

    @ActivityCallback
    private void opened(PluginCall call, ActivityResult result) {
        if (call == null) {
            NativeDiagnostics.record(getContext(), "backup_restore", "picker_return", null, "CALL_LOST");
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            // Nothing was staged for open, so a cancel only rejects.
            call.reject("انتخاب فایل لغو شد.", "CANCELLED");
            return;
        }
        Uri uri = result.getData().getData();
        getBridge().execute(() -> {
            try {
                JSObject response = new JSObject();
                // The String constructor replaces malformed UTF-8 sequences with replacement
                // characters instead of failing.
                response.put("text", new String(read(uri), StandardCharsets.UTF_8));
                call.resolve(response);
            } catch (Exception e) {
                NativeDiagnostics.record(getContext(), "backup_restore", "read_file", e, "READ_FAILED");
                call.reject("خواندن فایل انجام نشد؛ فایل باید در دسترس و کوچک‌تر از ۶۴ مگابایت باشد.", "READ_FAILED");
            }
        });
    }
}
