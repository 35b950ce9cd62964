/*
 * Installs a default uncaught-exception handler, then launches the app so its crash recording
 * wraps that handler. A throwing thread must be passed on to the earlier handler exactly once. It
 * must also leave an android_crash record, carrying the exception class name, in the diagnostics
 * queue.
 */
package ir.galdedor.radif;

import static org.junit.Assert.assertEquals;

import ir.galdedor.radif.host.RadifRunner;
import ir.galdedor.radif.host.WebLayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

/** The app starts inside the test, after the earlier handler is set; its own JVM (reuseForks false). */
@RunWith(RadifRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashRecordTest {
    @Test
    public void anUncaughtExceptionIsRecordedAndHandedOnToTheEarlierHandler() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Set before launch, because the app captures whichever handler is the default when it
        // starts.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        WebLayer web = WebLayer.launch();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();

        assertEquals(1, handedOn.size());
        JSONObject record = DiagnosticsTest.pending(web).getJSONObject(0);
        assertEquals("android_crash", record.getString("source"));
        assertEquals("UNCAUGHT_EXCEPTION", record.getString("errorCode"));
        assertEquals("java.lang.IllegalStateException", record.getString("errorName"));
    }
}
