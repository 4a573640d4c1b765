package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import config.DeviceConfig;
import p6.ExceptionLogger;

/**
 * File helpers for the library's folders, and the image encoding for uploads.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The bitmap as base64 JPEG, at the config's image quality. */
    public static String encodeBitmap(Bitmap bitmap, DeviceConfig config) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, config != null ? config.getImageQuality() : 95, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Copies srcDir/name to dstDir/name, creating dstDir; false on failure. */
    public static boolean copyFile(String srcDir, String name, String dstDir) {
        try {
            File target = new File(dstDir, name);
            target.getParentFile().mkdirs();
            Files.copy(new File(srcDir, name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            ExceptionLogger.logException(e);
            return false;
        }
    }

    /** True when the file is gone afterwards, including when it never existed. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /** Deletes the folder and everything in it; true when it is gone afterwards. */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        return !dir.exists() || dir.delete();
    }
}
