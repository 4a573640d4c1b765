/*
 * Full-screen dialog that asks the user to turn on Bluetooth, grant the scan permission and turn
 * on location, with one button for each need. Each button is hidden once its condition holds, and
 * updateButtonVisibility rechecks all three. onAttach picks up the host activity as a dismiss
 * listener and reads the customization config. onCreateView uses that config for every localized
 * text, and onDetach drops both references. Dismissal is forwarded to the host when it implements
 * OnDismissListener.
 */
package com.ralnevio.documentreader.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import common.Colors;
import common.CustomizationConfig;
import common.Styles;

import system.PermissionRequests;
import system.SystemSettings;

import helpers.PermissionUtils;

public class PermissionDialogFragment extends DialogFragment {
    private Button settingsButton;
    private Button scanPermissionButton;
    private Button locationButton;
    /**
     * Read in onAttach, which runs before onCreateView, so the string lookups there see it.
     */
    private CustomizationConfig customizationConfig;
    /**
     * Set only when the host activity implements the listener.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Nothing here hides the button; it changes only when updateButtonVisibility runs again.
     */
    private void onSettingsClick(View v) {
        SystemSettings.openBluetoothSettings(getActivity());
    }

    private void onScanPermissionClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // From Android 12 (API 31), Bluetooth scanning needs BLUETOOTH_SCAN; before that it falls
        // under fine location. updateButtonVisibility checks the same permission for each version.
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? android.Manifest.permission.BLUETOOTH_SCAN
                : android.Manifest.permission.ACCESS_FINE_LOCATION;
        PermissionRequests.request(activity, permission);
    }

    private void onLocationClick(View v) {
        SystemSettings.openLocationSettings(getActivity());
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView;
        if ((rootView = getView()) == null) return;
        // The immersive sticky flags hide the status and navigation bars and keep the layout
        // stable. Nothing happens while there is no view.
        rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then the layout call
        // is skipped.
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the window to the full screen instead of letting it wrap its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Puts a RoundBulletSpan over the first character only, so the text must be at least one
     * character long or setSpan throws. getContext() must be non-null, so this only works while
     * the fragment is attached.
     */
    protected void applyHighlight(TextView tv) {
        RoundBulletSpan span = new RoundBulletSpan(
                10, 20, getContext()
                .getResources().getColor(Colors.bullet)
        );
        SpannableStringBuilder ssb = new SpannableStringBuilder(tv.getText());
        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);
    }

    /**
     * This reads the current system state each time, so it can be called again to refresh. It
     * assumes the buttons were already bound when the view was built, and it does nothing while
     * getActivity() is null.
     */
    public void updateButtonVisibility() {
        if (getActivity() == null) return;

        // Each button is VISIBLE while its condition is unmet and GONE once it holds; for example,
        // with Bluetooth on, the settings button disappears.
        settingsButton.setVisibility(
                SystemSettings.isBluetoothEnabled(getActivity()) ? View.GONE : View.VISIBLE
        );
        locationButton.setVisibility(
                SystemSettings.isLocationEnabled(getActivity()) ? View.GONE : View.VISIBLE
        );

        final boolean isScanPermissionGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isScanPermissionGranted = PermissionUtils.hasPermission(getActivity(), android.Manifest.permission.BLUETOOTH_SCAN);
        } else {
            isScanPermissionGranted = PermissionUtils.hasPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        scanPermissionButton.setVisibility(
                isScanPermissionGranted ? View.GONE : View.VISIBLE
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is already set once super.onAttach has run.
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            dismissListener = ((DialogInterface.OnDismissListener) activity);
        }

        // If there is no customization reference, customizationConfig stays null and null is passed to
        // every localized-string lookup.
        if (ReaderController.getInstance().getCustomizationReference() != null) {
            customizationConfig = ReaderController.getInstance().getCustomizationReference().get();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, Styles.dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.permission_dialog, container);
        TextView popupTitle = rootView.findViewById(ViewIds.popup_title);
        TextView popupText = rootView.findViewById(ViewIds.popup_text);
        TextView bullet1 = rootView.findViewById(ViewIds.bullet_first);
        TextView bullet2 = rootView.findViewById(ViewIds.bullet_second);

        settingsButton = rootView.findViewById(ViewIds.settings_button);
        settingsButton.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.settings_button_title));
        settingsButton.setOnClickListener(this::onSettingsClick);

        scanPermissionButton = rootView.findViewById(ViewIds.scan_permission_button);
        scanPermissionButton.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.scan_permission_button_title));
        scanPermissionButton.setOnClickListener(this::onScanPermissionClick);

        locationButton = rootView.findViewById(ViewIds.location_button);
        locationButton.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.location_button_title));
        locationButton.setOnClickListener(this::onLocationClick);

        // Called only after all three buttons are assigned above, since updateButtonVisibility
        // uses them without null checks.
        updateButtonVisibility();

        ImageButton closeButton = rootView.findViewById(ViewIds.close_button);
        closeButton.setOnClickListener(this::onCloseClick);

        popupTitle.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.popup_title));
        popupText.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.popup_text));
        // Each text is set first and highlighted afterwards, because applyHighlight wraps the
        // current text.
        applyHighlight(popupText);
        bullet1.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.bullet_first));
        applyHighlight(bullet1);
        bullet2.setText(ReaderController.getInstance().getLocalizedString(rootView.getContext(), customizationConfig, StringIds.bullet_second));
        applyHighlight(bullet2);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references after detach keeps the fragment from holding on to the activity
        // or the config.
        dismissListener = null;
        customizationConfig = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The base class handles the dismissal first, then the host is told.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
