package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and keeps the latest lines in memory, so that feedback mails and crash reports
 * can carry what happened shortly before. Shared by every thread through Tools.debugLogger.
 */
public class DebugLogger {
    /** Enough for an alarm run and the screens before it, small enough for a mail body. */
    public static final int MAX_LINES = 200;

    private final ArrayDeque<String> mLines = new ArrayDeque<String>();
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * context may be null; it is not needed for the in-memory log. text may be null (an
     * exception's message often is), which logcat would refuse, so it is written as "null".
     */
    public void addLog(Context context, String tag, String text) {
        String message = String.valueOf(text);
        Log.d(tag, message);
        synchronized (mLines) {
            mLines.addLast(mTimeFormat.format(new Date()) + " " + tag + ": " + message);
            while (mLines.size() > MAX_LINES)
                mLines.removeFirst();
        }
    }

    /**
     * The kept lines, oldest first, one per line.
     */
    public String getLog() {
        StringBuilder log = new StringBuilder();
        synchronized (mLines) {
            for (String line : mLines)
                log.append(line).append('\n');
        }
        return log.toString();
    }
}
