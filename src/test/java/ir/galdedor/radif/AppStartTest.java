/*
 * Launches the app through WebLayer.launch and checks its startup wiring. All seven bridge plugins
 * must be registered under their names and the status bar must be transparent. One round trip from
 * the web side must reach LiveUpdate and come back as a success answer.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RadifRunner.class)
public class AppStartTest {
    @Test
    public void launchRegistersTheSevenPluginsAndAPluginAnswersTheWebLayer() throws Exception {
        WebLayer web = WebLayer.launch();
        for (String plugin : new String[] {"ImageShare", "BackupFiles", "Diagnostics", "VoicePermissions", "SmsOtp", "CompanionScheduler", "LiveUpdate"}) {
            assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
        }
        assertEquals(Color.TRANSPARENT, web.activity.getWindow().getStatusBarColor());

        // On a fresh launch nothing has been downloaded, so getStatus reports embedded_bundle as
        // the last stage.
        JSONObject answer = web.call("LiveUpdate", "getStatus", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertEquals("embedded_bundle", answer.getJSONObject("data").getString("lastStage"));
    }
}
