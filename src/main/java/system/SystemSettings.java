package system;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

/**
 * The system state the scan needs (Bluetooth on, location on) and the settings screens that change it.
 * A null context is ignored by the openers and counts as "off" for the checks.
 */
public final class SystemSettings {
    private SystemSettings() {
    }

    /** Opens the Bluetooth settings screen. */
    public static void openBluetoothSettings(Context context) {
        open(context, Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    /** Opens the location settings screen. */
    public static void openLocationSettings(Context context) {
        open(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /** True when the device has a Bluetooth adapter and it is on. */
    public static boolean isBluetoothEnabled(Context context) {
        if (context == null) return false;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /** True when location is on. */
    public static boolean isLocationEnabled(Context context) {
        if (context == null) return false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    private static void open(Context context, String action) {
        if (context == null) return;
        Intent intent = new Intent(action);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
