/*
 * Drives the home screen of a treatment-reminder app. On creation it builds a header with a
 * time-of-day background, the date and the weekday, then loads the user's scheduled treatments
 * from the local database in time order and shows them in a pinned-header expandable list through
 * the inner adapter. refreshList is the hub: with no treatments it launches the first test and
 * waits for its result; otherwise it fills the header summary, restores or fetches today's tip,
 * and starts background tasks for advice, the banner and alarm restart. Each background callback
 * fills a shared field (tipText, advice, bannerResult) in onBackground, and its onPostExecute then
 * updates views from that field. Child activities report back through request codes 1001 to 1004,
 * and the loading task updates a day counter that decides whether a congratulation dialog appears.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SharedConfig;
import com.telvenor.ic.base.dialog.BaseDialogFragment;
import com.telvenor.ic.base.dialog.ConfirmDialogFragment;
import com.telvenor.ic.base.image.DrawableLoader;
import com.telvenor.ic.base.http.HttpHelper;
import com.telvenor.ic.base.manager.SyncUploader;
import com.telvenor.ic.base.manager.TreatmentRecords;
import com.telvenor.ic.base.manager.WeekDays;
import com.telvenor.ic.base.util.AlarmScheduler;
import com.telvenor.ic.base.util.CallbackAsyncTask;
import com.telvenor.ic.base.util.CallbackAsyncTask.TaskCallback;
import com.telvenor.ic.base.util.DateUtils;
import com.telvenor.ic.base.util.DeviceUtils;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.util.NetworkUtils;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.Banner;
import com.telvenor.ic.base.model.BannerResult;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.service.RestartAlarmService;
import com.telvenor.ic.base.view.AdviceViewHolder;
import com.telvenor.ic.base.view.CongratsDialog;
import com.telvenor.ic.base.view.PinnedHeaderListView;
import com.telvenor.ic.base.view.TaskViewHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MainActivity extends BaseActivity implements
        OnClickListener, BaseDialogFragment.OnActionListener {
    private static final String TAG = TagUtils.buildTag(MainActivity.class);

    /**
     * Time in milliseconds of the last back press that showed the exit toast; onKeyDown compares
     * the current time against it with a 2000 ms window.
     */
    long lastBackPressedTime = 0;
    /**
     * Decides whether the list has a second group holding the tip; getGroupCount and
     * getChildrenCount read it, so it must be set before the adapter is notified.
     */
    boolean hasTip = false;
    /**
     * Set only when refreshList launches the first test because no treatments exist, and cleared
     * on the 1002 result, so the finish-tips screen opens once after that first test and not after
     * later retests.
     */
    boolean awaitingFirstTest = false;
    static boolean isRefreshing = false;
    static boolean isSyncing = false;

    /**
     * Today's tip text, either picked in the background by tipCallback or restored from
     * preferences, where it is stored after the eight-character date prefix.
     */
    String tipText;
    /**
     * finishedCount and overdueCount are reset and recounted on every updateHeader call and only
     * drive the header message and mood image.
     */
    int finishedCount;
    int overdueCount;

    PinnedHeaderListView mainListView;
    TaskAdapter adapter;
    View headerView;
    private FrameLayout bannerFrame;
    private ImageView bannerImage;
    private ImageView moodImage;
    private TextView detailText;
    private TextView lineText;
    ConfirmDialogFragment alertDialog;
    /**
     * Written on the worker side by bannerCallback and read later on the UI side in onPostExecute
     * and onAction; onAction dereferences its alert, which exists whenever the alert dialog was
     * shown.
     */
    BannerResult bannerResult;
    Banner banner;

    /**
     * Loaded by refreshList and the 1003 result; the adapter indexes the first group's rows
     * straight into this list, so it must not be null once an adapter is set.
     */
    List<MyTreatment> treatments;
    /**
     * Built once in onCreate with ascending order on ZDOTIME, then reused by every refresh so
     * treatments always arrive sorted by scheduled time.
     */
    QueryBuilder<MyTreatment, Integer> treatmentQueryBuilder;
    SharedConfig preferences;
    CongratsDialog congratsDialog;
    /**
     * The last entry of the most recent server advice list; when not null it adds one extra row
     * after the treatments in the first group.
     */
    AdviceInfo advice;

    /**
     * Picks a random tip whose tag matches one of the tags stored on the first treatment's
     * trouble, then publishes it as the second list group.
     */
    private TaskCallback tipCallback = new TaskCallback() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute() {
            // An empty or unset tip leaves hasTip false, so the tip group never appears and
            // nothing is saved.
            if (!TextUtils.isEmpty(tipText)) {
                hasTip = true;
                // Saved under today's date; refreshList later checks that the stored value starts
                // with app.todayDate before reusing it.
                preferences.saveTipForToday(app.todayDate, tipText);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Group 1 exists only now that hasTip is true and the adapter has been notified,
                // so the expand comes last.
                mainListView.expandGroup(1);
            }
        }

        @Override
        public void onBackground() {
            // Only the first treatment's trouble supplies the tags; with no treatments no query is
            // made and tipText stays as it was.
            if (treatments != null && treatments.size() != 0) {
                try {
                    QueryBuilder<Tip, Integer> tipQueryBuilder = app.database.tipDao.queryBuilder();
                    // lasttags holds a JSON integer array, so a value such as [3,7] becomes {3,7}
                    // and is used as the IN list on the ZTAGID column.
                    Integer[] tags = JsonHelper.getInstance().
                            fromJson(treatments.get(0).myTrouble.lasttags, new TypeReference<Integer[]>() {
                            });
                    tipQueryBuilder.where().in("ZTAGID", (Object[]) tags);
                    List<Tip> list = tipQueryBuilder.query();
                    if (list != null && list.size() > 0) {
                        // Uniform random choice among the matches: with four matching tips
                        // nextInt(4) returns an index from 0 to 3.
                        tipText = list.get(new Random().nextInt(list.size())).tip;

                    }
                } catch (SQLException e) {
                    // errors are ignored
                }
            }
        }
    };
    /**
     * Fetches the advice list from the server when online, stores entries not yet saved locally,
     * keeps the last entry for display, and builds the advice link parameter if none is stored
     * yet.
     */
    private TaskCallback adviceCallback = new TaskCallback() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute() {
            if (advice != null) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The advice row is the extra last child of the first group, so notifying the
                // adapter is what makes it appear.
                mainListView.expandGroup(1);
            }
        }

        @Override
        public void onBackground() {
            if (NetworkUtils.isNetworkAvailable(context)) {
                String result = HttpHelper.get(context, "http://hi.service.example/iC/AdviceInfos");
                if (!TextUtils.isEmpty(result)) {
                    List<AdviceInfo> adviceList = JsonHelper.getInstance().
                            fromJson(result, new TypeReference<List<AdviceInfo>>() {
                            });
                    if (adviceList != null && adviceList.size() > 0) {
                        try {
                            List<AdviceInfo> localList = app.database.adviceInfoDao.queryForAll();
                            // The counter marks the final element, so after the loop the field
                            // holds the last entry of the response; with three entries it is the
                            // third.
                            int i = 0;
                            for (AdviceInfo advice : adviceList) {
                                ++i;
                                if (i == adviceList.size()) {
                                    MainActivity.this.advice = advice;
                                }
                                // Duplicates are detected by title against rows read once before
                                // the loop, so a title already stored is skipped, while two equal
                                // titles in the same response would both be inserted.
                                boolean findAdvice = false;
                                for (AdviceInfo save : localList) {
                                    if (save.title.equals(advice.title)) {
                                        findAdvice = true;
                                        break;
                                    }
                                }
                                if (!findAdvice) {
                                    app.database.adviceInfoDao.create(advice);
                                }
                            }
                        } catch (SQLException e) {
                            // errors are ignored
                        }
                    }
                }
                // The parameter is built only while the stored value is empty; the 1001 result
                // clears it so a new test result rebuilds it.
                if (TextUtils.isEmpty(preferences.getAdviceParam())) {
                    updateAdviceParam();
                }
            }
        }
    };
    /**
     * Downloads the banner description for this app variant when online, then shows the banner
     * image and, when applicable, a one-time alert dialog.
     */
    private TaskCallback bannerCallback = new CallbackAsyncTask.TaskCallback() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute() {
            if (bannerResult != null) {
                banner = bannerResult.banner;
                DrawableLoader drawableLoader = new DrawableLoader(context);

                // Because && binds tighter than ||, this reads as: the banner type is "4" or "6";
                // any other type gets no image loaded.
                if ((banner != null) && (banner.type != null) && (banner.type.equals("4")) || (banner != null) && (banner.type != null) && (banner.type.equals("6"))) {
                    if (banner.img != null && !TextUtils.isEmpty(banner.img)) {
                        drawableLoader.loadDrawable(banner.img,
                                new DrawableLoader.ImageLoadCallback() {
                                    @Override
                                    public void onLoaded(Drawable drawable) {
                                        // The banner frame and its divider line are shown together
                                        // only after an image actually loads, and hidden together
                                        // on a null image or an error.
                                        if (drawable != null) {
                                            bannerFrame.setVisibility(View.VISIBLE);
                                            lineText.setVisibility(View.VISIBLE);
                                            bannerImage.setImageDrawable(drawable);
                                        } else {
                                            bannerFrame.setVisibility(View.GONE);
                                            lineText.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        bannerFrame.setVisibility(View.GONE);
                                        lineText.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
                // The alert is offered only when the package check reports false and the alert id
                // differs from the id saved under "down"; onAction saves that id, so each alert id
                // is offered once.
                if (!DeviceUtils.isPackageInstalled(context) && bannerResult != null && bannerResult.alert != null
                        && !TextUtils.equals(preferences.prefs.getString("down", ""), bannerResult.alert.id)) {
                    alertDialog = new ConfirmDialogFragment();
                    alertDialog.title = bannerResult.alert.title;
                    alertDialog.imageUrl = bannerResult.alert.icon;
                    alertDialog.content = bannerResult.alert.content;
                    Bundle bundle = new Bundle();
                    // The dialog receives an empty argument bundle; its content travels through
                    // the public fields set above.
                    alertDialog.setArguments(bundle);
                    alertDialog.show(getSupportFragmentManager(), ConfirmDialogFragment.tag);
                }
            }
        }

        @Override
        public void onBackground() {
            if (NetworkUtils.isNetworkAvailable(context)) {
                String appValue = "";
                // The app parameter is derived from the package name: the three known packages map
                // to 2, 3 and 4, and any other package sends an empty value.
                if (appPackage.equals("com.telvenor.ic")) {
                    appValue = "2";
                } else if (appPackage.equals("com.telvenor.ic.yan")) {
                    appValue = "3";
                } else if (appPackage.equals("com.telvenor.ic.wei")) {
                    appValue = "4";
                }
                String result = HttpHelper.get(context, "http://hi.service.example/iC/banner?app=" + appValue + "&device=2");
                if (!TextUtils.isEmpty(result)) {
                    bannerResult = JsonHelper.getInstance().fromJson(result, BannerResult.class);
                }
            }
        }
    };

    /**
     * Brings every treatment's stopNotification flag in line with the alert setting: when alerts
     * are on, flagged rows are reset to 0 and their repeating alarm is rescheduled from doTime;
     * when off, rows are set to 1 and their alarm is cancelled.
     */
    private TaskCallback treatmentUpdateCallback = new TaskCallback() {
        @Override
        public void onBackground() {
            boolean bSwitch = SharedConfig.getInstance(context).isCheckAlert();
            try {
                if (bSwitch) {
                    // Only rows whose flag differs are written, so running this twice does no
                    // extra work; an SQLException ends the loop and leaves the remaining rows
                    // unchanged.
                    for (MyTreatment treatment : treatments) {
                        if (treatment.stopNotification != 0) {
                            treatment.stopNotification = 0;
                            app.database.myTreatmentDao.update(treatment);
                            AlarmScheduler.scheduleRepeatingAlarm(context, AlarmScheduler.parseTime(treatment.doTime), treatment.treatmentID);
                        }

                    }
                } else {
                    for (MyTreatment treatment : treatments) {
                        if (treatment.stopNotification != 1) {
                            treatment.stopNotification = 1;
                            app.database.myTreatmentDao.update(treatment);
                            AlarmScheduler.cancelAlarm(context, treatment.treatmentID);
                        }
                    }
                }
            } catch (SQLException e) {
                // errors are ignored
            }
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute() {

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fn.guard.runtime.AppInitializer.init(this);
        fn.guard.runtime.Shield.check();
        MobclickAgent.onError(this);
        MobclickAgent.setDebugMode(false);
        UmengUpdateAgent.update(this);
        // Views are looked up only after setContentView; the header views below come from a
        // separately inflated layout.
        setContentView(R.layout.activity_main);
        ImageView imageView = (ImageView) findViewById(R.id.sos);
        imageView.setOnClickListener(this);
        congratsDialog = new CongratsDialog(context);
        preferences = SharedConfig.getInstance(this);
        mainListView = (PinnedHeaderListView) findViewById(R.id.mainlistview);
        // The header is inflated without a parent and attached to the list only later by
        // addHeaderView.
        headerView = getLayoutInflater().inflate(R.layout.header_main, null);

        ImageView backgroundView = (ImageView) headerView.findViewById(R.id.img_background);
        moodImage = (ImageView) headerView.findViewById(R.id.img_mood);
        detailText = (TextView) headerView.findViewById(R.id.text_detail);
        bannerImage = (ImageView) headerView.findViewById(R.id.banner);
        bannerFrame = (FrameLayout) headerView.findViewById(R.id.banner_frameLayout);
        lineText = (TextView) headerView.findViewById(R.id.text_line);
        // A type "4" banner opens its link in the in-app web view, falling back to a bundled error
        // page when the link is empty or a bundled disconnect page when offline; a type "6" banner
        // with a link is handed to any app that can view it.
        bannerImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((banner != null) && (banner.type != null) && (banner.type.equals("4"))) {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        if (banner.link != null && !TextUtils.isEmpty(banner.link)) {
                            intent.putExtra("url", banner.link);
                        } else {
                            intent.putExtra("url", "file:///android_asset/errorPage.html");
                        }
                    } else {
                        intent.putExtra("url", "file:///android_asset/disconnect.html");
                    }
                    startActivity(intent);
                } else if (banner != null && banner.type != null && banner.type.equals("6") && !TextUtils.isEmpty(banner.link)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(banner.link);

                    intent.setData(content_url);
                    startActivity(intent);
                }
            }
        });
        // The background follows hour bands that cover each hour exactly once: for example hour 14
        // falls in 13 to 14 and shows bg9, while 21 to 23 and 0 to 5 share bg8.
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 10) {
            backgroundView.setBackgroundResource(R.drawable.bg1);
        }
        if (hour >= 10 && hour < 11) {
            backgroundView.setBackgroundResource(R.drawable.bg2);
        }
        if (hour >= 11 && hour < 13) {
            backgroundView.setBackgroundResource(R.drawable.bg4);
        }
        if (hour >= 13 && hour < 15) {
            backgroundView.setBackgroundResource(R.drawable.bg9);
        }
        if (hour >= 15 && hour < 17) {
            backgroundView.setBackgroundResource(R.drawable.bg5);
        }
        if (hour >= 17 && hour < 18) {
            backgroundView.setBackgroundResource(R.drawable.bg7);
        }
        if (hour >= 18 && hour < 19) {
            backgroundView.setBackgroundResource(R.drawable.bg3);
        }
        if (hour >= 19 && hour < 21) {
            backgroundView.setBackgroundResource(R.drawable.bg6);
        }
        if (hour >= 21 && hour <= 23) {
            backgroundView.setBackgroundResource(R.drawable.bg8);
        }
        if (hour >= 0 && hour < 6) {
            backgroundView.setBackgroundResource(R.drawable.bg8);
        }
        TextView dateText = (TextView) headerView.findViewById(R.id.text_date);
        dateText.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date()));
        // app.todayDate is eight digits, year then month then day; the tip storage and treatment
        // records use it as the key for today.
        app.todayDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        TextView weekText = (TextView) headerView.findViewById(R.id.text_week);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives indexes 0
        // to 6 into WeekDays.names with Sunday first.
        weekText.setText(WeekDays.names[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        mainListView.addHeaderView(headerView);
        mainListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.header_section_main_first, mainListView, false));
        // Returning true consumes every group click, so tapping a section header never collapses
        // it.
        mainListView.setOnGroupClickListener(new OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // The treatment list is loaded only when the treatment DAO already exists; otherwise no
        // adapter is set here.
        if (app.database.myTreatmentDao != null) {
            treatmentQueryBuilder = app.database.myTreatmentDao.queryBuilder();
            treatmentQueryBuilder.orderBy("ZDOTIME", true);
            refreshList();
        }
        // The trouble DAO is created on demand before loadCallback runs, because updateDayCount
        // queries it in the background; if creating it fails the task is not started.
        if (app.database.myTroubleDao == null) {
            try {
                app.database.myTroubleDao = app.database.getMyTroubleDao();
                new CallbackAsyncTask(loadCallback).execute();
            } catch (SQLException e) {
                // errors are ignored
            }
        } else {
            new CallbackAsyncTask(loadCallback).execute();
        }
        // Launch extras can carry a link: type "4" opens it in the web view as a new task only
        // when it is an http or https address, and type "6" passes any link to an ACTION_VIEW
        // intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String type = extras.getString("type");
            String link = extras.getString("link");
            if (TextUtils.equals(type, "4")) {
                if (isWebUrl(link)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClass(this, WebViewActivity.class);
                    intent.putExtra("url", link);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } else if (TextUtils.equals(type, "6")) {
                Uri uri = Uri.parse(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
        fn.guard.runtime.Shield.check();
    }

    /**
     * Returns true only for a non-empty link whose scheme is http or https, ignoring case: an
     * upper-case HTTPS address passes, while a file address or a missing scheme returns false.
     */
    private static boolean isWebUrl(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        String scheme = Uri.parse(link).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onStart() {
        // The push manager is told when this screen starts and stops, keeping its calls paired
        // with the activity's visible lifetime.
        super.onStart();
        // push
        PushManager.activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // push
        PushManager.activityStoped(this);
    }


    /**
     * Routes clicks by view id; the result and options screens are started with request codes 1001
     * and 1004, whose replies onActivityResult handles.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int viewId = v.getId();
        if (viewId == R.id.btn_right) {
            intent = new Intent(this, ResultActivity.class);
            startActivityForResult(intent, 1001);
        } else if (viewId == R.id.option_about) {
            startActivityForResult(new Intent(this, OptionActivity.class), 1004);
        } else if (viewId == R.id.img_info) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.app_name));
            // The introduction is loaded from its online address when a network is available,
            // otherwise from a bundled copy.
            if (NetworkUtils.isNetworkAvailable(context)) {
                intent.putExtra("url", getString(R.string.IntroductionURL));
            } else {
                intent.putExtra("url", "file:///android_asset/introduction.html");
            }
            startActivity(intent);
        } else if (viewId == R.id.sos) {
            intent = new Intent(this, SosActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Reloads the treatments and rebuilds the whole list, or, when there are none, sends the user
     * to the first test instead.
     */
    private void refreshList() {
        try {
            treatments = treatmentQueryBuilder.query();
            if (treatments != null && treatments.size() > 0) {
                updateHeader();
                // A fresh adapter is created on each refresh, so group expansion is re-applied
                // right after setting it.
                adapter = new TaskAdapter();
                mainListView.setAdapter(adapter);
                mainListView.expandGroup(0);
                if (getString(R.string.HomeViewController_showTips).equals("true")) {
                    // The stored tip is the date followed by the tip text: a value equal to the
                    // date alone means today has no tip, and substring(8) strips the eight date
                    // digits.
                    String savedTip = preferences.prefs.getString("tipfortoday", "");
                    if (savedTip.startsWith(app.todayDate)) {
                        if (!savedTip.equals(app.todayDate)) {
                            hasTip = true;
                            tipText = savedTip.substring(8);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            mainListView.expandGroup(1);
                        }
                    } else {
                        // A missing or older stored tip triggers a new background pick for today.
                        new CallbackAsyncTask(tipCallback).execute();
                    }
                } else {
                    hasTip = false;
                }
                new CallbackAsyncTask(adviceCallback).execute();
                new CallbackAsyncTask(bannerCallback).execute();
                // Advice, banner and alarm restart are started only when treatments exist; with
                // none, only the first test is launched.
                startService(new Intent(context, RestartAlarmService.class));
            } else {
                // The FIRST extra marks the test as the initial one, and awaitingFirstTest lets
                // the 1002 result show the finish-tips screen.
                Intent intent = new Intent(this, TestActivity.class);
                intent.putExtra("FIRST", true);
                awaitingFirstTest = true;
                startActivityForResult(intent, 1002);
            }
        } catch (SQLException e) {
            // errors are ignored
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A new test result was accepted: the saved tip and advice parameter are cleared so
            // refreshList picks a new tip and the advice task rebuilds the parameter.
            case 1001:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, FinishTipsActivity.class));
                    preferences.saveTipForToday("", "");
                    preferences.setAdviceParam("");
                    refreshList();
                }
                break;
            case 1002:
                // Cancelling the first test closes the home screen, since it has nothing to show
                // without treatments; RESULT_FIRST_USER means the test finished and the list is
                // reloaded.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_FIRST_USER) {
                    if (awaitingFirstTest) {
                        awaitingFirstTest = false;
                        Intent intent = new Intent(this, FinishTipsActivity.class);
                        startActivity(intent);
                    }
                    refreshList();
                }
                break;
            case 1003:
                // A treatment screen reported a change, so the rows are re-queried and the header
                // recounted while the existing adapter is kept; this code is reached only from a
                // row click, so the adapter exists.
                if (resultCode == RESULT_OK) {
                    try {
                        treatments = treatmentQueryBuilder.query();
                        if (treatments != null && treatments.size() > 0) {
                            updateHeader();
                            adapter.notifyDataSetChanged();
                        }
                    } catch (SQLException e) {
                        // errors are ignored
                    }
                }
                break;
            case 1004:
                // The options screen reported a change, so the alarm state of every treatment is
                // synchronised in the background.
                if (resultCode == RESULT_OK) {
                    new CallbackAsyncTask(treatmentUpdateCallback).execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two presses within 2000 ms exit: a press at t shows the toast, a second at t+1500
            // finishes, while one at t+2500 shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - lastBackPressedTime) > 2000) {
                Toast.makeText(context, R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackPressedTime = System.currentTimeMillis();
            } else {
                finish();
            }
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Counts treatments done today and those still pending whose time has passed, then picks the
     * header message and mood image from those counts and the current hour.
     */
    private void updateHeader() {
        overdueCount = 0;
        finishedCount = 0;
        String nowS = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        for (MyTreatment treatment : treatments) {
            if (TreatmentRecords.hasRecordOn(treatment, app.todayDate)) {
                finishedCount++;
            } else {
                // Spaces in doTime are replaced by zeros so a time like " 8:30" becomes "08:30"
                // and compares correctly as text with the "HH:mm" clock; at 09:15 a pending
                // "07:00" counts as overdue.
                if (treatment.doTime.replace(" ", "0").compareTo(nowS) < 0) {
                    overdueCount++;
                }
            }
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Nothing done yet: the message depends on hour bands 6 to 10, 11 to 18, 19 to 23 and 0 to
        // 5, and the overdue count is shown only in the midday band.
        if (finishedCount == 0) {
            if (hour > 5 && hour <= 10) {
                detailText.setText(R.string.HomeViewController_msg1_1);
            } else if (hour > 10 && hour <= 18) {
                if (overdueCount == 0) {
                    detailText.setText(R.string.HomeViewController_msg1_4);
                    moodImage.setImageResource(R.drawable.mood_happy);
                } else {
                    detailText.setText(getString(R.string.HomeViewController_msg1_2, overdueCount));
                    moodImage.setImageResource(R.drawable.mood_normal);
                }
            } else if (hour > 18 && hour < 24) {
                detailText.setText(R.string.HomeViewController_msg1_3);
                moodImage.setImageResource(R.drawable.mood_sad);
            } else {
                detailText.setText(R.string.HomeViewController_msg1_4);
                moodImage.setImageResource(R.drawable.mood_sad);
            }
        } else if (finishedCount == treatments.size()) {
            moodImage.setImageResource(R.drawable.mood_happy);
            if (hour > 5 && hour <= 10) {
                detailText.setText(R.string.HomeViewController_msg2_1);
            } else if (hour > 10 && hour <= 18) {
                detailText.setText(R.string.HomeViewController_msg2_2);
            } else if (hour > 18 && hour < 24) {
                detailText.setText(R.string.HomeViewController_msg2_3);
            } else {
                detailText.setText(R.string.HomeViewController_msg2_1);
            }
        } else {
            moodImage.setImageResource(R.drawable.mood_happy);
            if (hour > 5 && hour <= 10) {
                detailText.setText(R.string.HomeViewController_msg3_1);
            } else {
                detailText.setText(R.string.HomeViewController_msg3_2);
            }
        }
    }

    /**
     * Presents two sections: the first holds one row per treatment plus an optional advice row,
     * the second holds a single tip row while hasTip is set.
     */
    public class TaskAdapter extends BaseExpandableListAdapter implements PinnedHeaderListView.SectionHeaderAdapter {
        @Override
        public int getGroupCount() {
            return hasTip ? 2 : 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The first group has one child per treatment plus one for the advice: three
            // treatments and an advice give four rows.
            if (groupPosition == 0) {
                int i = treatments.size();
                if (advice != null) {
                    ++i;
                }
                return i;
            } else {
                return hasTip ? 1 : 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Positions double as group and child objects and ids, which is why hasStableIds
            // reports false.
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            // The section view is inflated anew on each call without reusing convertView; only the
            // first section uses the first-section layout.
            if (groupPosition == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.header_section_main_first, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.header_section_main, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.text_section);
            if (groupPosition == 0) {
                textView.setText(R.string.today_task);
            } else {
                textView.setText(R.string.today_refer);
            }
            return view;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            TaskViewHolder taskViewHolder;
            AdviceViewHolder adviceViewHolder;
            View view = convertView;
            if (groupPosition == 0) {
                // Child positions below the treatment count are treatment rows; the position equal
                // to the count is the advice row.
                if (childPosition < treatments.size()) {
                    // A recycled view without a holder tag is replaced by a freshly inflated task
                    // row with a new holder attached as its tag.
                    if (view == null || view.getTag() == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.list_item_task, null);
                        taskViewHolder = new TaskViewHolder(context, view);
                        view.setTag(taskViewHolder);
                    } else {
                        taskViewHolder = (TaskViewHolder) view.getTag();
                    }
                    final MyTreatment treatment = treatments.get(childPosition);
                    String time = treatment.doTime;
                    // Spaces are removed, so " 8:30" is shown as "8:30" and its hour parses as 8.
                    time = time.replace(" ", "");
                    String dayTime = "";
                    // The hour chooses a period label from bands 0 to 6, 7 to 10, 11 to 12, 13 to
                    // 18 and 19 to 23; a time without a colon keeps an empty label.
                    if (time.indexOf(":") > 0) {
                        Integer hour = Integer.valueOf(time.substring(0, time.indexOf(":")));
                        if (hour >= 0 && hour <= 6) {
                            dayTime = "凌晨";
                        } else if (hour > 6 && hour <= 10) {
                            dayTime = "早晨";
                        } else if (hour > 10 && hour <= 12) {
                            dayTime = "上午";
                        } else if (hour > 12 && hour <= 18) {
                            dayTime = "下午";
                        } else if (hour > 18 && hour <= 23) {
                            dayTime = "晚间";
                        }
                    }
                    taskViewHolder.periodText.setText(dayTime);
                    taskViewHolder.timeText.setText(time);
                    // The method name is looked up in the treatment table by treatment id on every
                    // bind; any exception leaves the name empty.
                    QueryBuilder<Treatment, Integer> treatmentQueryBuilder = app.database.treatmentDao.queryBuilder();
                    Treatment treatmentInfo = null;
                    try {
                        treatmentQueryBuilder.where().in("ZTREATMENTID", treatment.treatmentID);
                        treatmentInfo = treatmentQueryBuilder.queryForFirst();
                    } catch (Exception e) {
                        // errors are ignored
                    }
                    taskViewHolder.methodText.setText(treatmentInfo != null ? treatmentInfo.methodName : "");
                    // Treatments with a record for today show as done in green, so none of the
                    // time checks below apply to them.
                    if (TreatmentRecords.hasRecordOn(treatment, app.todayDate)) {
                        taskViewHolder.methodText.setTextColor(getResources().getColor(R.color.green));
                        taskViewHolder.setDone(true);
                    } else {
                        taskViewHolder.setDone(false);
                        String[] times = time.split(":");
                        // beforeNow is true while the scheduled hour and minute are still ahead:
                        // at 9:40 a "10:15" task is gray, and at 10:20 it turns red unless its
                        // begin date lies after now.
                        boolean beforeNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < Integer.valueOf(times[0])
                                || (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == Integer.valueOf(times[0]))
                                && (Calendar.getInstance().get(Calendar.MINUTE) < Integer.valueOf(times[1]));
                        if (!beforeNow) {
                            if (DateUtils.parseDate(treatment.beginDate).after(new Date())) {//如果开始时间在今天之后（当天不包括在内）不变红
                            } else {
                                taskViewHolder.methodText.setTextColor(getResources().getColor(R.color.red));
                            }
                        } else {
                            taskViewHolder.methodText.setTextColor(getResources().getColor(R.color.gray));
                        }
                    }

                    // Tapping a treatment opens its screen with request code 1003, whose result
                    // reloads the list.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, TreatmentActivity.class);
                            intent.putExtra("treatmentID", treatment.treatmentID);
                            startActivityForResult(intent, 1003);
                        }
                    });
                } else {
                    // Without advice there is nothing to draw, and the recycled view is returned
                    // as is.
                    if (advice == null) {
                        return view;
                    }
                    // a recycled task or tip row is replaced by a fresh advice row
                    if (view == null || view.findViewById(R.id.text_advice_title) == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.advice, null);
                    }
                    // A new holder is created on each bind because advice rows do not keep one in
                    // their tag.
                    adviceViewHolder = new AdviceViewHolder(context, view);
                    String adviceType = advice.type;
                    // The advice type picks the icon and title color; a type other than these
                    // three leaves both unchanged.
                    if ("match".equals(adviceType)) {
                        adviceViewHolder.iconView.setBackgroundResource(R.drawable.cell_icon_match);

                        adviceViewHolder.titleView.setTextColor(getResources().getColor(R.color.gray));
                    } else if ("pianfang".equals(adviceType)) {
                        adviceViewHolder.iconView.setBackgroundResource(R.drawable.cell_icon_pianfang);
                        adviceViewHolder.titleView.setTextColor(getResources().getColor(R.color.green));
                    } else if ("shicai".equals(adviceType)) {
                        adviceViewHolder.iconView.setBackgroundResource(R.drawable.cell_icon_shicai);
                        adviceViewHolder.titleView.setTextColor(getResources().getColor(R.color.green));
                    }
                    adviceViewHolder.titleView.setText(advice.title);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = advice.link;
                            if (!TextUtils.isEmpty(url)) {
                                // The stored parameter is appended with "&" when the link already
                                // has a query and with "?" otherwise, so an address ending in
                                // "?x=1" gets "&" followed by the parameter.
                                String suffix = url.contains("?") ? "&" : "?";
                                url = url + suffix + preferences.getAdviceParam();
                                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                                intent.putExtra("title", advice.title);
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        }
                    });
                }
            } else {
                // The tip row is drawn only when the showTips string resource is "true"; otherwise
                // the recycled view is returned unchanged.
                if (getString(R.string.HomeViewController_showTips).equals("true")) {
                    if (view == null || view.findViewById(R.id.text_content) == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.tips, null);
                    }

                    TextView textView = (TextView) view.findViewById(R.id.text_content);
                    textView.setText(tipText);
                }
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public int getHeaderState(int groupPosition, int childPosition) {
            // Header state 0 is returned for no group, 2 for the last child of a group and 1 for
            // any other row: in a group of four children, child 3 gives 2.
            if (groupPosition == -1) {
                return 0;
            } else {
                if (childPosition == getChildrenCount(groupPosition) - 1) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public void configureHeader(View header, int position) {
            TextView sectionHeader = (TextView) header
                    .findViewById(R.id.text_section);
            // Position 0 is the task section and every other position the tip section, matching
            // the titles in getGroupView.
            if (position == 0) {
                sectionHeader.setText(R.string.today_task);
            } else {
                sectionHeader.setText(R.string.today_refer);
            }
        }
    }

    /**
     * Updates the usage-day count and schedules warnings in the background, then shows the
     * congratulation dialog when the new count is a multiple of five.
     */
    public CallbackAsyncTask.TaskCallback loadCallback = new CallbackAsyncTask.TaskCallback() {
        // Written in onBackground and read in onPostExecute, so the dialog decision reflects only
        // this run.
        boolean shouldShow = false;

        @Override
        public void onBackground() {
            shouldShow = updateDayCount();
            AlarmScheduler.scheduleWarnings(context);
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute() {
            if (shouldShow) {
                congratsDialog.dialog.show();
            }
        }
    };

    /**
     * 更新使用天数
     */
    public boolean updateDayCount() {
        // Uses the first trouble row: on the first run of a new day the total day count grows by
        // one, and the streak grows if the last active day was yesterday or resets to 0 otherwise.
        boolean shouldShow = false;
        Calendar calendar = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime());
        app.todayDate = today;
        calendar.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime());
        try {
            MyTrouble trouble = app.database.myTroubleDao.queryBuilder().queryForFirst();
            if (trouble != null) {
                // Eight-digit dates with the year first compare correctly as strings, so an
                // earlier day is always less than today.
                if (trouble.lastActiveDate.compareTo(today) < 0) {
                    if (trouble.lastActiveDate.equals(yesterday)) {
                        trouble.continueDays = trouble.continueDays + 1;
                    } else {
                        trouble.continueDays = 0;
                    }
                    trouble.days = trouble.days + 1;
                    // Only a day change can trigger the dialog: a total going from 9 to 10 gives
                    // 10 % 5 == 0 and returns true, while later runs on the same day leave the
                    // counts and return false.
                    shouldShow = (trouble.days % 5 == 0);
                }
                // The active day is written and the upload started on every run, even when the
                // counts did not change.
                trouble.lastActiveDate = today;
                app.database.myTroubleDao.update(trouble);
                // upload
                new SyncUploader(context).uploadUnsynced();
            }

        } catch (SQLException e) {
            // errors are ignored
        }
        return shouldShow;
    }

    //用最近的标签和最新测试结果的属性拼出建议链接的参数。
    private void updateAdviceParam() {
        // Builds the advice query from the first treatment's trouble tags and the latest test's
        // properties: tags [3,7] become "tags=3,7".
        String adviceParam = treatments.get(0).myTrouble.lasttags;
        // A missing tag list or an empty JSON array gives no tags, and then an empty parameter is
        // stored without reading test results.
        adviceParam = TextUtils.isEmpty(adviceParam) || adviceParam.equals("[]") ? "" : adviceParam;
        String tagString = "";
        String propertysString = "";
        if (!TextUtils.isEmpty(adviceParam)) {
            tagString = "tags=";
            adviceParam = adviceParam.startsWith("[") ? adviceParam.substring(1, adviceParam.length() - 1) : adviceParam;
            tagString += adviceParam;

            MyTestResult storedTest = null;
            try {
                // Sorting by id in descending order makes queryForFirst return the most recent
                // test result.
                storedTest = app.database.myTestResultDao.queryBuilder().orderBy("id", false).queryForFirst();
            } catch (SQLException e) {
                // errors are ignored
            }
            if (storedTest != null) {
                String storedPropertys = storedTest.propertys;
                if (!TextUtils.isEmpty(storedPropertys)) {
                    // The properties are a JSON map from a name to a score, sorted here by score
                    // from highest to lowest.
                    Map<String, Double> map = JsonHelper.getInstance().fromJson(storedPropertys, new TypeReference<Map<String, Double>>() {
                    });
                    if (map != null && map.size() > 0) {
                        List<Map.Entry<String, Double>> propertyList = new ArrayList<Map.Entry<String, Double>>(map.entrySet());
                        Collections.sort(propertyList,
                                new Comparator<Map.Entry<String, Double>>() {
                                    public int compare(Map.Entry<String, Double> o1,
                                                       Map.Entry<String, Double> o2) {
                                        return o2.getValue().compareTo(o1.getValue());
                                    }
                                });
                        List<String> keys = new ArrayList<>();
                        for (Map.Entry<String, Double> property : propertyList) {
                            keys.add(property.getKey());
                        }
                        List<String> adviceList;
                        // Names are taken from the end of the descending list, the lowest scores:
                        // with two or fewer all are kept; with more, the last three are kept only
                        // when they contain both named properties, otherwise the last two. Sorted
                        // names a, b, c, d give b, c, d or c, d.
                        int size = keys.size();
                        if (size == 2) {
                            adviceList = keys.subList(size - 2, size);
                        } else if (size < 2) {
                            adviceList = keys;
                        } else {
                            adviceList = keys.subList(size - 3, size);
                            if (!adviceList.contains("寒") || !adviceList.contains("火")) {
                                adviceList = keys.subList(size - 2, size);
                            }
                        }

                        propertysString = "propertys=";
                        for (String property : adviceList) {
                            // Each name is URL-encoded and followed by a comma, and the final
                            // comma is then cut, producing "propertys=x,y".
                            propertysString += URLEncoder.encode(property) + ",";
                        }
                        propertysString = propertysString.substring(0, propertysString.length() - 1);
                    }
                }
            }
            // Tags and properties are joined with "&", for example "tags=3,7&propertys=x,y";
            // without properties only the tag part is used.
            adviceParam = TextUtils.isEmpty(propertysString) ? tagString : tagString + "&" + propertysString;
        }
        // An empty result is stored as well, so the advice task will try to build the parameter
        // again on its next run.
        preferences.setAdviceParam(adviceParam);
    }

    @Override
    public void onAction(Bundle resultData, String tag) {
        // The alert id is saved under "down" whichever button was pressed, so the same alert is
        // never offered again; only a "btnok" value of true opens the alert's link in a viewer
        // app.
        if (TextUtils.equals(ConfirmDialogFragment.tag, tag)) {
            preferences.editor.putString("down", bannerResult.alert.id);
            preferences.editor.commit();
            if (resultData != null) {
                boolean go = resultData.getBoolean("btnok", false);
                if (go) {
                    Uri uri = Uri.parse(bannerResult.alert.link); // 下载地址
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        }
    }
}
