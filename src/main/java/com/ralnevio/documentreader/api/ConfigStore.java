package com.ralnevio.documentreader.api;

import android.content.Context;

import java.io.File;

import j7.ReaderSetup;

/**
 * Prepares the library's file area for an initialization.
 */
class ConfigStore {
    /**
     * Creates filesDir (where the database and the core's files live) when it is missing. Runs off
     * the main thread; a null folder is skipped.
     */
    static void applyConfig(Context context, String filesDir, ReaderSetup setup) {
        if (filesDir != null)
            new File(filesDir).mkdirs();
    }
}
