/*
 * Makes unique, sortable timestamp ids for use in file names.
 */
package com.github.prirodor.cappuccino.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeHelper {
    private static long lastMillis = 0;

    /**
     * A file-name-safe timestamp such as 20200131_235959_123. Calls within the same millisecond
     * get the following milliseconds, so every call returns a new id.
     */
    public static synchronized String getDateTimeId() {
        // Example: two calls while the clock reads 1000 give 1000 and 1001. A clock that steps
        // back still yields rising values. The default time zone is used.
        long now = Math.max(System.currentTimeMillis(), lastMillis + 1);
        lastMillis = now;
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
    }
}
