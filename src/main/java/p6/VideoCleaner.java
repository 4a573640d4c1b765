package p6;

import java.io.File;

/**
 * Deletes the files left in a folder (old session videos, database files).
 */
public final class VideoCleaner {
    private VideoCleaner() {
    }

    public static void clean(String folder) {
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                ExceptionLogger.log("Cannot delete " + file.getAbsolutePath());
            }
        }
    }
}
