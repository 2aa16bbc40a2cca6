package com.telvenor.ic.base.view;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TextView;

import com.telvenor.ic.base.model.IntPair;
import com.telvenor.ic.base.util.AlarmScheduler;

/**
 * Lets the user pick a reminder time in a dialog. The pick is kept in selectedTime (first = hour,
 * second = minute) and written into the given TextView.
 */
public final class TimePicker {
    private final Activity activity;
    private final TextView timeText;
    /** The last time picked, or null while nothing was picked. */
    public IntPair selectedTime;

    public TimePicker(Activity activity, TextView timeText) {
        this.activity = activity;
        this.timeText = timeText;
    }

    /**
     * Opens the picker at the given time.
     */
    public void show(IntPair time) {
        // time must not be null; it gives the starting hour and minute. The last argument selects
        // a 24-hour clock, matching formatTime's H:mm.
        TimePickerDialog dialog = new TimePickerDialog(activity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                        // A new pair each time, so a pair handed out earlier through selectedTime
                        // is not changed.
                        IntPair picked = new IntPair();
                        picked.first = hourOfDay;
                        picked.second = minute;
                        selectedTime = picked;
                        // Shown as H:mm, e.g. 9:05, the form parseTime reads back.
                        timeText.setText(AlarmScheduler.formatTime(picked));
                    }
                }, time.first, time.second, true);
        dialog.show();
    }
}
