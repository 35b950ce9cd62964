package ir.galdedor.radif.host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: runs the app on its Android host here, Robolectric. It launches MainActivity from the
 * launcher intent, posts each bridge message of the file named by -Dradif.messages (one JSON
 * message per line) and prints every answer and event that comes back to the web layer.
 */
@RunWith(RadifRunner.class)
public class RadifStart {
    @Test
    public void start() throws Exception {
        WebLayer web = WebLayer.launch();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("radif.messages")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            web.post(line);
            // A listener's answers are its events, which come later.
            if (!"addListener".equals(message.optString("methodName"))) web.await(message.optString("callbackId"));
            printed = print(web, printed);
        }
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) web.pump();
        print(web, printed);
    }

    private static int print(WebLayer web, int printed) {
        for (; printed < web.answers.size(); printed++) {
            System.out.println("window.Capacitor.fromNative(" + web.answers.get(printed) + ")");
        }
        return printed;
    }
}
