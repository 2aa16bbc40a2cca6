/*
 * Robolectric tests that start from a self-tested main screen and follow its two treatments
 * through several screens: the detail screen, the timed step-by-step play screen and the finish
 * screen. They also check the records and uploads a finish causes, and the daily reminder alarms
 * and their notifications. Results that one screen hands to another are delivered by hand with
 * receiveResult, so each test passes a child's result code and intent to its parent in the order
 * the app would. Alarm checks read the shadow AlarmManager: alarms selects daily alarms by data
 * Uri and action, alarmTimes turns them into H:mm strings, and fire triggers the first match after
 * clearing notifications. Because fire clears them first, notification sees only what that one
 * alarm posted. Where the stub server runs, its received and accepted logs show what was fetched
 * and uploaded.
 */
package com.telvenor.ic.base.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvenor.ic.base.AppHost;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.IntPair;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.receiver.AlarmReceiver;
import com.telvenor.ic.base.service.RestartAlarmService;
import com.telvenor.ic.base.util.AlarmScheduler;
import com.telvenor.ic.base.util.DateUtils;
import com.telvenor.ic.base.util.ImageCache;
import com.telvenor.ic.base.view.GifView;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** A treatment's detail, finishing and playing it, and its reminders. */
public class TreatmentTest extends AppHost {

    /**
     * Treatment names as the main list shows them; row matches them against each row's
     * text_method.
     */
    private static final String FOOT = "温水泡脚引火下行"; // 102: steps meridian, img, xuewei
    private static final String SHENMEN = "按揉神门穴安神助眠"; // 101
    /**
     * Prefix of every step-image URL; the stub server answers these requests from its data
     * directory.
     */
    private static final String IMG = "http://img.healthtips.example/data/";

    @Test
    public void detailShowsTheTreatmentAndItsStepImages() throws Exception {
        startServer();
        MainActivity main = selfTest(1, 5, 8, 10);
        TreatmentActivity detail = openRow(main, FOOT);
        // texts lists every text on the screen, in order. The step count of 3 matches the three
        // pager pages, and 7:30 is the reminder time before any change.
        assertEquals(Arrays.asList("返回", FOOT, "查看详细步骤（共3步）", "跟着做", "要点：\n1. 涌泉穴",
                "针对症状", "惊醒", "所需工具", "泡脚盆、40度左右温水", "注意事项", "水温不宜过高，糖尿病人注意试温。",
                "原理知识", "温水泡脚可以温通经络，引火下行，帮助入睡。", "检查要点", "手脚是否变暖是否更容易入睡",
                "参考资料", "http://hi.example/pages/refer.html", "提醒时间 ", "7:30", "设置", "分享", "完成"),
                texts(detail));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        // Only pages 0 and 1 exist at first, because a ViewPager builds just the current page and
        // its neighbours.
        assertEquals(Arrays.asList(IMG + "xuewei/meridian1.gif", IMG + "jiankangrenwu/img1.png"), pages(pager));
        // Jumping to page 2 without smooth scrolling makes the pager build the third page, which
        // then comes last among its children.
        pager.setCurrentItem(2, false);
        List<String> pages = pages(pager);
        assertEquals(IMG + "xuewei/xuewei1_4.gif", pages.get(pages.size() - 1));
        View indicator = detail.findViewById(R.id.pageIndicator);
        // A Canvas subclass records the left edge of the rect the indicator draws. With 3 pages
        // and page 2 current, the bar starts at 2/3 of the width: for a 300 px indicator that is
        // 200, checked within 1 px.
        final float[] left = {-1};
        indicator.draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                left[0] = l;
            }
        });
        assertTrue(indicator.getWidth() > 0);
        assertEquals(indicator.getWidth() * 2 / 3f, left[0], 1);
        final String served = "GET img.healthtips.example/data/xuewei/xuewei1_4.gif -> 200";
        // The image is fetched in the background, so await polls until the server has logged the
        // 200 for it and ImageCache holds it. The offline check below depends on that cache entry.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received.contains(served) && ImageCache.isCached(IMG + "xuewei/xuewei1_4.gif");
            }
        }, 0);

        // A long name takes the long title; offline, a cached image still shows, another one not.
        app.database.treatmentDao.updateRaw("UPDATE ZTREATMENT SET ZTREATMENTNAME = ? WHERE ZTREATMENTID = ?",
                "按揉神门穴安神助眠每晚坚持", "101");
        // With a null active network the app sees no connection, so the next detail screen can
        // only show images it has cached.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.findViewById(R.id.btn_left).performClick();
        TreatmentActivity other = openRow(main, SHENMEN);
        assertEquals(View.GONE, other.findViewById(R.id.text_title).getVisibility());
        assertEquals("按揉神门穴安神助眠每晚坚持", text(other, R.id.text_title_long));
        assertEquals("查看详细步骤（共2步）", text(other, R.id.text_viewdetail));
        assertTrue(texts(other).contains("长期失眠"));
        assertEquals(Arrays.asList("file://" + ImageCache.getCachePath(IMG + "xuewei/xuewei1_4.gif"), "网络不可用，图片无法加载"),
                pages((ViewPager) other.findViewById(R.id.viewPager)));
    }

    @Test
    public void finishStoresOneRecordADayUploadsItAndShares() throws Exception {
        // A fixed ANDROID_ID is set before the app reads it, so the device id stays the same in
        // every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device6");
        startServer();
        MainActivity main = selfTest(1, 2, 5);
        TreatmentActivity detail = openRow(main, FOOT);
        detail.findViewById(R.id.btn_finish).performClick();
        FinishMethodActivity done = next(detail);
        assertEquals("1", text(done, R.id.number));
        assertEquals("我完成了今天的调理：\n手脚是否变暖\n是否更容易入睡", text(done, R.id.text_content));
        List<MyRecord> records = app.database.myRecordDao.queryForAll();
        assertEquals(1, records.size());
        // One record, dated today with status 1. The upload for treatment 102 was accepted, the
        // count rose to 1 and the begin date moved to tomorrow.
        assertEquals(app.todayDate, records.get(0).dotimeStr);
        assertEquals(1, records.get(0).status);
        assertTrue(server.accepted.toString().contains("treatmentID=102"));
        assertEquals(1, myTreatment("102").doCount);
        assertEquals(DateUtils.getTomorrowDateString(), myTreatment("102").beginDate);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_finish).getVisibility());

        // Cleared so the assertion below can only see content from this share.
        UMSocialService.lastShareContent = null;
        done.findViewById(R.id.btn_share).performClick();
        assertEquals(RESULT_OK, shadowOf(done).getResultCode());
        // Sharing happens only once the finish screen's OK result has been delivered to the detail
        // screen by hand.
        shadowOf(detail).receiveResult(done.getIntent(), RESULT_OK, shadowOf(done).getResultIntent());
        assertEquals("我正在用“" + FOOT + "”调理身体，简单有效，推荐给你！", UMSocialService.lastShareContent);

        // A second finish the same day (a finished play) adds no record and no count.
        detail.findViewById(R.id.btn_play).performClick();
        // The play's own intent, taken from the next started activity, is answered with RESULT_OK,
        // as if the play had run to its end.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), RESULT_OK, null);
        assertEquals(1, app.database.myRecordDao.countOf());
        assertEquals(1, myTreatment("102").doCount);

        detail.findViewById(R.id.btn_left).performClick();
        // Main gets the detail's result code, and idle lets the refresh that follows run before
        // the rows are read.
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        idle();
        assertEquals(View.VISIBLE, row(main, FOOT).findViewById(R.id.text_done).getVisibility());
        assertEquals(View.GONE, row(main, SHENMEN).findViewById(R.id.text_done).getVisibility());
    }

    @Test
    public void playShowsEachStepWithItsCountdownAndCountsAsFinished() throws Exception {
        MainActivity main = selfTest(1, 2, 5);
        TreatmentActivity detail = openRow(main, FOOT);
        detail.findViewById(R.id.btn_play).performClick();
        TreatmentPlayActivity play = next(detail);
        String step1 = "水没过脚踝，水温以微烫不灼为宜。";
        // Step 1 lasts 60 s: after 30 s, 30 s remain.
        assertEquals(Arrays.asList("返回", "第1步 / 共3步", "剩余60秒", step1), texts(play));
        assertEquals(Arrays.asList("返回", "第1步 / 共3步", "剩余30秒", step1), after(play, 30));
        // 61 s in all, which is past step 1's 60 s, so step 2 shows with its full 10 minutes; one
        // more second leaves 9:59.
        assertEquals(Arrays.asList("返回", "第2步 / 共3步", "剩余10分钟", "双脚浸入温水，微微出汗即可。"), after(play, 31));
        assertEquals("剩余9分59秒", after(play, 1).get(2));
        // 600 s later step 3 has begun, and it repeats in rounds of 2 s.
        assertEquals(Arrays.asList("返回", "第3步 / 共3步", "还需重复49次，本次剩余2秒", "擦干后用手掌搓热脚心涌泉穴。"),
                after(play, 600));
        assertEquals("还需重复48次，本次剩余2秒", after(play, 2).get(2));
        // 2 s after the first round 48 repeats remain, and 96 s (48 × 2) later only the last round
        // is left.
        assertEquals("最后一次，剩余2秒", after(play, 96).get(2));
        assertFalse(play.isFinishing());
        // The last round ends within these 30 s, and the play then finishes itself with RESULT_OK.
        after(play, 30);
        assertTrue(play.isFinishing());
        assertEquals(RESULT_OK, shadowOf(play).getResultCode());

        // Delivering the play's OK stores the record, opens the finish screen and hides the finish
        // button.
        shadowOf(detail).receiveResult(play.getIntent(), RESULT_OK, null);
        assertEquals(1, app.database.myRecordDao.countOf());
        assertEquals(FinishMethodActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_finish).getVisibility());
    }

    @Test
    public void reminderSettingsChangeTheTimeAndSwitchTheAlarm() throws Exception {
        MainActivity main = selfTest(1, 2, 5);
        // Runs the service the app asked to start, which registers the treatment alarms the
        // settings changes are checked against.
        startAlarmService();
        TreatmentActivity detail = openRow(main, FOOT);
        AlertSettingActivity settings = openSettings(detail);
        assertEquals("7:30", text(settings, R.id.text_time_alert));
        assertTrue(((CheckBox) settings.findViewById(R.id.check_alert)).isChecked());
        settings.findViewById(R.id.btn_changetime).performClick();
        // The time picker is the latest dialog. Confirming 8:05 updates the settings text at once;
        // the hour keeps no leading zero, the minutes do.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("8:05", text(settings, R.id.text_time_alert));
        // Nothing is stored until btn_right is pressed and its result reaches the detail screen.
        confirm(detail, settings);
        // The stored doTime carries a leading space, while both screens show it without one.
        assertEquals(" 8:05", myTreatment("102").doTime);
        assertEquals("8:05", text(detail, R.id.text_time));
        // The daily alarm moved to the new time, and only one alarm remains for treatment 102.
        assertEquals(Arrays.asList("8:05"), alarmTimes("treatment:102"));

        settings = openSettings(detail);
        settings.findViewById(R.id.check_alert).performClick();
        confirm(detail, settings);
        // Unticking the box stores stopNotification = 1 and cancels the alarm.
        assertEquals(1, myTreatment("102").stopNotification);
        assertEquals(0, alarmTimes("treatment:102").size());

        settings = openSettings(detail);
        assertEquals("8:05", text(settings, R.id.text_time_alert));
        assertFalse(((CheckBox) settings.findViewById(R.id.check_alert)).isChecked());
        settings.findViewById(R.id.check_alert).performClick();
        confirm(detail, settings);
        // Ticking it again keeps the stored time and registers the 8:05 alarm again.
        assertEquals(0, myTreatment("102").stopNotification);
        assertEquals(" 8:05", myTreatment("102").doTime);
        assertEquals(Arrays.asList("8:05"), alarmTimes("treatment:102"));

        IntPair time = AlarmScheduler.parseTime("07:30");
        assertEquals("7:30", AlarmScheduler.formatTime(time));
        // parseTime reads "07:30" and " 7:30" alike, and formatTime drops the hour's leading zero.
        assertEquals(AlarmScheduler.formatTime(time), AlarmScheduler.formatTime(AlarmScheduler.parseTime(" 7:30")));
    }

    @Test
    public void remindersAreRegisteredAndPostNotifications() throws Exception {
        MainActivity main = selfTest(1, 2, 5);
        // Warning alarms exist right after the self-test; treatment alarms appear only once the
        // service has run.
        assertEquals(Arrays.asList("9:00"), alarmTimes("warning:3"));
        assertEquals(Arrays.asList("18:00"), alarmTimes("warning:6"));
        assertEquals(Arrays.asList("21:00"), alarmTimes("warning:7"));
        assertEquals(0, alarmTimes("treatment:102").size());
        startAlarmService();
        assertEquals(Arrays.asList("7:30"), alarmTimes("treatment:102"));
        assertEquals(Arrays.asList("12:00"), alarmTimes("treatment:101"));

        fire("treatment:102");
        Notification notification = notification();
        assertEquals("调理助手", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("该做“" + FOOT + "”了，只需13分钟。", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens the play screen for 102, with the notification flag set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TreatmentPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra("treatmentID"));
        assertTrue(open.getBooleanExtra("notification", false));

        int[] warnings = {R.string.warning3, R.string.warning6, R.string.warning7};
        for (int i = 0; i < 3; i++) {
            // "367".charAt(i) gives the Uris warning:3, warning:6 and warning:7, in the same order
            // as the string resources.
            fire("warning:" + "367".charAt(i));
            assertEquals(app.getString(warnings[i]), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        }
        notificationManager().cancelAll();
        // warning:5 has no scheduled alarm, so it is broadcast straight to the receiver; it posts
        // nothing.
        app.sendBroadcast(new Intent("IC_WARNING", Uri.parse("warning:5"), app, AlarmReceiver.class));
        idle();
        assertNull(notification());

        // switched off: no notification; the next start re-registers the others and the warnings
        MyTreatment shenmen = myTreatment("101");
        shenmen.stopNotification = 1;
        app.database.myTreatmentDao.update(shenmen);
        // The alarm still fires while the reminder is switched off, but it posts no notification.
        fire("treatment:101");
        assertNull(notification());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With every alarm cancelled, launch and the service show what a fresh start registers:
        // 102 and the warnings, but not 101, which is switched off.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        launch();
        startAlarmService();
        assertEquals(Arrays.asList("7:30"), alarmTimes("treatment:102"));
        assertEquals(0, alarmTimes("treatment:101").size());
        assertEquals(Arrays.asList("18:00"), alarmTimes("warning:6"));

        // a task whose treatment is no longer listed: no reminder, and the main screen still shows
        app.database.treatmentDao.delete(app.database.treatmentDao.queryForEq("ZTREATMENTID", "102"));
        fire("treatment:102");
        assertNull(notification());
        assertFalse(texts(launch()).contains(FOOT));
    }

    @Test
    public void playFromTheReminderStoresTheRecordItselfAndReturnsToMain() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device6");
        startServer();
        selfTest(1, 2, 5);
        startAlarmService();
        fire("treatment:101");
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // Builds the play screen straight from the notification's intent, as a tap on it would.
        TreatmentPlayActivity play = Robolectric.buildActivity(TreatmentPlayActivity.class, open).setup().get();
        idle();
        assertEquals("第1步 / 共2步", texts(play).get(1));
        // 182 s runs both of treatment 101's steps to their end.
        after(play, 61 + 121);
        assertTrue(play.isFinishing());
        // Opened from a reminder, the play starts main itself and stores the record without any
        // receiveResult.
        assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        List<MyRecord> records = app.database.myRecordDao.queryForAll();
        assertEquals(1, records.size());
        assertEquals("101", records.get(0).myTreatment.treatmentID);
        assertEquals(app.todayDate, records.get(0).dotimeStr);
        assertTrue(server.accepted.toString().contains("treatmentID=101"));
        assertEquals(1, myTreatment("101").doCount);

        // done today: the reminder posts nothing, also in a process the alarm starts, before any screen
        fire("treatment:101");
        assertNull(notification());
        // With todayDate null, firing again still finds today's record and posts nothing.
        app.todayDate = null;
        fire("treatment:101");
        assertNull(notification());
    }

    // --- helpers ---

    private View row(MainActivity main, String name) {
        // Scans only the rows the list has built as children; a row that is not built is not found
        // and the test fails with "no row".
        ViewGroup list = (ViewGroup) main.findViewById(R.id.mainlistview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView method = (TextView) list.getChildAt(i).findViewById(R.id.text_method);
            if (method != null && name.contentEquals(method.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private TreatmentActivity openRow(MainActivity main, String name) {
        // Clearing started activities first means next returns the detail opened by this click,
        // not one from earlier.
        shadowOf(main).clearNextStartedActivities();
        row(main, name).performClick();
        return next(main);
    }

    private AlertSettingActivity openSettings(TreatmentActivity detail) {
        detail.findViewById(R.id.btn_option).performClick();
        return next(detail);
    }

    private static void confirm(TreatmentActivity detail, AlertSettingActivity settings) {
        settings.findViewById(R.id.btn_right).performClick();
        // The settings screen's result code and intent are passed to the detail by hand.
        shadowOf(detail).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> after(TreatmentPlayActivity play, int seconds) {
        // idleFor advances the main looper's clock and runs every delayed countdown tick due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return texts(play);
    }

    /** Each page of the pager: the image its GifView loads, or the text of the page shown instead. */
    private static List<String> pages(ViewPager pager) {
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof GifView) {
                String data = shadowOf((WebView) page.findViewById(R.id.webview_content))
                        .getLastLoadDataWithBaseURL().data;
                // The GifView loads HTML with an img tag; the regex keeps the text after " src="
                // up to the next ">".
                pages.add(data.replaceAll(".* src=([^>]+)>.*", "$1"));
            } else {
                // Other pages are a container whose first child is the message text.
                pages.add(((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString());
            }
        }
        return pages;
    }

    private MyTreatment myTreatment(String id) throws Exception {
        // Takes the first match; an id with no row throws IndexOutOfBoundsException.
        return app.database.myTreatmentDao.queryForEq("ZTREATMENTID", id).get(0);
    }

    private void startAlarmService() {
        // The app's pending request to start the service is replayed with create, then
        // startCommand with flags 0 and startId 1. It must be the next started service, so this
        // runs right after the step that asked for it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RestartAlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RestartAlarmService.class, started).create().startCommand(0, 1);
    }

    private List<ScheduledAlarm> alarms(String data) {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Counts only daily repeating alarms whose action fits the prefix: IC_WARNING for
            // "warning", IC_TREATMENT for anything else.
            if (data.equals(intent.getDataString()) && alarm.interval == AlarmManager.INTERVAL_DAY
                    && intent.getAction().equals(data.startsWith("warning") ? "IC_WARNING" : "IC_TREATMENT")) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The times of day ("H:mm") of the daily alarms with that data Uri. */
    private List<String> alarmTimes(String data) {
        List<String> times = new ArrayList<String>();
        for (ScheduledAlarm alarm : alarms(data)) {
            // Each trigger time is read in the default time zone and formatted the way the app
            // formats reminder times.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarm.triggerAtTime);
            IntPair time = new IntPair();
            time.first = calendar.get(Calendar.HOUR_OF_DAY);
            time.second = calendar.get(Calendar.MINUTE);
            times.add(AlarmScheduler.formatTime(time));
        }
        return times;
    }

    /** Fires the alarm as the system does, with the notifications cleared first. */
    private void fire(String data) {
        notificationManager().cancelAll();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the first matching alarm; with no match, get(0) throws IndexOutOfBoundsException.
        shadowOf(alarmManager).fireAlarm(alarms(data).get(0));
        idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        // The most recently posted notification, or null when none is posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
