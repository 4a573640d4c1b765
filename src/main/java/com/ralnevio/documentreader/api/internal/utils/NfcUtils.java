package com.ralnevio.documentreader.api.internal.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;

import p6.ExceptionLogger;

/**
 * NFC helpers of the RFID screen: foreground dispatch and the result codes that are worth a retry.
 */
public class NfcUtils {
    /**
     * RFID result code of a read that broke off because the chip stopped answering (moved away from
     * the antenna, or a transceive failed). Another tap can succeed, so it is retryable.
     */
    public static final int ERROR_TAG_LOST = 0x800100FF;

    /**
     * Routes ISO-DEP tags to the given (resumed) activity as ACTION_TECH_DISCOVERED intents with
     * EXTRA_TAG, delivered through onNewIntent. The extras are filled in by the system, so the
     * PendingIntent must be mutable on API 31+.
     */
    public static void enableForegroundDispatch(Activity activity, NfcAdapter adapter) {
        if (adapter == null) return;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
        String[][] techLists = {{IsoDep.class.getName()}};
        try {
            adapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
        } catch (IllegalStateException e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void disableForegroundDispatch(Activity activity, NfcAdapter adapter) {
        if (adapter == null) return;
        try {
            adapter.disableForegroundDispatch(activity);
        } catch (IllegalStateException e) {
            ExceptionLogger.logException(e);
        }
    }

    public static boolean isRetryable(int code) {
        return code == ERROR_TAG_LOST;
    }
}
