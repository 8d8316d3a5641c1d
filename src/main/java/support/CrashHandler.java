package support;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default when this one
 * was made.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = "CrashHandler";
  /**
   * Read when this handler is constructed, so it must be built before it is installed as the
   * default. Otherwise it would hand on to itself.
   */
  private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
    // Null when no default handler was set. In that case the exception is only logged.
    if (previousHandler != null) {
      previousHandler.uncaughtException(thread, throwable);
    }
  }
}
