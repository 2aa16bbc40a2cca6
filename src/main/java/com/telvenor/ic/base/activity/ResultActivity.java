/*
 * Shows the latest test outcome: a score gauge, a tip text built from stored property scores and a
 * score band, and a list of the tags the user chose. onCreate builds lookup maps from resource
 * arrays, reads the last score and tag ids from the first MyTrouble row, and calls fillResult. A
 * retest started with request code 1001 replaces the score and tags from the returned intent and
 * calls fillResult again. fillResult reads the newest MyTestResult, ranks its property scores,
 * turns up to two top properties into a sentence, adds the band text, then loads and sorts Tag
 * rows for TagAdapter.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.view.ScoreView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 结果界面, 做了些优化内存和CPU的工作，主要是view重用和释放
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = TagUtils.buildTag(ResultActivity.class);
    ScoreView scoreView;
    /**
     * Comes from the database or a retest. It picks the score band and fills the share text.
     */
    int score = 0;
    /**
     * Tag ids to list. fillResult iterates them, so they must be non-null before it runs.
     */
    ArrayList<Integer> selectedTags;
    List<Tag> tags;
    TextView tipTitle;
    TextView tipDetail;
    ArrayList<Integer> improveTags;
    ListView resultList;
    View headerView;
    ImageView shareImage;
    /**
     * Passed to ScoreView.showScore together with the score.
     */
    int screenWidth = 0;
    /**
     * These three maps are keyed by the names in properties_array. Zhong texts are used when the
     * score is at or below Property_JudgePoint, qing texts when it is above, and info gives extra
     * text for the first property used.
     */
    Map<String, String> propertyZhong = new HashMap<String, String>();
    Map<String, String> propertyQing = new HashMap<String, String>();
    Map<String, String> propertyInfo = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        System.gc();
        this.setContentView(R.layout.activity_result);
        TextView title = (TextView) this.findViewById(R.id.text_title);
        title.setText(R.string.ResultController_title);
        View rightBtn = this.findViewById(R.id.btn_right);
        rightBtn.setVisibility(View.GONE);

        // A true "test" extra switches to the after-test layout: the change button and the
        // header's share image show, and share, retest and back are hidden.
        boolean calculated = this.getIntent().getBooleanExtra("test", false);
        LayoutInflater inflater = getLayoutInflater();
        // The header holding the gauge and tip texts is added to the list as a header view, so it
        // scrolls with the tags. It is added here, before fillResult sets the adapter.
        headerView = inflater.inflate(R.layout.header_result, null);
        scoreView = (ScoreView) headerView.findViewById(R.id.scoreview);
        tipTitle = (TextView) headerView.findViewById(R.id.text_tipTitle);
        tipDetail = (TextView) headerView.findViewById(R.id.text_tipDetail);
        shareImage = (ImageView) headerView.findViewById(R.id.shareforfriend);
        if (calculated) {
            this.findViewById(R.id.btn_change).setVisibility(View.VISIBLE);
            this.findViewById(R.id.btn_share).setVisibility(View.GONE);
            this.findViewById(R.id.btn_retest).setVisibility(View.GONE);
            this.findViewById(R.id.btn_left).setVisibility(View.GONE);
            this.findViewById(R.id.back_icon).setVisibility(View.INVISIBLE);
            shareImage.setVisibility(View.VISIBLE);
        }
        resultList = (ListView) this.findViewById(R.id.list_selectTag);
        resultList.addHeaderView(headerView);

        shareImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                String shareString = getString(R.string.ResultController_shareTest, score);

                UMSocialService control = UMServiceFactory.getUMSocialService(shareString, RequestType.SOCIAL);
                control.setShareContent(shareString);
                control.openShare(activity, false);
            }
        });

        String[] strProperty = activity.getResources().getStringArray(R.array.properties_array);
        String[] strPropertyZhong = activity.getResources().getStringArray(R.array.properties_zhong);
        String[] strPropertyQing = activity.getResources().getStringArray(R.array.properties_qing);
        String[] strPropertyInfo = activity.getResources().getStringArray(R.array.properties_info);
        // The four arrays are treated as parallel, with index i of each belonging to property
        // strProperty[i]; a shorter array would throw inside this loop.
        if (strProperty != null) {
            int len = strProperty.length;
            for (int i = 0; i < len; i++) {
                propertyZhong.put(strProperty[i], strPropertyZhong[i]);
                propertyQing.put(strProperty[i], strPropertyQing[i]);
                propertyInfo.put(strProperty[i], strPropertyInfo[i]);
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        tags = new ArrayList<Tag>();
        MyTrouble trouble = null;
        try {
            // Only the first MyTrouble row is read. With no row, fillResult never runs and the
            // list gets no adapter.
            trouble = app.database.myTroubleDao.queryBuilder().queryForFirst();
            if (trouble != null) {
                score = trouble.lastscore;
                // lasttags is stored as a JSON integer array, so "[3,7]" becomes [3, 7].
                selectedTags = JsonHelper.getInstance().fromJson(trouble.lasttags, new TypeReference<ArrayList<Integer>>() {
                });
                fillResult();
                scoreView.showScore(score, screenWidth);
            }

        } catch (SQLException sqlEx) {
            // errors are ignored
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left) {
            // Detaches background drawables and empties the header's view tree before finishing.
            releaseView(headerView);
            if (headerView != null) {
                headerView = null;
            }
            this.finish();
            System.gc();
            System.runFinalization();
        } else if (id == R.id.btn_retest) {
            Intent i = new Intent(this, TestActivity.class);
            // Request code 1001 is matched in onActivityResult.
            this.startActivityForResult(i, 1001);
        } else if (id == R.id.btn_share) {
            String shareString = getString(R.string.ResultController_shareTest, score);

            UMSocialService control = UMServiceFactory.getUMSocialService(shareString, RequestType.SOCIAL);
            control.setShareContent(shareString);
            control.openShare(activity, false);
        } else if (id == R.id.btn_change) {

            // Reports RESULT_OK so the caller knows the change button was chosen.
            this.setResult(RESULT_OK);
            releaseView(headerView);
            if (headerView != null) {
                headerView = null;
            }
            this.finish();
            System.gc();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful retest is handled, and the returned intent is read without a null
        // check.
        if (requestCode == 1001 && resultCode == RESULT_OK) {

            scoreView.clearScore();
            // If the score extra is missing, the current score is kept.
            score = data.getIntExtra("score", score);
            this.findViewById(R.id.btn_change).setVisibility(View.VISIBLE);
            this.findViewById(R.id.btn_share).setVisibility(View.GONE);
            this.findViewById(R.id.btn_retest).setVisibility(View.GONE);
            this.findViewById(R.id.btn_left).setVisibility(View.GONE);
            this.findViewById(R.id.back_icon).setVisibility(View.INVISIBLE);
            shareImage.setVisibility(View.VISIBLE);
            // The intent must carry "selectTag", because fillResult iterates the list it yields.
            selectedTags = data.getIntegerArrayListExtra("selectTag");
            improveTags = data.getIntegerArrayListExtra("improveTag");
            // Clearing stops the new tags from being appended to the ones already shown.
            tags.clear();
            fillResult();
            scoreView.showScore(score, screenWidth);
        }
    }

    private void fillResult() {
        MyTestResult testResult = null;
        String tip = "";
        try {
            // Sorting by id descending makes the first row the newest test result.
            testResult = app.database.myTestResultDao.queryBuilder().orderBy("id", false).queryForFirst();
        } catch (SQLException sqlEx) {
            // errors are ignored
        }

        if (testResult != null) {
            String propertysString = testResult.propertys;
            if (!TextUtils.isEmpty(propertysString)) {
                // propertys holds a JSON object that maps a property name to a numeric score.
                Map<String, Double> propertyscore = JsonHelper.getInstance().fromJson(propertysString, new TypeReference<Map<String, Double>>() {
                });
                if (propertyscore != null && propertyscore.size() > 0) {
                    int tipScore = score;
                    ArrayList<Entry<String, Double>> entryList = new ArrayList<Entry<String, Double>>(propertyscore.entrySet());
                    final String[] propertyArray = this.getResources().getStringArray(R.array.properties_array);

                    // Sorts by score, highest first. For the iCYanjing and iCWei app names, equal
                    // scores are ordered by their position in properties_array. Otherwise the
                    // stable sort keeps equal entries in the order the map's entry set gave them.
                    Collections.sort(entryList, new Comparator<Entry<String, Double>>() {

                        @Override
                        public int compare(Entry<String, Double> lhs, Entry<String, Double> rhs) {
                            int result = 0;
                            if (getString(R.string.AppName).equals("iCYanjing") || (getString(R.string.AppName).equals("iCWei"))) {
                                if (lhs.getValue().doubleValue() == rhs.getValue().doubleValue()) {
                                    result = Arrays.asList(propertyArray).indexOf(lhs.getKey()) - Arrays.asList(propertyArray).indexOf(rhs.getKey());
                                } else {
                                    result = rhs.getValue().compareTo(lhs.getValue());
                                }
                            } else {
                                result = rhs.getValue().compareTo(lhs.getValue());
                            }

                            return result;
                        }
                    });

                    // At most the three highest properties are kept: five entries give three and
                    // two entries give two.
                    int max = propertyscore.size();
                    if (max >= 3) {
                        max = 3;
                    }
                    ArrayList<String> databaseTargets = new ArrayList<String>();
                    List<Entry<String, Double>> entryTempList = entryList.subList(0, max);
                    for (Entry<String, Double> temp : entryTempList) {
                        databaseTargets.add(temp.getKey());
                    }
                    Map<String, String> tipMaps = new HashMap<String, String>();
                    // Property_JudgePoint is parsed as an int. With a point of 60, a score of 55
                    // uses the zhong texts and 75 uses the qing texts.
                    if (tipScore <= Integer.valueOf(getString(R.string.Property_JudgePoint))) {
                        tipMaps = this.propertyZhong;
                    } else {
                        tipMaps = this.propertyQing;
                    }

                    tip = "";
                    // When both 寒 and 火 are among the top properties, they are described together
                    // by the single "交" text.
                    boolean hasCooperationTip = databaseTargets.contains("寒") && databaseTargets.contains("火");
                    ArrayList<String> canUsePropertys = new ArrayList<String>();
                    ArrayList<String> usePropertys = new ArrayList<String>();
                    int index = 0;
                    // index counts the properties taken, and the loop stops at two; a property
                    // missing from tipMaps still counts but adds no text. With [火, 寒, X] and both
                    // present, 火 adds 交 (index 1), 寒 skips the duplicate without counting, and X
                    // makes index 2.
                    for (String temp : databaseTargets) {
                        if (temp.equals("火") || temp.equals("寒")) {
                            if (hasCooperationTip) {
                                if (!canUsePropertys.contains("交")) {
                                    canUsePropertys.add("交");
                                    usePropertys.add(tipMaps.get("交"));
                                    index++;
                                }
                            } else {
                                if (tipMaps.containsKey(temp)) {
                                    canUsePropertys.add(temp);
                                    usePropertys.add(tipMaps.get(temp));

                                }
                                index++;
                            }
                        } else {
                            if (tipMaps.containsKey(temp)) {
                                canUsePropertys.add(temp);
                                usePropertys.add(tipMaps.get(temp));

                            }
                            index++;
                        }
                        if (index >= 2) {
                            break;
                        }
                    }

                    String s = "";
                    // Two texts A and B become "A而且伴有B", one stays as is, and the result is
                    // wrapped in Property_TargetString and "。".
                    if (usePropertys.size() == 2) {
                        s = usePropertys.get(0) + "而且伴有" + usePropertys.get(1);
                    } else if (usePropertys.size() == 1) {
                        s = usePropertys.get(0);
                    }
                    if (!TextUtils.isEmpty(s)) {
                        s = getString(R.string.Property_TargetString) + s + "。";
                    }
                    // The explanation shown is for the first property used, or "交" when that was
                    // the first.
                    if (canUsePropertys.size() > 0) {
                        String tipInfo = propertyInfo.get(canUsePropertys.get(0));
                        if (!TextUtils.isEmpty(tipInfo)) {
                            s = s + "\n\n" + tipInfo;
                        }
                    }
                    // The trailing blank line separates the property text from the band text added
                    // below.
                    if (!TextUtils.isEmpty(s)) {
                        s = s + "\n\n";
                    }
                    tip = s;

                }
            }
        }

        // Score bands are below 60, 60–69, 70–79, 80–94 and 95 or more, so every int falls in
        // exactly one; for example 72 adds tips3 and tipsDetail3.
        String level = "";
        if (score < 60) {
            tip = tip + this.getString(R.string.ResultController_tips1);
            level = this.getString(R.string.ResultController_tipsDetail1);
        }
        if (score >= 60 && score < 70) {
            tip = tip + this.getString(R.string.ResultController_tips2);
            level = this.getString(R.string.ResultController_tipsDetail2);
        }
        if (score >= 70 && score < 80) {
            tip = tip + this.getString(R.string.ResultController_tips3);
            level = this.getString(R.string.ResultController_tipsDetail3);
        }
        if (score >= 80 && score < 95) {
            tip = tip + this.getString(R.string.ResultController_tips4);
            level = this.getString(R.string.ResultController_tipsDetail4);
        }
        if (score >= 95) {
            tip = tip + this.getString(R.string.ResultController_tips5);
            level = this.getString(R.string.ResultController_tipsDetail5);
        }
        // This branch is taken only when both the property text and the band's tip string are
        // empty; the band detail then moves to the alternate detail view.
        if (tip == null || tip.equals("")) {
            tipTitle.setVisibility(View.GONE);
            TextView tipDetailt = (TextView) this.findViewById(R.id.text_tipDetailt);
            tipDetailt.setVisibility(View.VISIBLE);
            tipDetailt.setText(level);
            tipDetail.setVisibility(View.GONE);
        } else {
            tipTitle.setText(tip);
            tipDetail.setText(level);
        }

        QueryBuilder<Tag, Integer> builder;

        try {
            // One query is run per selected id. Ids with no matching Tag row are skipped.
            builder = app.database.tagDao.queryBuilder();

            for (Integer tagID : selectedTags) {
                builder.where().eq("ZTAGID", tagID);
                Tag t = builder.queryForFirst();
                if (t != null) {
                    tags.add(t);
                }
            }
        } catch (SQLException sqlEx) {
            // errors are ignored
        }

        // Orders by type, then by tagID, both ascending, so (type 1, id 9) comes before (type 2,
        // id 3).
        Collections.sort(tags, new Comparator<Tag>() {

            @Override
            public int compare(Tag lhs, Tag rhs) {
                int result = 0;
                if (lhs.type == rhs.type) {
                    result = lhs.tagID - rhs.tagID;
                } else {
                    result = lhs.type - rhs.type;
                }
                return result;
            }
        });
        // A new adapter is set on every fill, so the list shows the rebuilt tags.
        resultList.setAdapter(new TagAdapter());

    }

    /**
     * Walks the tree depth-first. It clears each background drawable's callback and then removes
     * the children, which leaves the header empty, so it is called only right before finishing.
     */
    private void releaseView(View view) {
        // 解除view中资源绑定
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;

            // Children are released before removeAllViews, because the loop reads them by index.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                releaseView(viewGroup.getChildAt(i));
            }
            viewGroup.removeAllViews();
        }
    }

    /**
     * Reads the activity's tags list directly, so the adapter must be replaced or notified after
     * that list changes; item ids are just positions.
     */
    private final class TagAdapter extends BaseAdapter {

        @Override
        public final Object getItem(final int position) {
            return tagAt(position);
        }

        @Override
        public final int getCount() {
            return tags.size();
        }

        private Tag tagAt(final int position) {
            return tags.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused and a new one is inflated only when none is given. Both
            // texts are set every time because recycled rows still show their old tag.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.list_item_result, null);
            }

            TextView title = (TextView) view.findViewById(R.id.text_title);
            TextView detail = (TextView) view.findViewById(R.id.text_detail);
            title.setText(tagAt(position).tag);
            detail.setText(tagAt(position).explain);

            return view;
        }

    }

}
