package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

import p6.ExceptionLogger;

/**
 * Base of the reader's screens. While the screen exists it receives the app-internal broadcasts
 * named by getBroadcastActions(); "finishActivity" (sent when the host dismisses the reader) closes it.
 */
public abstract class BaseActivity extends FragmentActivity {
    public static final String ACTION_FINISH = "finishActivity";

    /** The host's string overrides; null uses the library's own texts. */
    protected CustomizationConfig customization;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    };

    protected Set<String> getBroadcastActions() {
        Set<String> actions = new HashSet<>();
        actions.add(ACTION_FINISH);
        return actions;
    }

    public void onBroadcastReceived(Intent intent) {
        if (intent != null && ACTION_FINISH.equals(intent.getAction())) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        for (String action : getBroadcastActions()) {
            filter.addAction(action);
        }
        // The broadcasts come from this app only (they are sent with its package set).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            ExceptionLogger.logException(e);
        }
        super.onDestroy();
    }
}
