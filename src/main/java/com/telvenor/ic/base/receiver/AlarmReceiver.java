/*
 * Turns two kinds of alarm broadcasts into status-bar notifications. For IC_TREATMENT, the data
 * URI carries a treatment ID; the receiver loads the matching MyTreatment and Treatment rows
 * through the application's DAOs and posts a reminder that opens TreatmentPlayActivity, but only
 * if notifications are on for that treatment and it has no record for today. For IC_WARNING, a
 * block code picks one of three warning texts, and the notification opens MainActivity. Both paths
 * post under the same notification id.
 */
package com.telvenor.ic.base.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TreatmentPlayActivity;
import com.telvenor.ic.base.manager.TreatmentRecords;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyTreatment;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = TagUtils.buildTag(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        TelvenorApplication app = TelvenorApplication.getInstance();
        if (intent.getAction().equals("IC_TREATMENT")) {

            Uri uri = intent.getData();
            // The ID is the text after the scheme's colon in the data URI; an empty ID ends
            // handling with no notification.
            String treatmentID = uri.getSchemeSpecificPart();
            if (!TextUtils.isEmpty(treatmentID)) {
                QueryBuilder<MyTreatment, Integer> myTreatmentQueryBuilder = app.database.myTreatmentDao.queryBuilder();
                QueryBuilder<Treatment, Integer> treatmentQueryBuilder = app.database.treatmentDao.queryBuilder();
                try {
                    // Both lookups match the ZTREATMENTID column; queryForFirst returns null when
                    // no row matches, and the check below covers that case.
                    myTreatmentQueryBuilder.where().eq("ZTREATMENTID", treatmentID);
                    MyTreatment myTreatment = myTreatmentQueryBuilder.queryForFirst();
                    treatmentQueryBuilder.where().in("ZTREATMENTID", treatmentID);
                    Treatment treatment = treatmentQueryBuilder.queryForFirst();
                    // Skips the reminder if either row is missing, if notifications are turned off
                    // for this treatment, or if a record already exists for today, given as an
                    // eight-digit yyyyMMdd string with English digits.
                    if (myTreatment != null && treatment != null && myTreatment.stopNotification == 0
                            && !TreatmentRecords.hasRecordOn(myTreatment,
                                    new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()))) {

                        // 通知栏图标
                        int icon = R.drawable.ic_launcher;
                        CharSequence txt = context.getResources().getText(R.string.app_name);

                        NotificationManager mNotificationManager;

                        Notification notification = new Notification(icon, txt, 0);
                        // 在状态栏显示文字
                        CharSequence contentTitle = context.getResources().getText(R.string.app_name);
                        int time = 0;
                        // Durations are summed then shown in minutes, so 150 seconds shows as 2.
                        for (Step step : treatment.steps) {
                            time += step.duration;
                        }
                        // The format string takes the minute count first and the method name
                        // second.
                        CharSequence contentText = String.format(context.getString(R.string.notificaition),
                                time / 60, treatment.methodName);

                        // The sound is the bundled dingding raw resource, addressed by package
                        // name and resource id.
                        Uri soundUri = Uri.parse("android.resource://com.telvenor.ic/"
                                + R.raw.dingding);
                        notification.sound = soundUri;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;

                        // 点击事件。
                        Intent notificationIntent = new Intent(context, TreatmentPlayActivity.class);
                        notificationIntent.putExtra("treatmentID", treatmentID);
                        // 判断是来自消息
                        notificationIntent.putExtra("notification", true);
                        // NEW_TASK is needed to start an activity from a receiver context;
                        // CLEAR_TOP drops any activities above an existing instance instead of
                        // stacking another.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // With FLAG_UPDATE_CURRENT, a matching pending intent keeps its identity
                        // but takes the new extras, so a tap opens the treatment from the latest
                        // alarm.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // 用mNotificationManager的notify方法通知用户生成标题栏消息通知
                        mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                        // Using app_name's id as the notification id means a later notify from
                        // either branch replaces this one rather than adding another.
                        mNotificationManager.notify(R.string.app_name, notification);

                    }
                } catch (SQLException e) {
                }
            }

        } else if (intent.getAction().equals("IC_WARNING")) {
            // The block code is the scheme-specific part of the data URI, compared as a string.
            String block = intent.getData().getSchemeSpecificPart();
            String message = "";
            // Only codes 3, 6 and 7 choose a message; these checks exclude one another, and any
            // other code leaves the message empty, so nothing is posted.
            if (block.equals("3")) {
                message = context.getString(R.string.warning3);
            }
            if (block.equals("6")) {
                message = context.getString(R.string.warning6);
            }
            if (block.equals("7")) {
                message = context.getString(R.string.warning7);
            }

            if (!TextUtils.isEmpty(message)) {
                // 通知栏图标
                int icon = R.drawable.ic_launcher;
                CharSequence txt = context.getResources().getText(R.string.app_name);

                NotificationManager mNotificationManager;

                Notification notification = new Notification(icon, txt, 0);
                // 在状态栏显示文字
                CharSequence contentTitle = context.getResources().getText(R.string.app_name);

                CharSequence contentText = message;

                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/"
                        + R.raw.dingding);
                notification.sound = soundUri;
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                // 点击事件。
                Intent notificationIntent = new Intent(context, MainActivity.class);

                // No extras are added, so MainActivity opens as a plain launch.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // 用mNotificationManager的notify方法通知用户生成标题栏消息通知
                mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                // Uses the same notification id as the treatment reminder, so a warning replaces
                // any reminder still showing.
                mNotificationManager.notify(R.string.app_name, notification);

            }

        }
    }
}
