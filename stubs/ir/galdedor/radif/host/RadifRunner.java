/*
 * Every test sees the same fixed WebView package, com.google.android.webview at one version,
 * whatever the machine has, and the keystore provider is added once per JVM.
 */
package ir.galdedor.radif.host;

import android.content.pm.PackageInfo;

import java.lang.reflect.Method;
import java.security.Security;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as this app's Android host, shared by the tests and the start: it gives each run
 * what a device has and Robolectric lacks, an installed WebView package and the "AndroidKeyStore"
 * provider. The shadows for the WebView provider and Play services are named in
 * robolectric.properties.
 */
public class RadifRunner extends RobolectricTestRunner {
    static {
        // As on a device, where the platform's handler reports an uncaught exception before the
        // app's own handler is installed on top of it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            error.printStackTrace();
        });
        try {
            // The JDK's TLS is set up before Robolectric installs Conscrypt, whose EC parameters
            // it can't read: the named groups and signature schemes are settled here.
            SSLContext.getDefault();
            for (String name : new String[] {"NamedGroup", "SignatureScheme", "SSLSessionImpl"}) {
                Class.forName("sun.security.ssl." + name, true, null);
            }
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    public RadifRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Device.class;
    }

    public static class Device extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            PackageInfo webView = new PackageInfo();
            webView.packageName = "com.google.android.webview";
            webView.versionName = "131.0.6778.200";
            ShadowWebView.setCurrentWebViewPackage(webView);
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
            super.beforeTest(method);
        }
    }
}
