package com.telvenor.ic.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TestActivity;
import com.telvenor.ic.base.database.MainDatabaseHelper;
import com.telvenor.ic.base.model.TroubleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runs the app as the device would: Robolectric creates TelvenorApplication from the manifest,
 * then activities are brought up from the intents the app starts. AsyncTasks run their
 * background part at once, their result on the next idle of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected TelvenorApplication app;
    /** Set by {@link #startServer()}, stopped after the test. */
    protected StubServer server;

    @Before
    public void setUpHost() {
        app = (TelvenorApplication) RuntimeEnvironment.getApplication();
        // Each AsyncTask's background work runs on the calling thread straight away; only its
        // result waits for the main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** The database helper and the settings are process-wide singletons: the next test starts clean. */
    @After
    public void tearDownHost() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Closed before the field is cleared, so this helper's connection is not left open when
        // getInstance builds a new one.
        MainDatabaseHelper.getInstance(app).close();
        clearStatic(MainDatabaseHelper.class, "instance");
        clearStatic(SharedConfig.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works because the fields are static.
        field.set(null, null);
    }

    /** The stand-in server on port 80, where stubs/hosts sends the app's server names. */
    protected StubServer startServer() throws Exception {
        server = StubServer.start(80, new File("stubs/server/data"));
        return server;
    }

    /**
     * A fresh start's first self-test as a user takes it: the launcher opens the test, the rows of
     * the given tag ids are ticked, submit is pressed and the main screen gets the test's result.
     * Returns the main screen; the screens the test and the main screen opened after it are left
     * for {@link #next(Activity)}.
     */
    protected MainActivity selfTest(Integer... tagIds) {
        MainActivity main = launch();
        // The first self-test is started for a result, so it is taken from the for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // the same start is listed among the plain started activities too: taken here
        shadowOf(main).getNextStartedActivity();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, started.intent).setup().get();
        tick(test, tagIds);
        test.findViewById(R.id.btn_submit).performClick();
        // Lets the work posted by submit finish before the result is read.
        idle();
        // The result is handed to the main screen here, because the two activities are built
        // separately.
        shadowOf(main).receiveResult(started.intent, shadowOf(test).getResultCode(),
                shadowOf(test).getResultIntent());
        idle();
        return main;
    }

    /** Ticks the rows of the given tag ids, group by group, as a user clicks them. */
    protected static void tick(TestActivity test, Integer... tagIds) {
        List<Integer> wanted = Arrays.asList(tagIds);
        ExpandableListView listView = (ExpandableListView) test.findViewById(R.id.testlistview);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        // the group count grows when the first third-group row is ticked
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // Rows are matched by tagID, not by their position in the group.
                if (wanted.contains(((TroubleTest) adapter.getChild(group, child)).tagID)) {
                    // A fresh row view is built only so it can be passed to the click handler.
                    View row = adapter.getChildView(group, child, false, null, listView);
                    // The last argument, child, is passed as the row id.
                    test.onChildClick(listView, row, group, child, child);
                }
            }
        }
    }

    /** The launcher activity, brought up from the launcher intent. */
    protected MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets work posted during start-up finish before the screen is read.
        idle();
        return main;
    }

    /** Brings up the activity that {@code from} started last, or null when it started none. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        // The intent is consumed by this call, so the same start is not brought up twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Only explicit intents are handled, because the class comes from the intent's
            // component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits, at most five seconds, for work that answers from other threads (image loads, page
     * checks), idling the main looper by idleMillis between looks; then asserts it is done.
     */
    protected static void await(Callable<Boolean> done, long idleMillis) throws Exception {
        // 100 looks with a 50 ms sleep each give the five seconds. idleFor moves the looper's
        // clock, not the wall clock.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
        }
        // Checked once more after the loop, so a finish on the last look still passes and a
        // timeout fails here.
        assertTrue(done.call());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the activity shows, in screen order. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out of the list.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks depth-first with children in index order, which is taken as screen order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
