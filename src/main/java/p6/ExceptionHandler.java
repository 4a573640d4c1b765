package p6;

/**
 * Crash handler installed while file logging: logs the uncaught exception, then hands it to the
 * handler that was installed before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public Thread.UncaughtExceptionHandler getPreviousHandler() {
        return previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        ExceptionLogger.logException(error);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, error);
        }
    }
}
