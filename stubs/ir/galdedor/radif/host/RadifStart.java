/*
 * Each message line is posted only after the previous call has been answered or its 20 s have run
 * out, and answers are printed in arrival order from a running index into the web layer's list.
 * After the last line the main looper is pumped for one more second of real time to catch late
 * events.
 */
package ir.galdedor.radif.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: runs the app on its Android host here, Robolectric, with the galdedor.ir stand-in
 * serving the files of the folder named by -Dradif.host.files. It launches MainActivity from the
 * launcher intent, posts each bridge message of the file named by -Dradif.messages (one JSON
 * message per line) and prints every answer and event that comes back to the web layer. A call with
 * no answer within 20 s is reported with the screens it opened, and the start goes on; document
 * pickers are answered with the file named by -Dradif.pick, if any.
 */
@RunWith(RadifRunner.class)
public class RadifStart {
    @Test
    public void start() throws Exception {
        GaldedorHost host = GaldedorHost.start();
        if (System.getProperty("radif.host.files") != null) {
            Path folder = Paths.get(System.getProperty("radif.host.files"));
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    host.files.put("/" + folder.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
                }
            }
        }
        WebLayer web = WebLayer.launch();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("radif.messages")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            shadowOf(web.activity).clearNextStartedActivities();
            web.post(line);
            // A listener's answers are its events, which come later.
            List<String> opened = "addListener".equals(message.optString("methodName")) ? null : answer(web, message.optString("callbackId"));
            printed = print(web, printed);
            if (opened != null) System.out.println("Still waiting for an answer to " + message.optString("callbackId") + "; screens opened: " + opened);
        }
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) web.pump();
        print(web, printed);
    }

    /** Waits 20 s for the call's answer, answering document pickers; null if it came, else the other screens opened. */
    private static List<String> answer(WebLayer web, String callbackId) throws Exception {
        String pick = System.getProperty("radif.pick");
        List<String> opened = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            if (web.await(callbackId, 5) != null) return null;
            Intent started = web.startedActivity();
            if (started == null) continue;
            if (pick != null && (Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction()))) {
                shadowOf(web.activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
            } else {
                CharSequence title = started.getCharSequenceExtra(Intent.EXTRA_TITLE);
                String[] permissions = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                opened.add(started.getAction() + (title == null ? "" : " \"" + title + "\"") + (permissions == null ? "" : " " + Arrays.toString(permissions)));
            }
        }
        return opened;
    }

    private static int print(WebLayer web, int printed) {
        for (; printed < web.answers.size(); printed++) {
            System.out.println("window.Capacitor.fromNative(" + web.answers.get(printed) + ")");
        }
        return printed;
    }
}
