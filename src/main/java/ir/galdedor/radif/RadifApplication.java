package ir.galdedor.radif;

import android.app.Application;

/**
 * Installs the native diagnostics bridge when the application is created.
 */
public class RadifApplication extends Application {
    @Override
    public void onCreate() {
        // Runs once per process, before any activity or plugin starts.
        super.onCreate();
        NativeDiagnostics.install(this);
    }
}
