/*
 * Shows the detail screen for one treatment. onCreate looks up the Treatment and MyTreatment rows
 * by the id passed in the intent and picks which trouble's last tags to match. It fills each
 * optional section by inflating its view stub only when that data is present, and builds one image
 * URL per step, in step order, for a swipeable pager. Button clicks start playback, open alert
 * settings or open sharing. Finishing, from the button or from a successful play result, records
 * today's completion at most once, moves the begin date and count forward, and opens a finish
 * screen whose OK result opens sharing. The fields set in onCreate are read by the click and
 * result handlers.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.manager.SyncUploader;
import com.telvenor.ic.base.manager.TreatmentRecords;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.AlarmScheduler;
import com.telvenor.ic.base.util.DateUtils;
import com.telvenor.ic.base.util.ImageCache;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.util.NetworkUtils;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.view.FixedListView;
import com.telvenor.ic.base.view.GifView;
import com.telvenor.ic.base.view.UnderlinePageIndicator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, so every button routed here is told apart by view id in onClick.
 */
public class TreatmentActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TagUtils.buildTag(TreatmentActivity.class);
    ViewPager viewPager;
    UnderlinePageIndicator pageIndicator;

    TextView timeView;
    /**
     * Catalog row for the treatment, holding its steps, tags, title text and optional sections.
     */
    Treatment treatment;
    /**
     * The user's own row for this treatment, holding doTime, stopNotification, doCount and
     * beginDate. The finish and option handlers change these fields and write them back.
     */
    MyTreatment myTreatment;
    private Button playButton = null;

    private String treatmentId = null;

    /**
     * Panel shown once the treatment counts as done for today, either on open or after
     * finishMethod.
     */
    View finishLayout;

    /**
     * Filled in onCreate with one URL per step in sorted order. The pager adapter reads it by
     * position, so it must be filled before the adapter is set.
     */
    ArrayList<String> imageUrls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_treatment);
        // INVISIBLE rather than GONE, so the header keeps the button's space.
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        playButton = (Button) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        TextView textViewDetail = (TextView) findViewById(R.id.text_viewdetail);
        treatmentId = getIntent().getStringExtra("treatmentID");
        sosMethod = getIntent().getBooleanExtra("sosMethod", false);
        // In sos mode the footer is hidden, and with it the controls it holds.
        if (sosMethod) {
            FrameLayout footer = (FrameLayout) findViewById(R.id.layout_footer);
            footer.setVisibility(View.GONE);
        }
        finishLayout = findViewById(R.id.layout_finish);
        try {
            QueryBuilder<Treatment, Integer> qryTreatment = app.database.treatmentDao
                    .queryBuilder();
            // Both tables are matched on the same ZTREATMENTID column, so the catalog row and the
            // user's row share one id.
            qryTreatment.where().eq("ZTREATMENTID", treatmentId);
            treatment = qryTreatment.queryForFirst();
            QueryBuilder<MyTreatment, Integer> qryMyTreatment = app.database.myTreatmentDao
                    .queryBuilder();
            qryMyTreatment.where().eq("ZTREATMENTID", treatmentId);
            myTreatment = qryMyTreatment.queryForFirst();
            ArrayList<Integer> lastTagIDs = null;
            // In sos mode the first MyTrouble row in the table is used, not one linked to
            // myTreatment. The other branch reaches the trouble through myTreatment.
            if (sosMethod) {

                QueryBuilder<MyTrouble, Integer> qryMyTrouble = app.database.myTroubleDao
                        .queryBuilder();
                MyTrouble myTrouble = qryMyTrouble.queryForFirst();
                // lasttags holds a JSON array of integer tag ids; for example "[3,7]" becomes the
                // list [3, 7].
                lastTagIDs = JsonHelper.getInstance().fromJson(myTrouble.lasttags,
                        new TypeReference<ArrayList<Integer>>() {
                        });
            } else {
                lastTagIDs = JsonHelper.getInstance().fromJson(myTreatment.myTrouble.lasttags,
                        new TypeReference<ArrayList<Integer>>() {
                        });
            }

            QueryBuilder<Tag, Integer> qryTag = app.database.tagDao.queryBuilder();
            ArrayList<String> tagStrs = new ArrayList<String>();
            // A tag is listed only if its id is among the last tags and its level is 1. For
            // example, with last tags [3,7] and treatment tags (3, level 1), (5, level 1) and (7,
            // level 2), only tag 3's shortTag is shown. Ids with no Tag row are skipped.
            for (Treatment_Tag tempTag : treatment.tags) {
                if (lastTagIDs != null && lastTagIDs.contains(tempTag.tagID) && tempTag.level == 1) {
                    qryTag.where().eq("ZTAGID", tempTag.tagID);
                    Tag tag = qryTag.queryForFirst();
                    if (tag != null) {

                        tagStrs.add(tag.shortTag);
                    }
                }
            }

            if (!sosMethod) {
                // If a record already exists for today, the finished panel shows at once and the
                // finish button is hidden, so it cannot be pressed again.
                if (TreatmentRecords.hasRecordOn(myTreatment, app.todayDate)) {
                    finishLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_finish).setVisibility(View.GONE);
                }
                timeView = (TextView) findViewById(R.id.text_time);
                // Stored times may begin with a space; stripping spaces for display turns " 8:30"
                // into "8:30".
                timeView.setText(myTreatment.doTime.replace(" ", ""));
            }

            if (treatment.point != null && treatment.point.length > 0) {
                ((ViewStub) findViewById(R.id.vsPoint)).inflate();
                TextView tvPoint = (TextView) findViewById(R.id.text_point);
                tvPoint.append(getString(R.string.important));
                // Points are numbered from 1 on new lines after the heading; two points a and b
                // give "\n1. a\n2. b".
                for (int index = 1; index <= treatment.point.length; index++) {
                    tvPoint.append("\n" + index + ". " + treatment.point[index - 1]);
                }
            }

            if (tagStrs.size() > 0) {
                ((ViewStub) findViewById(R.id.vsTags)).inflate();
                ((FixedListView) findViewById(R.id.list_tag))
                        .setAdapter(new TagListAdapter(tagStrs));
            }

            if (!TextUtils.isEmpty(treatment.methodName)) {
                // A title shorter than 12 characters goes in the normal title view and the long
                // view is hidden. A title of 12 or more does the reverse.
                if (treatment.methodName.length() < 12) {
                    findViewById(R.id.text_title_long).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.text_title)).setText(treatment.methodName);
                } else {
                    findViewById(R.id.text_title).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.text_title_long)).setText(treatment.methodName);
                }
            }

            if (!TextUtils.isEmpty(treatment.tools)) {
                ((ViewStub) findViewById(R.id.vsTool)).inflate();
                ((TextView) findViewById(R.id.text_tool)).setText(treatment.tools);
            }

            if (!TextUtils.isEmpty(treatment.attention)) {
                ((ViewStub) findViewById(R.id.vsNote)).inflate();
                ((TextView) findViewById(R.id.text_notes)).setText(treatment.attention);
            }

            if (!TextUtils.isEmpty(treatment.theory)) {
                ((ViewStub) findViewById(R.id.vsKnowledge)).inflate();
                ((TextView) findViewById(R.id.text_theory)).setText(treatment.theory);
            }
            if (treatment.checkpoint != null && treatment.checkpoint.length > 0) {
                ((ViewStub) findViewById(R.id.vsCheckpoint)).inflate();
                TextView textViewCheckPoint = (TextView) findViewById(R.id.text_checkpoint);
                // Checkpoint entries are appended one after another with nothing added between
                // them.
                for (int i = 1; i <= treatment.checkpoint.length; i++) {
                    textViewCheckPoint.append(treatment.checkpoint[i - 1]);
                }
            }

            if (!TextUtils.isEmpty(treatment.ref)) {
                ((ViewStub) findViewById(R.id.vsRef)).inflate();
                ((TextView) findViewById(R.id.text_ref)).setText(treatment.ref);
            }

        } catch (SQLException e) {
            // query errors are ignored
        }
        // The steps are sorted on a copy by ascending order, so treatment.steps keeps its own
        // order.
        if (treatment.steps != null) {
            List<Step> steps = new ArrayList<Step>(treatment.steps);
            Collections.sort(steps, new Comparator<Step>() {

                @Override
                public int compare(Step lhs, Step rhs) {
                    return lhs.order - rhs.order;
                }
            });
            // The count comes from the unsorted list, which has the same size as the copy. More
            // than one step uses the format string, so 3 steps fill it with 3; one step or none
            // uses the plain label.
            int stepsCount = treatment.steps.size();
            if (stepsCount > 1) {
                textViewDetail.setText(String.format(
                        getString(R.string.view_treatment_detail_format), stepsCount));
            } else {
                textViewDetail.setText(R.string.view_treatment_detail);
            }
            for (Step step : steps) {
                // The URL source is chosen by priority: xuewei if set, otherwise meridian,
                // otherwise the step's img file name.
                String imageUrl = null;
                if (!TextUtils.isEmpty(step.xuewei)) {
                    imageUrl = String.format("http://img.healthtips.example/data/xuewei/%s_4.gif", step.xuewei);
                } else if (!TextUtils.isEmpty(step.meridian)) {
                    imageUrl = String.format("http://img.healthtips.example/data/xuewei/%s.gif", step.meridian);
                } else {
                    imageUrl = "http://img.healthtips.example/data/jiankangrenwu/" + step.img;
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    imageUrls.add(imageUrl);
                }

            }
        }
        // The pager is set up even when there are no steps; it then simply has zero pages.
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new StepImagePagerAdapter());
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button drops the pager reference and then closes the screen.
        if (id == R.id.btn_left) {
            if (viewPager != null) {
                viewPager = null;
            }
            finish();
        } else if (id == R.id.btn_finish) {
            finishMethod();

        } else if (id == R.id.btn_share) {
            // The share text is a formatted string holding the treatment's method name, and the
            // platform share panel opens without a preset target.
            String content = getString(R.string.DetailViewController_shareMethod,
                    treatment.methodName);
            UMSocialService mController = UMServiceFactory.getUMSocialService(content,
                    RequestType.SOCIAL);
            mController.setShareContent(content);
            mController.openShare(context, false);
        } else if (id == R.id.btn_option) {
            // The settings screen gets the display form of the time, the id, the title and the
            // notification flag. Its result comes back under REQUEST_OPTION.
            Intent option = new Intent(TreatmentActivity.this, AlertSettingActivity.class);
            option.putExtra("doTime", myTreatment.doTime.replace(" ", ""));
            option.putExtra("treatmentID", treatmentId);
            option.putExtra("treatmentContent", treatment.methodName);
            option.putExtra("stopnotification", myTreatment.stopNotification);
            startActivityForResult(option, REQUEST_OPTION);
        } else if (id == R.id.btn_play) {
            // Playback gets the same mode and id as this screen. A RESULT_OK from it runs
            // finishMethod as if the finish button were pressed.
            Intent intent = new Intent(this, TreatmentPlayActivity.class);
            intent.putExtra("sosMethod", sosMethod);
            intent.putExtra("treatmentID", treatmentId);
            startActivityForResult(intent, REQUEST_PLAY);
        }
    }

    /**
     * Set from the intent in onCreate. When true, the footer is hidden, the first trouble row is
     * used and the time view is not filled.
     */
    boolean sosMethod = false;

    /**
     * Marks the treatment done for today, stores a record and moves the schedule forward, then
     * opens the finish screen.
     */
    private void finishMethod() {
        finishLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_finish).setVisibility(View.GONE);
        try {
            boolean hasToday = false;
            // Scans today's records for one tied to this treatment. Only when none is found is a
            // record created, RESULT_OK set and the record uploaded, so repeated finishes on one
            // day store one record.
            for (MyRecord record : app.database.myRecordDao.queryForEq("ZDOTIMESTR",
                    app.todayDate)) {
                if (myTreatment.treatmentID.equals(record.myTreatment.treatmentID)) {
                    hasToday = true;
                    break;
                }
            }
            if (!hasToday) {
                MyRecord myRecord = new MyRecord();
                myRecord.doTime = new Date();
                myRecord.dotimeStr = app.todayDate;
                myRecord.myTreatment = myTreatment;
                app.database.myRecordDao.create(myRecord);
                setResult(RESULT_OK);
                SyncUploader uploader = new SyncUploader(context);
                uploader.uploadRecord(myRecord);
            }
        } catch (SQLException e) {
            // record errors are ignored
        }
        String tomorrowDate = DateUtils.getTomorrowDateString();
        // The count rises only when beginDate is not already tomorrow. For example, doCount 4 with
        // beginDate today becomes 5 with beginDate tomorrow, and a second finish the same day sees
        // tomorrow and leaves 5.
        if (!myTreatment.beginDate.equals(tomorrowDate)) {
            myTreatment.doCount++;
            myTreatment.beginDate = tomorrowDate;
            try {
                app.database.myTreatmentDao.update(myTreatment);
            } catch (SQLException e) {
                // update errors are ignored
            }
        }

        Intent finishMethod = new Intent(this, FinishMethodActivity.class);
        System.out.println(myTreatment.doCount);
        // The finish screen gets the count as a string plus the title and the checkpoint array.
        finishMethod.putExtra("dateNum", myTreatment.doCount + "");
        finishMethod.putExtra("method", treatment.methodName);
        finishMethod.putExtra("content", treatment.checkpoint);
        startActivityForResult(finishMethod, REQUEST_FINISH);

    }

    /**
     * These request codes tell the three child screens apart in onActivityResult.
     */
    private final static int REQUEST_FINISH = 1003;
    private final static int REQUEST_PLAY = 1001;
    private final static int REQUEST_OPTION = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PLAY:
                if (resultCode == RESULT_OK) {
                    finishMethod();
                }
                break;
            case REQUEST_OPTION:
                if (resultCode == RESULT_OK) {
                    // timeChanged records whether a new time was applied. The old alarm is
                    // cancelled before the time is replaced so it does not stay set at the old
                    // time.
                    boolean timeChanged = false;
                    String timeStr = data.getStringExtra("doTime");
                    if (!TextUtils.isEmpty(timeStr)) {
                        // stored times are padded to five characters
                        if (timeStr.length() == 4) {
                            timeStr = " " + timeStr;
                        }
                        if (!timeStr.equals(myTreatment.doTime)) {
                            timeChanged = true;
                            AlarmScheduler.cancelAlarm(this, treatmentId);
                            myTreatment.doTime = timeStr;
                            timeView.setText(timeStr.replace(" ", ""));
                            setResult(RESULT_OK);
                        }
                    }
                    // If the settings screen returned the flag, 0 schedules a repeating alarm at
                    // the current time and anything else cancels it. Without the flag, the alarm
                    // is rescheduled only when notifications are on and the time changed.
                    if (data.hasExtra("stopnotification")) {
                        myTreatment.stopNotification = data.getIntExtra("stopnotification", 0);
                        if (myTreatment.stopNotification == 0) {
                            AlarmScheduler.scheduleRepeatingAlarm(this,
                                    AlarmScheduler.parseTime(timeStr), treatmentId);
                        } else {
                            AlarmScheduler.cancelAlarm(this, treatmentId);
                        }
                    } else {
                        if (myTreatment.stopNotification == 0 && timeChanged) {
                            AlarmScheduler.scheduleRepeatingAlarm(this,
                                    AlarmScheduler.parseTime(timeStr), treatmentId);
                        }
                    }
                    // One update stores both the possibly new doTime and stopNotification.
                    try {
                        app.database.myTreatmentDao.update(myTreatment);
                    } catch (SQLException e) {
                        // update errors are ignored
                    }
                }
                break;
            case REQUEST_FINISH:
                // An OK from the finish screen opens the same share panel as the share button.
                if (resultCode == RESULT_OK) {
                    String content = getString(R.string.DetailViewController_shareMethod,
                            treatment.methodName);
                    UMSocialService mController = UMServiceFactory.getUMSocialService(content,
                            RequestType.SOCIAL);
                    mController.setShareContent(content);
                    mController.openShare(context, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the matched short tag strings. Each item's id is its position, and recycled rows are
     * reused and only have their text reset.
     */
    private final class TagListAdapter extends BaseAdapter {
        private ArrayList<String> tags;

        public TagListAdapter(ArrayList<String> tags) {
            this.tags = tags;
        }

        @Override
        public final int getCount() {
            return this.tags.size();
        }

        private final String itemAt(int position) {

            return this.tags.get(position);
        }

        @Override
        public final Object getItem(int position) {
            return itemAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflated without a parent, so the list attaches the row itself.
                view = getLayoutInflater().inflate(R.layout.list_item_relatetag, null);
            }
            ((TextView) view.findViewById(R.id.text_tags)).setText(itemAt(position));

            return view;
        }
    }

    /**
     * Each page's view is also the key returned from instantiateItem, so isViewFromObject compares
     * identity and destroyItem removes that same view.
     */
    private final class StepImagePagerAdapter extends PagerAdapter {

        @Override
        public final int getCount() {
            return imageUrls.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            View item = null;
            String url = imageUrls.get(position);

            // Only URLs ending in gif, jpg or png, all lowercase or all uppercase, count as
            // images. A mixed-case ending such as "Gif" shows the placeholder page.
            if (!url.endsWith("gif") && !url.endsWith("GIF") && !url.endsWith("jpg")
                    && !url.endsWith("JPG") && !url.endsWith("png") && !url.endsWith("PNG")) {
                item = getLayoutInflater().inflate(R.layout.nonetwork, null);
                container.addView(item);
            } else if (ImageCache.isCached(url) || NetworkUtils.isNetworkAvailable(context)) {
                GifView gifView = new GifView(context);
                gifView.loadImage(url, false);
                container.addView(gifView);
                item = gifView;
            } else {
                item = getLayoutInflater().inflate(R.layout.nonetwork, null);
                container.addView(item);
            }
            return item;
        }
    }
}
