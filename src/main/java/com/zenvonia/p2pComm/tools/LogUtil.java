/*
 * Static logging helpers that always send debug, error and warning text to Android's log, and info
 * text under a fixed tag. Debug text, when debugEnabled is set, and all error text are also
 * appended to the file at logFilePath through ImagePathStore.appendLog.
 */
package com.zenvonia.p2pComm.tools;

import android.util.Log;

public class LogUtil {
    public static boolean debugEnabled = false;
    public static String logFilePath = "";

    public static void logInfo(String message) {
        Log.i("ESNLog", message);
    }

    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            writeLogFile(tag, ":\t->" + message + "\n");
        }
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        writeLogFile(tag, ":\t->" + message + "\n");
        Log.e(tag, message);
    }

    /**
     * An empty logFilePath turns off file output, and each record is the tag then the message,
     * each followed by CRLF.
     */
    public static void writeLogFile(String tag, String message) {
        if (logFilePath.length()!=0) {
            ImagePathStore.appendLog(logFilePath, String.format("%s\r\n%s\r\n", tag, message));
        }
    }

    public static void logWarn(String tag, String message) {
        Log.w(tag, message);
    }
}
