/*
 * Filters log messages against one static level shared by the whole process, then writes those
 * that pass through android.util.Log. Each LogLevel carries a rank, which is compared with that
 * level, and the Log priority used for printing. LogSettings separately holds whether and how much
 * to log and the name and directory of a log file.
 */
package net.lanvarel.teldaVan.streamer;

import android.os.Environment;
import android.util.Log;

/**
 * Logs to android.util.Log the messages whose level is within the application log level.
 */
public final class Logging {

    /**
     * A lower value is more severe; a message prints when its value is at or below the application
     * level.
     */
    public enum LogLevel {
        ERROR(1, Log.ERROR),
        INFO(2, Log.INFO),
        DEBUG(3, Log.DEBUG),
        VERBOSE(4, Log.VERBOSE);

        private final int value;
        private final int priority;

        LogLevel(int value, int priority) {
            this.value = value;
            this.priority = priority;
        }
    }

    /**
     * Where and how much the streamer logs. The default logs nothing.
     */
    public static class LogSettings {
        private final boolean enabled;
        private final int logLevel;
        private final int nativeLogLevel;
        private final String fileName = "rtmp.log.txt";
        /**
         * Read from external storage each time a LogSettings is built.
         */
        private final String logPath = Environment.getExternalStorageDirectory().getPath();

        public LogSettings() {
            // With logging off, both levels stay 0, so isDebugMode is false.
            enabled = false;
            logLevel = 0;
            nativeLogLevel = 0;
        }

        public LogSettings(LogLevel logLevel, int nativeLogLevel) {
            enabled = true;
            this.logLevel = logLevel.value;
            this.nativeLogLevel = nativeLogLevel;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * True for DEBUG and VERBOSE, whose values are 3 and 4.
         */
        public boolean isDebugMode() {
            return logLevel >= LogLevel.DEBUG.value;
        }

        public int getLogLevel() {
            return logLevel;
        }

        public int getNativeLogLevel() {
            return nativeLogLevel;
        }

        public String getFileName() {
            return fileName;
        }

        public String getLogPath() {
            return logPath;
        }
    }

    /**
     * Starts at ERROR, so only ERROR messages print until setApplicationLogLevel is called. For
     * example, 3 lets ERROR, INFO and DEBUG through but not VERBOSE, and 0 prints nothing; the int
     * is not checked.
     */
    private static int applicationLogLevel = LogLevel.ERROR.value;

    private Logging() {
    }

    public static void setApplicationLogLevel(int logLevel) {
        applicationLogLevel = logLevel;
    }

    public static void log(LogLevel level, String tag, String message) {
        if (level.value <= applicationLogLevel) {
            // String.valueOf turns a null message into the text null.
            Log.println(level.priority, tag, String.valueOf(message));
        }
    }

    public static void log(LogLevel level, String tag, String message, Throwable throwable) {
        // Appends the stack trace on its own line and goes through the same level filter; the
        // trace string is built even when the message is then filtered out.
        log(level, tag, message + "\n" + Log.getStackTraceString(throwable));
    }
}
