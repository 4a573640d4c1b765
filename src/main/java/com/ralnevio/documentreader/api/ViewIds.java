/*
 * Exposes the resource ids of the crop, RFID and permission screens as public static int fields of
 * one class, so code outside the resource package can name them. Each field simply holds the R.id
 * value of the same name, is set when the class initializes and never changes, and the class has
 * no methods.
 */
package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.id.*</b> ids of the crop, RFID and permission screens.
 */
public final class ViewIds {
    public static final int imageViewId = R.id.imageViewId;
    public static final int polygonViewId = R.id.polygonViewId;
    public static final int progressBarId = R.id.progressBarId;
    public static final int loadingView = R.id.loadingView;
    /**
     * progressBar and progressBarId are separate R.id fields, so they are two different ids; the
     * same holds for settingsButton and settings_button below, so take care to pick the one the
     * layout actually uses.
     */
    public static final int progressBar = R.id.progressBar;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int popup_title = R.id.popup_title;
    public static final int popup_text = R.id.popup_text;
    public static final int bullet_first = R.id.bullet_first;
    public static final int bullet_second = R.id.bullet_second;
    public static final int settings_button = R.id.settings_button;
    public static final int scan_permission_button = R.id.scan_permission_button;
    public static final int location_button = R.id.location_button;
    public static final int close_button = R.id.close_button;
    public static final int skipButton = R.id.skipButton;
    public static final int settingsButton = R.id.settingsButton;
    public static final int buttonsLayout = R.id.buttonsLayout;
    public static final int batteryIcon = R.id.batteryIcon;
    public static final int bluetoothIcon = R.id.bluetoothIcon;
    public static final int overlayLayout = R.id.overlayLayout;
    public static final int statusText = R.id.statusText;
    public static final int hintText = R.id.hintText;
    public static final int subtitleText = R.id.subtitleText;
    public static final int pulseImage = R.id.pulseImage;
    public static final int cardImage = R.id.cardImage;
    public static final int resultIcon = R.id.resultIcon;
    public static final int dimmerView = R.id.dimmerView;
}
