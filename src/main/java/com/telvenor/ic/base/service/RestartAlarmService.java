/*
 * Keeps alarms scheduled: every start command reschedules all alarms through AlarmScheduler, and
 * destruction posts a delayed task that starts the service again.
 */
package com.telvenor.ic.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telvenor.ic.base.util.AlarmScheduler;
import com.telvenor.ic.base.util.TagUtils;

public class RestartAlarmService extends Service {
    private static final String TAG = TagUtils.buildTag(RestartAlarmService.class);
    private Context context;
    private Handler handler = new Handler();
    @Override
    public void onCreate() {
        context = this;
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmScheduler.rescheduleAllAlarms(this);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            System.gc();
            Intent i = new Intent(context, RestartAlarmService.class);
            startService(i);
        }
    };

    @Override
    public void onDestroy() {
        // Four seconds later the runnable requests garbage collection and restarts this service,
        // which reruns onStartCommand and the rescheduling.
        handler.postDelayed(restartRunnable, 4000);
        super.onDestroy();
    }

}
