/*
 * Static flags shared across the package; LicenseInitTask sets nfcSupported when it is
 * constructed.
 */
package com.ralnevio.documentreader.api;

class ReaderState {
    static boolean nfcSupported;
    static boolean scanningEnabled;
    static ReaderState.ScanOptions options;

    static class ScanOptions {
        int scanMode;
        int cameraId;
        boolean flashEnabled;
    }
}
