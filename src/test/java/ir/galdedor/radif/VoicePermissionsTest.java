/*
 * Checks the VoicePermissions plugin's microphone state before and after a granted system request:
 * "prompt" while RECORD_AUDIO is not held, then "granted" once the test grants it and hands the
 * result back to the activity.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RadifRunner.class)
public class VoicePermissionsTest {
    @Test
    public void theMicrophoneIsCheckedAndGrantedThroughTheSystemRequest() throws Exception {
        WebLayer web = WebLayer.launch();
        assertEquals("prompt", web.call("VoicePermissions", "checkPermissions", new JSONObject()).getJSONObject("data").getString("microphone"));

        String call = web.send("VoicePermissions", "requestPermissions", new JSONObject());
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(web.activity).getLastRequestedPermission()) == null) web.pump();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Granted before the result is delivered, so a check of the permission made while
        // answering already sees it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", web.await(call).getJSONObject("data").getString("microphone"));
    }
}
