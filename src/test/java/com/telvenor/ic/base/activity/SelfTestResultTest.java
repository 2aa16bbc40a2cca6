/*
 * Runs the self-test from the app's first start and from the result screen, and checks what a
 * submit stores and shows. Robolectric does not pass a result from one built activity to another,
 * so results are handed back by hand. openResult keeps the request intent in resultRequest, and
 * submitTo and the btn_change step pass the child's result code and intent to the caller through
 * receiveResult. retest sets the ticks to exactly a given tag set by toggling only the rows that
 * differ, so one test can check scores and plans for many tag sets. plan, selectedCounts, trouble
 * and setLastTestTime read or change the database rows a submit writes.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvenor.ic.base.AppHost;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.TroubleTest;
import com.telvenor.ic.base.util.JsonHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The self-test, its submit and the result screen, run from the app's start. */
public class SelfTestResultTest extends AppHost {

    /**
     * The intent the main screen used to start ResultActivity, kept so that a later step can
     * return the result screen's own result to main through the same request.
     */
    private Intent resultRequest;

    @Test
    public void firstSelfTestScreen() throws Exception {
        // Right after launch the main screen has already started the self-test for a result, and
        // this first run shows neither the left button nor the back icon.
        MainActivity main = launch();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, started.intent).setup().get();
        assertEquals(View.GONE, test.findViewById(R.id.btn_left).getVisibility());
        assertEquals(View.GONE, test.findViewById(R.id.back_icon).getVisibility());
        // TestController_MustAnswered is "false": submit is enabled with nothing ticked
        assertTrue(test.findViewById(R.id.btn_submit).isEnabled());

        ExpandableListView list = (ExpandableListView) test.findViewById(R.id.testlistview);
        View row = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        // onChildClick on group 0, child 1 toggles that row's checkbox, so two calls leave it as
        // it began.
        test.onChildClick(list, row, 0, 1, 1);
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        test.onChildClick(list, row, 0, 1, 1);
        assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        row.findViewById(R.id.btn_explain).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("多梦会让睡眠变浅，醒后仍觉疲劳。",
                ((TextView) popup.getContentView().findViewById(R.id.text_explain)).getText().toString());

        // Ticking tag 8 adds a fourth, expanded group. Ticking 10 and then toggling 8 and 2
        // unticks 8, which hides that group again and clears 10 with it, leaving only tag 2 for
        // the submit.
        tick(test, 8);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(3));
        assertEquals(test.getString(R.string.TestController_DescForTagType4), test.sections.get(3).first);
        assertEquals(Arrays.asList("白天精神恍惚，影响工作学习", "失眠已持续一个月以上"), tagNames(test.sections.get(3).second));
        tick(test, 10);
        tick(test, 8, 2);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // sections still has an index 3 while the adapter reports three groups, so a hidden group
        // keeps its rows in sections, and retest's loop walks them too.
        assertFalse(test.sections.get(3).second.get(1).checked);

        test.findViewById(R.id.btn_submit).performClick();
        idle();
        // The first-run self-test ends with RESULT_FIRST_USER, whereas a retest from the result
        // screen ends with RESULT_OK; lasttags stores the ticked ids as a JSON array string.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(test).getResultCode());
        assertEquals("[2]", trouble().lasttags);
    }

    @Test
    public void submitStoresResultAndOpensResultAndTasks() throws Exception {
        MainActivity main = selfTest(1, 4, 7, 9);
        MyTrouble trouble = trouble();
        // lasttags keeps the ticked ids in the order given, and lastTestTime is only checked to be
        // within a minute of now.
        assertEquals("[1,4,7,9]", trouble.lasttags);
        assertEquals(43, trouble.lastscore);
        assertTrue(System.currentTimeMillis() - trouble.lastTestTime.getTime() < 60000);
        MyTestResult result = app.database.myTestResultDao.queryForAll().get(0);
        assertEquals(43, result.score);
        // tag 1 "寒:0.5,湿", 4 "火:0.5,寒:0.5", 7 "火,湿", 9 "湿:0.5,火:0.5" of totals 寒 4, 火 5, 湿 3.5
        Map<String, Double> ratios = JsonHelper.getInstance().fromJson(result.propertys,
                new TypeReference<Map<String, Double>>() { });
        // propertys is a JSON object mapping each property name to its ratio, and it holds just
        // the three properties these tags name.
        assertEquals(3, ratios.size());
        assertEquals(1 / 4d, ratios.get("寒"), 1e-9);
        assertEquals(1.5 / 5, ratios.get("火"), 1e-9);
        assertEquals(1.5 / 3.5, ratios.get("湿"), 1e-9);
        // ranked 104 (night), 101, 103: the night task takes the last time, day tasks the first
        assertEquals(Arrays.asList("101  7:30", "103 12:00", "104 21:30"), plan());
        // selectedCounts lists each treatment's count in id order; the three ones match the three
        // treatments just planned.
        assertEquals(Arrays.asList(1, 0, 1, 1, 0), selectedCounts());

        // The submit starts FinishTipsActivity before ResultActivity, and next(main) returns them
        // in that order.
        Activity tips = next(main);
        assertEquals(FinishTipsActivity.class, tips.getClass());
        assertTrue(texts(tips).containsAll(Arrays.asList(" 7:30", "按揉神门穴安神助眠", "12:00", "摩腹祛湿",
                "21:30", "睡前按揉安眠穴")));
        ResultActivity shown = next(main);
        // Opened straight after a submit, the result screen carries test=true and shows change and
        // share-with-friends but hides retest and share, unlike the screen btn_right opens.
        assertTrue(shown.getIntent().getBooleanExtra("test", false));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_change).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btn_retest).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.shareforfriend).getVisibility());
        assertTrue(texts(main).containsAll(Arrays.asList("按揉神门穴安神助眠", "摩腹祛湿", "睡前按揉安眠穴")));
    }

    @Test
    public void resultScreenRetestChangeShare() throws Exception {
        MainActivity main = selfTest(1, 4, 7, 9);
        ResultActivity res = openResult(main);
        // scoreImages gives the digit images of the score, 43 as 4 then 3, followed by one marker
        // image.
        assertEquals(Arrays.asList("text_number_big_4", "text_number_big_3", "score_you_are_here_1"), scoreImages(res));
        // The tip title is a lead sentence, a property paragraph and a tips string joined by blank
        // lines; a score of 43 picks tips1 and tipsDetail1.
        assertTrue(res.tipTitle.getText().toString().startsWith(
                "根据自测结果，您目前湿气较重而且伴有寒热交错明显。\n\n湿：身体困重"));
        assertTrue(res.tipTitle.getText().toString().endsWith(res.getString(R.string.ResultController_tips1)));
        assertEquals(res.getString(R.string.ResultController_tipsDetail1), res.tipDetail.getText().toString());
        assertEquals(Arrays.asList(1, 4, 7, 9), tagIds(res.tags));
        res.findViewById(R.id.btn_share).performClick();
        // Both the share button and, later, the share image send text holding the current score;
        // the share service class records its last content and call in static fields that these
        // asserts read.
        assertEquals("我的身体状况自测得分是43分，你也来测一测吧！", UMSocialService.lastShareContent);
        assertEquals("openShare(false)", UMSocialService.lastCall);

        // untick 7 (the only third-group tick drops 9 too), tick 2
        res.findViewById(R.id.btn_retest).performClick();
        ShadowActivity.IntentForResult started = shadowOf(res).getNextStartedActivityForResult();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, started.intent).setup().get();
        assertEquals(res.getString(R.string.TestController_title),
                ((TextView) test.findViewById(R.id.text_title)).getText().toString());
        tick(test, 7, 2);
        submitTo(res, test, started.intent);
        // A retest from the result screen returns RESULT_OK, and the same result screen redraws
        // for the new score 75 without being rebuilt.
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        assertEquals(Arrays.asList("text_number_big_7", "text_number_big_5", "score_you_are_here_3"), scoreImages(res));
        assertTrue(res.tipTitle.getText().toString().startsWith("根据自测结果，您目前略有寒热交错而且伴有略有湿气。\n\n交："));
        assertEquals(Arrays.asList(1, 2, 4), tagIds(res.tags));
        assertEquals(View.VISIBLE, res.findViewById(R.id.btn_change).getVisibility());
        res.shareImage.performClick();
        assertEquals("我的身体状况自测得分是75分，你也来测一测吧！", UMSocialService.lastShareContent);

        // btn_change sets RESULT_OK, which is handed to main with the saved request; main then
        // starts FinishTipsActivity again and lists the new plan, which drops a task no longer
        // chosen.
        res.findViewById(R.id.btn_change).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(res).getResultCode());
        shadowOf(main).receiveResult(resultRequest, shadowOf(res).getResultCode(), shadowOf(res).getResultIntent());
        idle();
        assertEquals(FinishTipsActivity.class, next(main).getClass());
        assertTrue(texts(main).contains("温水泡脚引火下行"));
        assertFalse(texts(main).contains("摩腹祛湿"));
    }

    @Test
    public void scoreFollowsWorstTickedGroup() throws Exception {
        // Each retest ticks exactly the listed tags, so every score below comes from that set
        // alone and not from ticks left by the call before.
        MainActivity main = selfTest(1, 2, 3);
        assertEquals(79, trouble().lastscore); // group 1 only: 95 - 16
        ResultActivity res = openResult(main);
        assertEquals(75, retest(res, 1, 2, 4)); // 85 + 0.15 * -11 - 8
        assertEquals(62, retest(res, 3, 4, 8)); // 75 + 0.15 * -5 + 0.25 * -8 - 10
        assertEquals(40, retest(res, 7, 8, 9, 10)); // 65 + 0.35 * -22 - 30 = 27.3, MinScore floor
        assertEquals(95, retest(res)); // nothing ticked
    }

    @Test
    public void tipTextBranches() throws Exception {
        ResultActivity res = openResult(selfTest(4, 6));
        // score 70 (at Property_JudgePoint, heavier wording); 火 0.3 and 寒 0.125 give 交 alone
        assertEquals("根据自测结果，您目前寒热交错明显。\n\n交：寒与火并存，常见上热下寒，既怕冷又易上火。调理宜温清并用，不可一味进补或清火。\n\n"
                + res.getString(R.string.ResultController_tips3), res.tipTitle.getText().toString());
        // Scores 70 and 78 both end with tips3; with nothing ticked, 95 uses tips5 and tipsDetail5
        // alone, with no lead or property text.
        assertEquals(78, retest(res, 5));
        assertEquals("根据自测结果，您目前略有寒象。\n\n寒：阳气偏弱，怕冷，手脚易凉，喜热饮，遇冷后不适加重。宜注意保暖，少吃生冷。\n\n"
                + res.getString(R.string.ResultController_tips3), res.tipTitle.getText().toString());
        assertEquals(95, retest(res));
        assertEquals(res.getString(R.string.ResultController_tips5), res.tipTitle.getText().toString());
        assertEquals(res.getString(R.string.ResultController_tipsDetail5), res.tipDetail.getText().toString());
    }

    @Test
    public void treatmentCountAndReminderTimes() throws Exception {
        MainActivity main = selfTest(1);
        // score 89 > 75: two of the three matching treatments
        assertEquals(Arrays.asList("101  7:30", "102 12:00"), plan());
        ResultActivity res = openResult(main);
        // score 64: TreamentDoCount (3); 103, 101 (3 - 1 chosen before), 102: the third day time
        // 21:30 becomes 13:00
        assertEquals(64, retest(res, 3, 8));
        // Each retest leaves only its own treatments stored, as the next plan shows by dropping
        // 102 and 103.
        assertEquals(Arrays.asList("101 12:00", "102 13:00", "103  7:30"), plan());
        // score 75: three; 101 (7 - 2), 104 (night, 4), 105 (2) ahead of 102 (2 - 2)
        assertEquals(75, retest(res, 1, 2, 4));
        assertEquals(Arrays.asList("101  7:30", "104 21:30", "105 12:00"), plan());
    }

    @Test
    public void repeatedSubmitOfSameTags() throws Exception {
        ResultActivity res = openResult(selfTest(1, 4, 7, 9));
        // the same tags a minute later: the stored score, nothing saved
        setLastTestTime(60 * 1000L);
        assertEquals(43, retest(res, 1, 4, 7, 9));
        assertEquals(1, app.database.myTestResultDao.countOf());
        assertEquals(Arrays.asList("101  7:30", "103 12:00", "104 21:30"), plan());
        // the same tags an hour later: a new result, each treatment less its selectedCount
        setLastTestTime(3600 * 1000L);
        assertEquals(43, retest(res, 1, 4, 7, 9));
        assertEquals(2, app.database.myTestResultDao.countOf());
        assertEquals(Arrays.asList("101  7:30", "102 12:00", "104 21:30"), plan());
        // Read in id order, the counts are the earlier 1, 0, 1, 1, 0 plus one for each of 101, 102
        // and 104, so the resubmit a minute later added nothing.
        assertEquals(Arrays.asList(2, 1, 1, 2, 0), selectedCounts());
    }

    /**
     * btn_right opens the result screen with request code 1001; the request intent is kept in
     * resultRequest and the screen is built from it.
     */
    private ResultActivity openResult(MainActivity main) {
        main.findViewById(R.id.btn_right).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        resultRequest = started.intent;
        ResultActivity res = Robolectric.buildActivity(ResultActivity.class, started.intent).setup().get();
        idle();
        return res;
    }

    /** Retest from the result screen: ticks exactly the given tags, submits; the score sent back. */
    private int retest(ResultActivity res, Integer... tagIds) {
        res.findViewById(R.id.btn_retest).performClick();
        ShadowActivity.IntentForResult started = shadowOf(res).getNextStartedActivityForResult();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, started.intent).setup().get();
        List<Integer> wanted = Arrays.asList(tagIds);
        List<Integer> clicks = new ArrayList<Integer>();
        // Collects the ids whose checked state differs from the wanted set before any click, so
        // each is toggled once; rows in every section count, whether the group is shown or not.
        for (int group = 0; group < test.sections.size(); group++) {
            for (TroubleTest row : test.sections.get(group).second) {
                if (row.checked != wanted.contains(row.tagID)) {
                    clicks.add(row.tagID);
                }
            }
        }
        tick(test, clicks.toArray(new Integer[0]));
        submitTo(res, test, started.intent);
        // Gives -1 if the test's result intent has no score extra.
        return shadowOf(test).getResultIntent().getIntExtra("score", -1);
    }

    /**
     * Submits, lets the test finish, then hands its result code and intent to the caller under the
     * original request; the second idle lets the caller's handling complete before the asserts.
     */
    private static void submitTo(Activity res, TestActivity test, Intent request) {
        test.findViewById(R.id.btn_submit).performClick();
        idle();
        shadowOf(res).receiveResult(request, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        idle();
    }

    /**
     * Every test here works only with the first trouble row.
     */
    private MyTrouble trouble() throws Exception {
        return app.database.myTroubleDao.queryForAll().get(0);
    }

    /**
     * Backdates the stored lastTestTime by ago milliseconds and saves it, so the next submit sees
     * a test from that long ago.
     */
    private void setLastTestTime(long ago) throws Exception {
        MyTrouble trouble = trouble();
        trouble.lastTestTime = new Date(System.currentTimeMillis() - ago);
        app.database.myTroubleDao.update(trouble);
    }

    /** The stored treatments as "id doTime", by id. */
    private List<String> plan() throws Exception {
        List<String> plan = new ArrayList<String>();
        for (MyTreatment treatment : app.database.myTreatmentDao.queryBuilder().orderBy("ZTREATMENTID", true).query()) {
            // doTime keeps a leading space for single-digit hours, as in " 7:30", so id 101 reads
            // "101  7:30" with two spaces.
            plan.add(treatment.treatmentID + " " + treatment.doTime);
        }
        return plan;
    }

    private List<Integer> selectedCounts() throws Exception {
        List<Integer> counts = new ArrayList<Integer>();
        for (Treatment treatment : app.database.treatmentDao.queryBuilder().orderBy("ZTREATMENTID", true).query()) {
            counts.add(treatment.selectedCount);
        }
        return counts;
    }

    private static List<String> scoreImages(ResultActivity res) {
        List<String> names = new ArrayList<String>();
        ViewGroup score = (ViewGroup) res.scoreView.findViewById(R.id.layout_score);
        for (int i = 0; i < score.getChildCount(); i++) {
            // Only children with a background count, and each name comes from the resource id the
            // drawable was created from.
            if (score.getChildAt(i).getBackground() != null) {
                names.add(res.getResources().getResourceEntryName(
                        shadowOf(score.getChildAt(i).getBackground()).getCreatedFromResId()));
            }
        }
        return names;
    }

    private static List<Integer> tagIds(List<Tag> tags) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Tag tag : tags) {
            ids.add(tag.tagID);
        }
        return ids;
    }

    private static List<String> tagNames(List<TroubleTest> rows) {
        List<String> names = new ArrayList<String>();
        for (TroubleTest row : rows) {
            names.add(row.tag);
        }
        return names;
    }
}
