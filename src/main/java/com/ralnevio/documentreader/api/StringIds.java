/*
 * Publishes the crop, RFID and permission screens' string resource ids as public static int
 * constants, each equal to its R.string field, so code outside the resource class can name them.
 */
package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.string.*</b> ids of the crop, RFID and permission screens.
 */
public final class StringIds {
    public static final int positiveButton = R.string.dw_positive_button;
    public static final int errorTitle = R.string.dw_error_title;
    public static final int busyLabel = R.string.dw_busy_label;
    public static final int errorLabel = R.string.dw_error_label;
    public static final int processedLabel = R.string.dw_processed_label;
    public static final int readingStatusBle = R.string.dw_reading_status_ble;
    public static final int readingStatusNfc = R.string.dw_reading_status_nfc;
    public static final int settingsButtonLabel = R.string.dw_settings_button_label;
    /**
     * From here on, the fields refer to resources named without the dw_ prefix and use snake_case
     * names.
     */
    public static final int popup_title = R.string.popup_title;
    public static final int popup_text = R.string.popup_text;
    public static final int bullet_first = R.string.bullet_first;
    public static final int bullet_second = R.string.bullet_second;
    public static final int settings_button_title = R.string.settings_button_title;
    public static final int scan_permission_button_title = R.string.scan_permission_button_title;
    public static final int location_button_title = R.string.location_button_title;
}
