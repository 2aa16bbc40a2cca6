/*
 * Drives the emergency-relief flow through Robolectric. It starts at the main screen's sos button,
 * goes to the list of problems, then to one problem's methods and to each method's own screen. The
 * first test checks texts, row backgrounds and icons. It then opens the three kinds of method: a
 * treatment with its play screen, and two template pages whose HTML is read back from their
 * WebView. The second test edits the database before launch, because the screens read the method
 * types and remedies when they are built. clickRow and html are the steps both tests share.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppHost;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.SosInfo;

import org.junit.Test;

import java.util.Arrays;

public class SosTest extends AppHost {

    @Test
    public void sosEntryListsItsMethodsAndOpensEachType() {
        MainActivity main = selfTest(1, 4);
        main.findViewById(R.id.sos).performClick();
        SosActivity sos = next(main);
        // Only texts 1 to 4 are compared, so text 0 and anything after the second problem row can
        // change without failing the test.
        assertEquals(Arrays.asList("急症缓解", "选择你现在的不适，查看应对方法", "躺下一小时还睡不着", "半夜醒来心慌睡不着"),
                texts(sos).subList(1, 5));

        // Position 1 is the first problem, because clickRow counts the list header as row 0.
        SosMethodListActivity methods = clickRow(sos, R.id.soslist, 1);
        // Texts 2 to 6 are the problem name, its hint and the three method names, in row order.
        assertEquals(Arrays.asList("躺下一小时还睡不着", "先别着急，试试下面的方法让身体放松下来。", "睡前按揉安眠穴", "酸枣仁茶", "百合莲子粥"),
                texts(methods).subList(2, 7));
        ListView list = (ListView) methods.findViewById(R.id.sosmethodlist);
        // One pair per method row, in row order: the row's own background and its logo's
        // background. The first and last rows get their own edge backgrounds, and the middle row
        // gets the treatment background.
        int[][] looks = {{R.drawable.sosmethod_list_first_background, R.drawable.cell_icon_match},
                {R.drawable.sos_treatment_background, R.drawable.cell_icon_pianfang},
                {R.drawable.sosmethod_list_last_background, R.drawable.cell_icon_shicai}};
        for (int i = 0; i < looks.length; i++) {
            // i + 1 skips the header at adapter position 0. Passing a null convertView asks the
            // adapter for a row without reusing an old view.
            View row = list.getAdapter().getView(i + 1, null, list);
            // getCreatedFromResId gives the resource id the drawable was loaded from, so rows are
            // compared by resource rather than by drawable object.
            assertEquals(looks[i][0], shadowOf(row.getBackground()).getCreatedFromResId());
            assertEquals(looks[i][1], shadowOf(row.findViewById(R.id.logo).getBackground()).getCreatedFromResId());
        }

        // the treatment in SOS mode: no footer, the tags of the last self-test
        TreatmentActivity treatment = clickRow(methods, R.id.sosmethodlist, 1);
        // GONE, not INVISIBLE: in SOS mode the footer takes no space at all.
        assertEquals(View.GONE, treatment.findViewById(R.id.layout_footer).getVisibility());
        assertTrue(texts(treatment).containsAll(Arrays.asList("睡前按揉安眠穴", "入睡慢")));
        treatment.findViewById(R.id.btn_play).performClick();
        TreatmentPlayActivity play = next(treatment);
        ViewGroup dots = (ViewGroup) play.findViewById(R.id.viewGroup);
        // The step images show. The countdown is INVISIBLE, so it keeps its space, and there is
        // one indicator dot per step, two here.
        assertEquals(View.VISIBLE, play.findViewById(R.id.imagegroup).getVisibility());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.text_time).getVisibility());
        assertEquals(2, dots.getChildCount());
        ((ViewPager) play.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Moving the pager to page 1 updates the title to step 2 of 2 and moves the focused dot
        // from the first child to the second.
        assertEquals("第2步 / 共2步", ((TextView) play.findViewById(R.id.text_title)).getText().toString());
        assertEquals(R.drawable.page_indicator_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.page_indicator, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        // Rows 2 and 3 open template pages; html reads the HTML each one passed to its WebView.
        String pianfang = html(clickRow(methods, R.id.sosmethodlist, 2));
        assertTrue(pianfang.contains("<h1>酸枣仁茶</h1>") && pianfang.contains("<p>孕妇慎用</p>"));
        String yaoshan = html(clickRow(methods, R.id.sosmethodlist, 3));
        assertTrue(yaoshan.contains("<h1>百合莲子粥</h1>") && yaoshan.contains("<p>脾胃虚寒者少食</p>"));
        // No "{{" left means every placeholder in both templates was replaced.
        assertFalse(pianfang.contains("{{") || yaoshan.contains("{{"));
    }

    @Test
    public void missingRemedyRendersEmptyTemplateAndUnknownTypeOpensNothing() throws Exception {
        // Emptying the remedy table before launch leaves the row-2 method with no data to fill its
        // template.
        app.database.pianFangDao.deleteBuilder().delete();
        SosInfo entry = app.database.sosInfoDao.queryForAll().get(0);
        // The third method (row 3) gets a type no screen handles. The update must be stored before
        // launch so the lists read it.
        entry.method[2].type = "video";
        app.database.sosInfoDao.update(entry);

        MainActivity main = launch();
        main.findViewById(R.id.sos).performClick();
        SosMethodListActivity methods = clickRow(next(main), R.id.soslist, 1);
        String empty = html(clickRow(methods, R.id.sosmethodlist, 2));
        // Missing values still replace their placeholders, so the title and the paragraph render
        // empty rather than raw.
        assertTrue(empty.contains("<h1></h1>") && empty.contains("<h2>功效</h2>\n<p></p>"));
        assertFalse(empty.contains("{{"));

        // Clearing earlier started activities means a null from clickRow can only come from this
        // click starting nothing.
        shadowOf(app).clearNextStartedActivities();
        assertNull(clickRow(methods, R.id.sosmethodlist, 3));
    }

    /** Clicks the list row at the position (the header is row 0) and brings up what it opened. */
    private <T extends Activity> T clickRow(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // performItemClick needs a row view. The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(screen);
    }

    private static String html(TemplateWebViewActivity page) {
        // The WebView is taken as the first child of layout_webview, so the page has to add it
        // there before any other view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(R.id.layout_webview)).getChildAt(0);
        // data is the HTML string of the last loadDataWithBaseURL call the shadow recorded.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
