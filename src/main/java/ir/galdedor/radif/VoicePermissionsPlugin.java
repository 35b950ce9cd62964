package ir.galdedor.radif;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The microphone permission for voice input. Capacitor's Plugin answers checkPermissions and
 * requestPermissions for the alias declared here.
 */
@CapacitorPlugin(
    name = "VoicePermissions",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class VoicePermissionsPlugin extends Plugin {}
