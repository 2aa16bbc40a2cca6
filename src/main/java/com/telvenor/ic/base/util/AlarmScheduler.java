package com.telvenor.ic.base.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.model.IntPair;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.receiver.AlarmReceiver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Daily reminder alarms, delivered to AlarmReceiver. A treatment reminder has action
 * IC_TREATMENT and the treatment id as the scheme-specific part of its data Uri; a warning has
 * action IC_WARNING and the block number there instead.
 */
public final class AlarmScheduler {

    private static final String ACTION_TREATMENT = "IC_TREATMENT";
    private static final String ACTION_WARNING = "IC_WARNING";
    private static final String SCHEME_TREATMENT = "treatment";
    private static final String SCHEME_WARNING = "warning";
    /** The warning blocks; block n is the day's n-th three-hour block and fires at 3n:00. */
    private static final int[] WARNING_BLOCKS = {3, 6, 7};

    private AlarmScheduler() {
    }

    /**
     * "7:30", " 7:30" and "07:30" all give hour 7 (first), minute 30 (second).
     */
    public static IntPair parseTime(String time) {
        // Only the first two parts are read, so "7:30:15" gives 7:30. A missing colon throws
        // ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException. Ranges are
        // not checked.
        String[] parts = time.trim().split(":");
        IntPair pair = new IntPair();
        pair.first = Integer.parseInt(parts[0].trim());
        pair.second = Integer.parseInt(parts[1].trim());
        return pair;
    }

    /**
     * H:mm, e.g. "7:30".
     */
    public static String formatTime(IntPair time) {
        // The minute is padded and the hour is not: hour 9, minute 5 gives "9:05". Locale.ENGLISH
        // keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "%d:%02d", time.first, time.second);
    }

    /**
     * A daily alarm at the given time reminding of the treatment; it replaces an earlier alarm
     * for the same treatment.
     */
    public static void scheduleRepeatingAlarm(Context context, IntPair time, String treatmentID) {
        setDaily(context, buildPendingIntent(context, ACTION_TREATMENT, SCHEME_TREATMENT, treatmentID),
                time.first, time.second);
    }

    /**
     * Cancels the treatment's reminder.
     */
    public static void cancelAlarm(Context context, String treatmentID) {
        // Cancelling matches only when the intent equals the scheduled one, so it is built the
        // same way.
        getAlarmManager(context).cancel(
                buildPendingIntent(context, ACTION_TREATMENT, SCHEME_TREATMENT, treatmentID));
    }

    /**
     * Cancels the reminders of every MyTreatment.
     */
    public static void cancelAllAlarms(Context context) {
        for (MyTreatment treatment : queryTreatments(context)) {
            cancelAlarm(context, treatment.treatmentID);
        }
    }

    /**
     * Schedules again the reminders of every MyTreatment whose notifications are on, at its
     * doTime.
     */
    public static void rescheduleAllAlarms(Context context) {
        for (MyTreatment treatment : queryTreatments(context)) {
            // 0 means notifications are on; any other value skips the treatment.
            if (treatment.stopNotification == 0) {
                // A doTime that parseTime cannot read throws, and the treatments after it are not
                // scheduled.
                scheduleRepeatingAlarm(context, parseTime(treatment.doTime), treatment.treatmentID);
            }
        }
    }

    /**
     * Daily warnings for blocks 3, 6 and 7 (at 9:00, 18:00 and 21:00).
     */
    public static void scheduleWarnings(Context context) {
        for (int block : WARNING_BLOCKS) {
            // The block number goes into the data, so each block gets its own alarm instead of
            // replacing the others.
            setDaily(context, buildPendingIntent(context, ACTION_WARNING, SCHEME_WARNING,
                    String.valueOf(block)), block * 3, 0);
        }
    }

    /**
     * Intents for the same action and value are equal, so the same PendingIntent is built for
     * scheduling and cancelling.
     */
    private static PendingIntent buildPendingIntent(Context context, String action, String scheme,
                                                    String value) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        // Intent equality ignores extras, so the id has to sit in the data (e.g. treatment:42) to
        // keep one alarm per treatment.
        intent.setData(Uri.fromParts(scheme, value, null));
        // Request code 0 is shared by all alarms. FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent instead of making a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Repeats every day from the next time the clock shows hour:minute.
     */
    private static void setDaily(Context context, PendingIntent operation, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already past today, or exactly now, starts tomorrow. A past trigger would
        // otherwise fire at once.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        // RTC_WAKEUP wakes the device. From API 19 setRepeating is inexact, so delivery may drift
        // from the set minute.
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, operation);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static List<MyTreatment> queryTreatments(Context context) {
        TelvenorApplication app = (TelvenorApplication) context.getApplicationContext();
        try {
            return app.database.myTreatmentDao.queryForAll();
        } catch (SQLException e) {
            // A failed query gives an empty list, so cancelAllAlarms and rescheduleAllAlarms then
            // do nothing.
            return Collections.emptyList();
        }
    }
}
