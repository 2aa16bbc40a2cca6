/*
 * Drives the main screen and the options screen on the data a real self-test with tags 1, 4 and 5
 * leaves: three tasks, ids 101, 102 and 104, at 12:00, 7:30 and 21:30. Tests change stored tasks,
 * records and the trouble row through the DAOs, then launch the main screen again, since it reads
 * them on start. assertHeader and overdue derive the expected header from the clock, so
 * expectations follow the hour the test runs. Screens started for a result are built from the
 * captured intent, and their result is handed back with receiveResult.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.AppHost;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SharedConfig;
import com.telvenor.ic.base.manager.WeekDays;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The main screen in daily use and the options screen, on the state a real first self-test leaves. */
public class MainScreenTest extends AppHost {

    /** Background drawable number (bgN) for each hour of the day. */
    private static final int[] BACKGROUND = {8, 8, 8, 8, 8, 8, 1, 1, 1, 1, 2, 4, 4, 9, 9, 5, 5, 7, 3, 6, 6, 8, 8, 8};

    @Test
    public void headerShowsDateWeekdayBackgroundAndMood() {
        MainActivity main = selfTest(1, 4, 5);
        Calendar now = Calendar.getInstance();
        View header = main.headerView;
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(now.getTime()),
                text(header, R.id.text_date));
        assertEquals(WeekDays.names[now.get(Calendar.DAY_OF_WEEK) - 1], text(header, R.id.text_week));
        // The hour picks the background number: at hour 14 the table gives 9, so the header should
        // use drawable bg9.
        int bg = main.getResources().getIdentifier("bg" + BACKGROUND[hour()], "drawable", main.getPackageName());
        assertEquals(bg, resId(header.findViewById(R.id.img_background).getBackground()));
        // Nothing is done yet, so the expected mood depends on how many of the three original
        // times have already passed.
        assertHeader(main, 0, 3, overdue(" 7:30", "12:00", "21:30"));
        assertTrue(texts(main).contains(text(header, R.id.text_detail)));
    }

    @Test
    public void moodAndMessageFollowFinishedAndOverdueCounts() throws Exception {
        selfTest(1, 4, 5);
        // Moving every task to the first minute of the day makes them all overdue, except during
        // that very minute, so the overdue branch is reached at most hours.
        setDoTimes(" 0:00");
        assertHeader(launch(), 0, 3, overdue(" 0:00", " 0:00", " 0:00"));
        // At the last minute of the day every task is still ahead, except during 23:59 itself.
        setDoTimes("23:59");
        assertHeader(launch(), 0, 3, overdue("23:59", "23:59", "23:59"));
        List<MyTreatment> rows = app.database.myTreatmentDao.queryForAll();
        record(rows.get(0));
        // Once anything is done, assertHeader no longer looks at the overdue count, so 0 is
        // passed.
        assertHeader(launch(), 1, 3, 0);
        record(rows.get(1));
        record(rows.get(2));
        assertHeader(launch(), 3, 3, 0);
    }

    @Test
    public void todayTasksListedByTimeAndATaskDoneRefreshesTheScreen() {
        selfTest(1, 4, 5);
        MainActivity main = launch();
        assertEquals(Arrays.asList("早晨 7:30 温水泡脚引火下行", "上午 12:00 按揉神门穴安神助眠",
                "晚间 21:30 睡前按揉安眠穴"), Arrays.asList(row(main, 0), row(main, 1), row(main, 2)));
        assertTrue(texts(main).containsAll(Arrays.asList("今日调理", "早晨", "7:30", "温水泡脚引火下行")));

        // The second row is treatment 101 at 12:00; its click opens TreatmentActivity with request
        // code 1003.
        rowView(main, 1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TreatmentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("101", started.intent.getStringExtra("treatmentID"));
        assertEquals(1003, started.requestCode);
        TreatmentActivity treatment = Robolectric.buildActivity(TreatmentActivity.class, started.intent).setup().get();
        treatment.findViewById(R.id.btn_finish).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(treatment).getResultCode());
        // The finish reaches the main screen only through this result; the row and header are
        // checked after the screen redraws.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(treatment).getResultIntent());
        idle();
        View done = rowView(main, 1);
        assertEquals(color(R.color.green), ((TextView) done.findViewById(R.id.text_method)).getCurrentTextColor());
        assertEquals(View.VISIBLE, done.findViewById(R.id.text_done).getVisibility());
        assertHeader(main, 1, 3, 0);
        assertTrue(texts(main).contains("已完成"));
    }

    @Test
    public void rowColourDoneGreenPassedRedOtherwiseGray() throws Exception {
        selfTest(1, 4, 5);
        List<MyTreatment> rows = app.database.myTreatmentDao.queryForAll();
        // Queried rows 2, 1 and 0 hold the 21:30, 12:00 and 7:30 tasks; the new times reorder the
        // list to 0:00, 7:30 and 23:59.
        setDoTime(rows.get(2), " 0:00");
        setDoTime(rows.get(1), "23:59");
        record(rows.get(0));
        MainActivity main = launch();
        assertEquals(Arrays.asList("凌晨 0:00 睡前按揉安眠穴", "早晨 7:30 温水泡脚引火下行",
                "晚间 23:59 按揉神门穴安神助眠"), Arrays.asList(row(main, 0), row(main, 1), row(main, 2)));
        String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        // The 0:00 task has passed without being done, so it is red with no done label; the
        // recorded 7:30 task is green and labelled.
        assertEquals(color(R.color.red), methodColor(main, 0));
        assertEquals(View.GONE, rowView(main, 0).findViewById(R.id.text_done).getVisibility());
        assertEquals(color(R.color.green), methodColor(main, 1));
        assertEquals(View.VISIBLE, rowView(main, 1).findViewById(R.id.text_done).getVisibility());
        // 23:59 counts as passed only while now is 23:59, where the string compare gives 0 rather
        // than below 0; at any other time the row is gray.
        assertEquals(color(now.compareTo("23:59") < 0 ? R.color.gray : R.color.red), methodColor(main, 2));
        // a task that begins after today does not turn red
        rows.get(2).beginDate = day(1);
        app.database.myTreatmentDao.update(rows.get(2));
        // The task's time is unchanged, so it is still the first row after the relaunch.
        assertNotEquals(color(R.color.red), methodColor(launch(), 0));
    }

    @Test
    public void tipOfTheDayKeptForTheDayAndLookedUpAfreshOnAnotherDay() {
        MainActivity main = selfTest(1, 4, 5);
        List<String> tips = Arrays.asList("睡前一小时放下手机，让大脑慢慢安静下来。",
                "卧室保持黑暗和安静，有助于减少夜醒。", "睡前用热水袋暖脚，手脚暖了更容易睡着。");
        String tip = tip(main);
        assertTrue(tip, tips.contains(tip));
        // Today's tip is one of the three listed and is stored with today's yyyyMMdd in front of
        // it.
        assertEquals(day(0) + tip, savedTip());
        // a task row handed back for reuse
        assertEquals(tip, text(main.adapter.getChildView(1, 0, true, rowView(main, 0), main.mainListView), R.id.text_content));

        SharedConfig.getInstance(app).saveTipForToday(day(0), "今天早些时候的贴士");
        // A tip already saved for today is shown as stored, with no new pick.
        assertEquals("今天早些时候的贴士", tip(launch()));

        SharedConfig.getInstance(app).saveTipForToday(day(-1), "昨天的贴士");
        // A tip saved under yesterday is dropped: a new one is picked from the three and saved
        // under today.
        tip = tip(launch());
        assertTrue(tip, tips.contains(tip));
        assertEquals(day(0) + tip, savedTip());
    }

    @Test
    public void dayCountStoredStreakKeptOrResetAndFifthDayDialog() throws Exception {
        selfTest(1, 4, 5);
        MainActivity main = launch();
        MyTrouble trouble = trouble();
        // After the first start both counters stand at 1 and the dialog stays hidden.
        assertEquals(1, trouble.days);
        assertEquals(1, trouble.continueDays);
        assertFalse(main.congratsDialog.dialog.isShowing());

        // Last active yesterday keeps the streak: days go from 4 to 5, continueDays from 3 to 4,
        // lastActiveDate becomes today, and the dialog shows once days reach 5.
        trouble.lastActiveDate = day(-1);
        trouble.days = 4;
        trouble.continueDays = 3;
        app.database.myTroubleDao.update(trouble);
        main = launch();
        trouble = trouble();
        assertEquals(5, trouble.days);
        assertEquals(4, trouble.continueDays);
        assertEquals(day(0), trouble.lastActiveDate);
        assertTrue(main.congratsDialog.dialog.isShowing());

        // A three-day gap still adds a day, giving 6, but resets continueDays to 0 and leaves the
        // dialog hidden.
        trouble.lastActiveDate = day(-3);
        app.database.myTroubleDao.update(trouble);
        main = launch();
        trouble = trouble();
        assertEquals(6, trouble.days);
        assertEquals(0, trouble.continueDays);
        assertFalse(main.congratsDialog.dialog.isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = selfTest(1, 4, 5);
        // The first back press only shows the back_exit toast; the second, sent at once, finishes
        // the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void optionsOpenPagesAccountAndIntroduction() {
        selfTest(1, 4, 5);
        MainActivity main = launch();
        OptionActivity options = openOptions(main);
        assertTrue(texts(options).containsAll(Arrays.asList("按时提醒", "关于", "应用推荐", "我的账号")));
        // With a network, the about and refer pages are web addresses carrying a channel query;
        // the introduction page opens from the main screen's info image.
        assertEquals("http://hi.example/pages/about.html?channel=Telvenor", page(options, R.id.text_about));
        assertEquals("http://hi.example/pages/refer.html?channel=Telvenor", page(options, R.id.text_refer));
        assertEquals("http://hi.example/pages/introduction.html", page(main, R.id.img_info));
        // Cleared so the next check sees only the call the account button makes.
        UMSocialService.lastCall = null;
        options.findViewById(R.id.btn_account).performClick();
        assertEquals("openUserCenter", UMSocialService.lastCall);

        // With no active network, the same clicks open the packaged asset pages instead.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/disconnect.html", page(options, R.id.text_about));
        assertEquals("file:///android_asset/disconnect.html", page(options, R.id.text_refer));
        assertEquals("file:///android_asset/introduction.html", page(main, R.id.img_info));
    }

    @Test
    public void reminderSwitchTurnsEveryReminderOffAndOn() throws Exception {
        selfTest(1, 4, 5);
        MainActivity main = launch();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);

        OptionActivity options = openOptions(main);
        CheckBox check = (CheckBox) options.findViewById(R.id.check_alert);
        assertTrue(check.isChecked());
        check.performClick();
        // Turning reminders off and leaving by the back button returns RESULT_OK; the main screen
        // then sets stopNotification to 1 on all three tasks.
        leave(main, options, false);
        assertFalse(SharedConfig.getInstance(app).isCheckAlert());
        assertEquals(Arrays.asList(1, 1, 1), stops());

        options = openOptions(main);
        check = (CheckBox) options.findViewById(R.id.check_alert);
        assertFalse(check.isChecked());
        check.performClick();
        // Turning reminders on again by the back key clears every stop and schedules one daily
        // alarm per task at that task's time.
        leave(main, options, true);
        assertTrue(SharedConfig.getInstance(app).isCheckAlert());
        assertEquals(Arrays.asList(0, 0, 0), stops());
        // Sorted as strings, so the 101 entry at 12:00 comes first.
        assertEquals(Arrays.asList("treatment:101 12:00", "treatment:102 7:30", "treatment:104 21:30"),
                reminders(alarms));

        // leaving unchanged reports nothing
        options = openOptions(main);
        options.findViewById(R.id.btn_back).performClick();
        // Without a change the options screen returns RESULT_CANCELED, so nothing is handed to the
        // main screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());

        options = openOptions(main);
        options.findViewById(R.id.check_alert).performClick();
        leave(main, options, true);
        assertEquals(Arrays.asList(1, 1, 1), stops());
        assertEquals(new ArrayList<String>(), reminders(alarms));
    }

    /**
     * Opens the options from the main screen's option_about view, checks request code 1004 and
     * keeps the intent for leave.
     */
    private OptionActivity openOptions(MainActivity main) {
        main.findViewById(R.id.option_about).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class, started.intent).setup().get();
        lastOptions = started.intent;
        return options;
    }

    /**
     * Intent of the last openOptions call; leave hands the result back against it, so each leave
     * must follow an openOptions.
     */
    private Intent lastOptions;

    /** Leaves the options by the back button or the back key; the main screen gets the result. */
    private void leave(MainActivity main, OptionActivity options, boolean byKey) {
        if (byKey) {
            options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            options.findViewById(R.id.btn_back).performClick();
        }
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // The main screen acts on the options result only once it is received here; idle lets the
        // work that follows finish.
        shadowOf(main).receiveResult(lastOptions, Activity.RESULT_OK, null);
        idle();
    }

    /** Clicks the view and returns the url of the WebViewActivity it opened. */
    private static String page(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Also asserts that the page opens in WebViewActivity with the fixed title extra.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("调理助手", intent.getStringExtra("title"));
        return intent.getStringExtra("url");
    }

    /**
     * Recomputes the header the main screen should show. Hours 6 to 10 are morning, 11 to 18 day,
     * 19 to 23 evening, and 0 to 5 none of these. At 14 with nothing done and 2 overdue, the day
     * branch gives msg1_2 filled with 2 and the normal mood; at 8 with nothing done it gives
     * msg1_1 and no mood image.
     */
    private void assertHeader(MainActivity main, int finished, int total, int overdue) {
        int hour = hour();
        boolean morning = hour > 5 && hour <= 10, day = hour > 10 && hour <= 18, evening = hour > 18;
        int message;
        int mood = R.drawable.mood_happy;
        String detail = null;
        if (finished == 0) {
            message = morning ? R.string.HomeViewController_msg1_1 : evening ? R.string.HomeViewController_msg1_3
                    : day && overdue > 0 ? R.string.HomeViewController_msg1_2 : R.string.HomeViewController_msg1_4;
            // Mood 0 stands for no drawable, which is expected only in the morning with nothing
            // done.
            mood = morning ? 0 : day ? (overdue > 0 ? R.drawable.mood_normal : R.drawable.mood_happy) : R.drawable.mood_sad;
            if (day && overdue > 0) {
                detail = main.getString(message, overdue);
            }
        } else if (finished == total) {
            // All done: day gives msg2_2, evening msg2_3, and morning or the small hours msg2_1;
            // the mood stays happy.
            message = day ? R.string.HomeViewController_msg2_2 : evening ? R.string.HomeViewController_msg2_3
                    : R.string.HomeViewController_msg2_1;
        } else {
            // Partly done: msg3_1 in the morning, msg3_2 at any other hour.
            message = morning ? R.string.HomeViewController_msg3_1 : R.string.HomeViewController_msg3_2;
        }
        // Only the day-with-overdue case shows a formatted detail; every other case shows the
        // plain message.
        assertEquals(detail != null ? detail : main.getString(message), text(main.headerView, R.id.text_detail));
        Drawable drawable = ((ImageView) main.headerView.findViewById(R.id.img_mood)).getDrawable();
        if (mood == 0) {
            assertNull(drawable);
        } else {
            assertEquals(mood, resId(drawable));
        }
    }

    /** How many of the times are before now, as the header counts overdue tasks. */
    private static int overdue(String... times) {
        String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        int count = 0;
        for (String time : times) {
            // Spaces become zeros, so " 7:30" reads as "07:30" and compares as text against HH:mm;
            // only times strictly before now count. At 13:05, 07:30 and 12:00 count and 21:30 does
            // not, giving 2.
            count += time.replace(" ", "0").compareTo(now) < 0 ? 1 : 0;
        }
        return count;
    }

    private void setDoTimes(String time) throws Exception {
        for (MyTreatment treatment : app.database.myTreatmentDao.queryForAll()) {
            setDoTime(treatment, time);
        }
    }

    private void setDoTime(MyTreatment treatment, String time) throws Exception {
        treatment.doTime = time;
        app.database.myTreatmentDao.update(treatment);
    }

    /** A record of the task done today, as TreatmentActivity stores it. */
    private void record(MyTreatment treatment) throws Exception {
        MyRecord record = new MyRecord();
        record.doTime = new Date();
        // Setting dotimeStr to today's yyyyMMdd is what makes the task count as done today.
        record.dotimeStr = day(0);
        record.myTreatment = treatment;
        app.database.myRecordDao.create(record);
    }

    private MyTrouble trouble() throws Exception {
        return app.database.myTroubleDao.queryBuilder().queryForFirst();
    }

    private List<Integer> stops() throws Exception {
        // One stopNotification value per task, in query order.
        List<Integer> stops = new ArrayList<Integer>();
        for (MyTreatment treatment : app.database.myTreatmentDao.queryForAll()) {
            stops.add(treatment.stopNotification);
        }
        return stops;
    }

    /** The treatment reminders the alarm manager holds, as "data H:mm". */
    private static List<String> reminders(AlarmManager alarms) {
        List<String> reminders = new ArrayList<String>();
        // Only alarms whose saved intent has the action IC_TREATMENT count. Each must repeat daily
        // and is listed as its data string, such as treatment:101, followed by its trigger time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("IC_TREATMENT".equals(intent.getAction())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                reminders.add(intent.getDataString() + " "
                        + new SimpleDateFormat("H:mm", Locale.ENGLISH).format(new Date(alarm.getTriggerAtMs())));
            }
        }
        Collections.sort(reminders);
        return reminders;
    }

    private String savedTip() {
        return SharedConfig.getInstance(app).prefs.getString("tipfortoday", "");
    }

    private static String tip(MainActivity main) {
        // The list must have two groups, the tasks and then the tip; the tip is the first child of
        // the second group.
        assertEquals(2, main.adapter.getGroupCount());
        return text(main.adapter.getChildView(1, 0, true, null, main.mainListView), R.id.text_content);
    }

    private static View rowView(MainActivity main, int position) {
        // A null convertView builds a new row on each call, so the row shows the adapter's current
        // data.
        return main.adapter.getChildView(0, position, false, null, main.mainListView);
    }

    private static String row(MainActivity main, int position) {
        View row = rowView(main, position);
        return text(row, R.id.text_period) + " " + text(row, R.id.text_task_time) + " " + text(row, R.id.text_method);
    }

    private static int methodColor(MainActivity main, int position) {
        return ((TextView) rowView(main, position).findViewById(R.id.text_method)).getCurrentTextColor();
    }

    private int color(int colorRes) {
        return app.getResources().getColor(colorRes);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int hour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** yyyyMMdd of today plus the given days. */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        // Calendar.add rolls over months and years, so an offset of -1 on the first of a month
        // gives the previous month's last day.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime());
    }
}
