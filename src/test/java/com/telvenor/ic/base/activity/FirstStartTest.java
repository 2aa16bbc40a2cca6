/*
 * Checks the first launch on a fresh install. The main screen starts TestActivity for a result,
 * flagged FIRST and with request code 1002. That screen lists the bundled tags in three titled
 * groups, in a fixed order, and shows the greeting.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telvenor.ic.base.AppHost;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.TroubleTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirstStartTest extends AppHost {

    @Test
    public void freshStartOpensFirstSelfTestWithBundledTags() {
        MainActivity main = launch();

        // The test screen is built from the very intent the main screen started, as the system
        // would deliver it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TestActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("FIRST", false));
        assertEquals(1002, started.requestCode);

        TestActivity test = Robolectric.buildActivity(TestActivity.class, started.intent).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) test.findViewById(R.id.testlistview))
                .getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        List<List<String>> groups = new ArrayList<List<String>>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Titles come from the activity's sections at the same index as the adapter's group,
            // so the two lists must stay aligned.
            titles.add(test.sections.get(group).first);
            List<String> tags = new ArrayList<String>();
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                tags.add(((TroubleTest) adapter.getChild(group, child)).tag);
            }
            groups.add(tags);
        }
        // The fourth group stays hidden until a third-group tag is ticked.
        assertEquals(Arrays.asList(test.getString(R.string.TestController_DescForTagType1),
                test.getString(R.string.TestController_DescForTagType2),
                test.getString(R.string.TestController_DescForTagType3)), titles);
        // The exact tags of each group, in the adapter's child order.
        assertEquals(Arrays.asList(
                Arrays.asList("躺下后半小时以上才能入睡", "夜里梦多，醒来记得梦境", "醒后仍觉得困倦乏力"),
                Arrays.asList("手脚冰凉，被窝总是暖不热", "半夜容易醒，醒后难再入睡", "睡前口干、心烦"),
                Arrays.asList("几乎整夜睡不着", "睡眠中容易惊醒、心慌")), groups);
        // texts keeps only visible, non-empty TextViews, so this also proves the greeting is on
        // screen.
        assertTrue(texts(test).contains(test.getString(R.string.hello)));
    }
}
