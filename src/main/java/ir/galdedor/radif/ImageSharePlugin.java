/*
 * Shares a base64-encoded image through the Android share sheet. The bytes are written to a file
 * in the cache folder, exposed through a FileProvider URI with read access granted, and handed to
 * a chooser. The call resolves once the chooser is started.
 */
package ir.galdedor.radif;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "ImageShare")
public class ImageSharePlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        String encoded = call.getString("base64Data");
        // Title and text have defaults, but the image data has none and is checked below.
        String fileName = call.getString("fileName", "radif-invoice.png");
        String title = call.getString("title", "ردیف");
        String text = call.getString("text", "");
        if (encoded == null || encoded.trim().isEmpty()) {
            call.reject("Image data is required.");
            return;
        }

        try {
            // Malformed base64 throws here and ends in the catch, which rejects the call.
            byte[] imageBytes = Base64.decode(encoded, Base64.DEFAULT);
            File directory = new File(getContext().getCacheDir(), "shared_images");
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Could not create share directory.");
                return;
            }

            // Sharing the same name again overwrites the earlier file.
            File imageFile = new File(directory, sanitizeFileName(fileName));
            try (FileOutputStream output = new FileOutputStream(imageFile)) {
                output.write(imageBytes);
            }

            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            Uri imageUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                imageFile
            );
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The type is always PNG, whatever the bytes hold.
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            // ClipData together with the read grant lets the receiving app open the content URI.
            shareIntent.setClipData(ClipData.newRawUri(title, imageUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(shareIntent, title);
            // NEW_TASK allows the start from a context that may not be an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);

            JSObject result = new JSObject();
            // shared means the chooser opened, not that the user finished sharing.
            result.put("shared", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Image share failed.", error);
        }
    }

    private String sanitizeFileName(String fileName) {
        // Each character outside ASCII letters, digits, dot, underscore and hyphen becomes a
        // hyphen. For example, "my invoice.png" becomes "my-invoice.png". This also strips path
        // separators.
        return fileName.replaceAll("[^a-zA-Z0-9._-]", "-");
    }
}
