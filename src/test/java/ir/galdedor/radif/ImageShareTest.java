/*
 * Shares a small image through the ImageShare plugin and checks each step. The bytes decoded from
 * base64 are written under shared_images in the cache folder with a cleaned file name. A chooser
 * wraps an ACTION_SEND intent whose stream is a FileProvider content Uri with read permission
 * granted. Missing image data is refused with a message.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(RadifRunner.class)
public class ImageShareTest {
    @Test
    public void shareWritesTheImageAndStartsAChooserWithAReadableContentUri() throws Exception {
        WebLayer web = WebLayer.launch();
        // The content only has to survive the base64 round trip byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
        JSONObject answer = web.call("ImageShare", "share", new JSONObject()
            .put("base64Data", Base64.getEncoder().encodeToString(png)).put("fileName", "invoice 7/1.png"));
        assertTrue(answer.getJSONObject("data").getBoolean("shared"));
        // "invoice 7/1.png" becomes invoice-7-1.png: the space and the slash each turn into a
        // hyphen, so the name cannot reach into a subfolder.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared_images/invoice-7-1.png");
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));

        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://ir.galdedor.radif.fileprovider/shared_images/invoice-7-1.png", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Without the read grant the receiving app could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        JSONObject missing = web.call("ImageShare", "share", new JSONObject().put("fileName", "x.png"));
        assertEquals("Image data is required.", missing.getJSONObject("error").getString("message"));
    }
}
