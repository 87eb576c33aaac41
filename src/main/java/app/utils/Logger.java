/*
 * Every level method funnels into log, which writes to logcat and, separately, formats a
 * timestamped line for append. Both switches are volatile and are read without the lock, so a
 * toggle applies to the next call on any thread. The buffer and the file share a single class lock
 * with clear, getLogText and getLogFile, so a dump never sees a buffer half-trimmed.
 */
package app.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide logging. Lines go to logcat while console logging is on, and to a bounded in-memory
 * buffer plus a file in the app's files dir while saving logs is on. Usable before init: until
 * then nothing is written to a file.
 */
public class Logger {
    private static final String LOG_FILE_NAME = "essenza.log";
    /**
     * This caps only the in-memory buffer; the file keeps growing until clear deletes it.
     */
    private static final int MAX_LINES = 500;

    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static volatile boolean consoleLoggingEnabled = true;
    private static volatile boolean saveLogsEnabled = false;
    private static File logFile;

    public static synchronized void init(Context context) {
        if (context != null) {
            logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        }
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, "V", tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg, null);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, "I", tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, "W", tag, msg, null);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(Log.ERROR, "E", tag, msg, tr);
    }

    private static void log(int priority, String level, String tag, String msg, Throwable tr) {
        if (consoleLoggingEnabled) {
            String text = msg;
            if (tr != null) {
                // Logcat gets the full stack trace, while the saved line below gets only the
                // throwable's toString.
                text = msg + '\n' + Log.getStackTraceString(tr);
            }
            // String.valueOf turns a null tag or message into the text "null" instead of passing
            // null to Log.println.
            Log.println(priority, String.valueOf(tag), String.valueOf(text));
        }

        if (saveLogsEnabled) {
            // The line is built outside the lock, and a new SimpleDateFormat is made for each line
            // because that class is not thread-safe.
            String line = String.format(Locale.US, "%s %s/%s: %s",
                    new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()), level, tag, msg);
            if (tr != null) {
                line += " | " + tr;
            }
            append(line);
        }
    }

    private static synchronized void append(String line) {
        lines.addLast(line);
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }

        if (logFile != null) {
            // The file is opened in append mode for each line, so nothing stays open between
            // calls. A failure is reported straight to Log rather than through Logger, which would
            // call back into append.
            try (Writer writer = new FileWriter(logFile, true)) {
                writer.write(line);
                writer.write('\n');
            } catch (IOException e) {
                Log.w("Logger", "Could not append to the log file: " + e.getMessage());
            }
        }
    }

    /**
     * Empties the buffer and the log file.
     */
    public static synchronized void clear() {
        lines.clear();
        // Only the file is deleted; the next append or getLogFile creates it again.
        if (logFile != null && logFile.exists() && !logFile.delete()) {
            Log.w("Logger", "Could not delete the log file.");
        }
    }

    public static synchronized String getLogText() {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * Writes the buffer to the log file and returns it (a temp-dir file before init).
     */
    public static synchronized File getLogFile() {
        File file = logFile != null ? logFile : new File(System.getProperty("java.io.tmpdir"), LOG_FILE_NAME);
        // Append is false here, so the file is rewritten to hold exactly the buffered lines,
        // dropping any older lines it had beyond the latest 500.
        try (Writer writer = new FileWriter(file, false)) {
            writer.write(getLogText());
        } catch (IOException e) {
            Log.w("Logger", "Could not write the log file: " + e.getMessage());
        }
        return file;
    }

    public static boolean isConsoleLoggingEnabled() {
        return consoleLoggingEnabled;
    }

    public static void setConsoleLoggingEnabled(boolean enabled) {
        consoleLoggingEnabled = enabled;
    }

    public static boolean isSaveLogsEnabled() {
        return saveLogsEnabled;
    }

    public static void setSaveLogsEnabled(boolean enabled) {
        saveLogsEnabled = enabled;
    }
}
