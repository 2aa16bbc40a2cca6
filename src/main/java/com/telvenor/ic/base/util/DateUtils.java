package com.telvenor.ic.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the yyyyMMdd form the app stores.
 */
public final class DateUtils {

    private static final String DAY_FORMAT = "yyyyMMdd";

    private DateUtils() {
    }

    /**
     * The start of the day given as yyyyMMdd; null when it cannot be parsed.
     */
    public static Date parseDate(String day) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // instead of giving null. Text after the eight digits is ignored.
            return new SimpleDateFormat(DAY_FORMAT, Locale.ENGLISH).parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Tomorrow as yyyyMMdd.
     */
    public static String getTomorrowDateString() {
        Calendar calendar = Calendar.getInstance();
        // Adding to DATE carries into the month and year at a month's end.
        calendar.add(Calendar.DATE, 1);
        return new SimpleDateFormat(DAY_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }
}
