package com.telvenor.ic.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date-time text in the form the server takes.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. It uses the
        // device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }
}
