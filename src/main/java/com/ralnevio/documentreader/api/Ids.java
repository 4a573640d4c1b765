package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.id.*</b> ids of the capture screen and its UI fragment.
 */
public final class Ids {
    public static final int uiContainer = R.id.uiContainer;
    public static final int cameraContainer = R.id.cameraContainer;
    public static final int background = R.id.background;
    public static final int doneButton = R.id.doneButton;
    public static final int switchCameraButton = R.id.switchCameraButton;
    public static final int captureButton = R.id.captureButton;
    public static final int closeButton = R.id.closeButton;
    public static final int torchButton = R.id.torchButton;
    public static final int frameButton = R.id.frameButton;
}
