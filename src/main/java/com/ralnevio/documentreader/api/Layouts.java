package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.layout.*</b> ids of the capture screen, its UI fragment and the permission dialog.
 */
public final class Layouts {
    public static final int captureActivity = R.layout.dw_capture_activity;
    public static final int captureUi = R.layout.dw_capture_ui;
    public static final int permission_dialog = R.layout.dw_permission_dialog;
}
