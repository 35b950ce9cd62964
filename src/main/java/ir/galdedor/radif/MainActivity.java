/*
 * Starts the app's web-view shell. Before the bridge is created, it registers the native plugins
 * and sets the live-update web bundle path that the bridge loads. It then makes the system bars
 * transparent with content drawn behind them. It reads and changes the "RadifLiveUpdate" and
 * "CapWebViewSettings" preferences.
 */
package ir.galdedor.radif;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        // Plugins are registered before super.onCreate so the bridge knows them when it starts.
        registerPlugin(ImageSharePlugin.class);
        registerPlugin(BackupFilesPlugin.class);
        registerPlugin(DiagnosticsPlugin.class);
        registerPlugin(VoicePermissionsPlugin.class);
        registerPlugin(SmsOtpPlugin.class);registerPlugin(CompanionSchedulerPlugin.class);
        registerPlugin(LiveUpdatePlugin.class);
        // The reset runs first. After a new binary it clears pendingConfirmation, so the rollback
        // below then does nothing. Both finish before super.onCreate reads serverBasePath.
        resetLiveUpdateAfterBinaryChange();
        rollbackUnconfirmedLiveUpdate();
        super.onCreate(savedInstanceState);
        configureSystemBars();
    }

    private void resetLiveUpdateAfterBinaryChange() {
        // This joins the version name and code with a colon. A change in either, or a first launch
        // with no stored value, triggers the reset.
        String embeddedIdentity = BuildConfig.VERSION_NAME + ":" + BuildConfig.VERSION_CODE;
        SharedPreferences state = getSharedPreferences("RadifLiveUpdate", MODE_PRIVATE);
        if (embeddedIdentity.equals(state.getString("binaryVersion", ""))) return;
        // Without serverBasePath, the bridge loads the web assets bundled in the APK.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit().remove("serverBasePath").apply();
        state.edit()
            .putString("binaryVersion", embeddedIdentity)
            .putString("activeVersion", "").putString("previousVersion", "")
            .putString("previousPath", "").putString("readyVersion", "")
            .putString("readyPath", "").remove("pendingChangelogVersion")
            .putString("lastStage", "embedded_bundle")
            .putString("lastCheckedVersion", "").putLong("lastCheckedAt", 0)
            .putBoolean("pendingConfirmation", false).apply();
    }

    private void rollbackUnconfirmedLiveUpdate() {
        SharedPreferences state = getSharedPreferences("RadifLiveUpdate", MODE_PRIVATE);
        // A flag still set at launch means the update applied earlier was never confirmed, so the
        // previous bundle path is restored. An empty path falls back to the bundled assets.
        if (!state.getBoolean("pendingConfirmation", false)) return;
        String previous = state.getString("previousPath", "");
        SharedPreferences.Editor shell = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit();
        if (previous == null || previous.isEmpty()) shell.remove("serverBasePath");
        else shell.putString("serverBasePath", previous);
        shell.apply();
        state.edit().putBoolean("pendingConfirmation", false)
            .remove("pendingChangelogVersion")
            .putString("activeVersion", state.getString("previousVersion", ""))
            .putString("lastError", "unconfirmed-update-rolled-back")
            .putString("lastStage", "rolled_back")
            .apply();
    }

    private void configureSystemBars() {
        Window window = getWindow();
        // Content draws behind the status and navigation bars, so the web layer has to handle the
        // insets.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) {
            // These calls exist only from API 29. Turning them off keeps the system from adding a
            // scrim behind transparent bars.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // The status bar gets light icons for a dark background, and the navigation bar gets dark
        // icons.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
    }
}
