package p6;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log. Messages go to the java.util.logging logger when one is set (the session log
 * file), and to the console when logging and the console are both enabled.
 */
public final class ExceptionLogger {
    private static final String TAG = "DocumentReader";

    /** Console output on or off (setDebugMode). */
    public static volatile boolean loggingEnabled = false;
    /** Off while a log file takes the messages. */
    public static volatile boolean consoleEnabled = true;

    private static volatile Logger logger;

    private ExceptionLogger() {
    }

    /** Sets the logger that receives every message; null stops file logging and turns the console back on. */
    public static void setLogger(Logger newLogger) {
        logger = newLogger;
        if (newLogger == null) {
            consoleEnabled = true;
        }
    }

    public static void log(String message) {
        write(Level.INFO, message, null);
    }

    public static void log(Throwable error) {
        write(Level.INFO, String.valueOf(error), error);
    }

    public static void logMessage(String message) {
        write(Level.INFO, message, null);
    }

    public static void logException(Throwable error) {
        write(Level.SEVERE, String.valueOf(error), error);
    }

    public static void logError(Throwable error) {
        write(Level.SEVERE, String.valueOf(error), error);
    }

    public static void logWarning(String message) {
        write(Level.WARNING, message, null);
    }

    public static void logWarning(Throwable error) {
        write(Level.WARNING, String.valueOf(error), error);
    }

    private static void write(Level level, String message, Throwable error) {
        Logger current = logger;
        if (current != null) {
            current.log(level, message, error);
        }
        if (loggingEnabled && consoleEnabled) {
            int priority = level == Level.SEVERE ? Log.ERROR : level == Level.WARNING ? Log.WARN : Log.INFO;
            Log.println(priority, TAG, error != null ? message + "\n" + Log.getStackTraceString(error) : String.valueOf(message));
        }
    }
}
