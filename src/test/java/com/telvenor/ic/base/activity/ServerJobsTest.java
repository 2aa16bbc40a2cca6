/*
 * Exercises the app's network jobs against a local HTTP server: uploads after a self-test and
 * their retry on a later start, the advice row, banners, the download alert and the web screen's
 * error pages. The server object records every request in received and every upload it took in
 * accepted. The tests compare those lines with the sync status of the stored rows, which reads 1
 * once an upload is accepted and -1 while it is pending. deviceId, network and serveBanner set the
 * device id, connectivity and served data before the flow runs, and drain empties the
 * started-activity queue so the next read sees the intent a click caused.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.AppHost;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** The jobs that talk to the stand-in server, from the app's start. */
public class ServerJobsTest extends AppHost {

    /**
     * Set as ANDROID_ID by deviceId; the uploads must carry it in a request path and in the record
     * body.
     */
    private static final String UDID = "a1b2c3d4e5f60718";
    /**
     * The query the advice link must carry after selfTest(1, 2, 4): tags in ticked order, then the
     * propertys list, kept percent-encoded.
     */
    private static final String ADVICE_PARAM = "tags=1,2,4&propertys=%E7%81%AB,%E5%AF%92,%E6%B9%BF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A device has an ANDROID_ID; Robolectric's has none. */
    private void deviceId() {
        // The app reads the id from these secure settings, so it has to be set before any flow
        // that uploads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
    }

    /** The user's statuses of user, trouble, test result and records, in that order. */
    private List<Integer> statuses() throws Exception {
        List<Integer> list = new ArrayList<Integer>();
        // Rows are read table by table in this order, so three entries are user, trouble and
        // result, and a fourth is the record.
        for (User row : app.database.userDao.queryForAll()) list.add(row.status);
        for (MyTrouble row : app.database.myTroubleDao.queryForAll()) list.add(row.status);
        for (MyTestResult row : app.database.myTestResultDao.queryForAll()) list.add(row.status);
        for (MyRecord row : app.database.myRecordDao.queryForAll()) list.add(row.status);
        return list;
    }

    /** Opens the first task from the main screen and presses its finish button. */
    private void finishFirstTask(MainActivity main) {
        // Drains first, so next(main) gets the treatment screen started by the row click and not
        // the screens the self-test started.
        drain(main);
        row(main, 0).performClick();
        TreatmentActivity treatment = next(main);
        treatment.findViewById(R.id.btn_finish).performClick();
        idle();
    }

    private static View row(MainActivity main, int child) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.mainlistview);
        // Builds the child view straight from the adapter with no view to reuse, so it reflects
        // the adapter's current data.
        return list.getExpandableListAdapter().getChildView(0, child, false, null, list);
    }

    private static void drain(Activity activity) {
        // The loop body is empty because each call itself takes one intent off the queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private List<String> accepted() {
        List<String> paths = new ArrayList<String>();
        // Keeps the part before " {", the method and path; every accepted line must contain it, or
        // indexOf gives -1 and substring throws.
        for (String line : server.accepted) paths.add(line.substring(0, line.indexOf(" {")));
        return paths;
    }

    /**
     * The three uploads a submit sends, in the order the server must accept them.
     */
    private static final List<String> UPLOADS = Arrays.asList("POST /iC/User",
            "POST /iC/User/" + UDID + "/TroubleInfo", "POST /iC/UserTestInfo");

    @Test
    public void uploadsAfterTestReachServerAndRowsTurnToOne() throws Exception {
        deviceId();
        startServer();
        MainActivity main = selfTest(1, 2, 4);
        assertEquals(UPLOADS, accepted());
        // The test-info body carries trouble 1, the ticked ids as a JSON array string, and score
        // 75.
        assertTrue(server.accepted.get(2), server.accepted.get(2).contains(
                "troubleID=1, testTime=") && server.accepted.get(2).contains("tagIDs=\"[1,2,4]\", score=75"));
        assertEquals(UDID, app.database.userDao.queryForAll().get(0).udid);
        assertEquals(Arrays.asList(1, 1, 1), statuses());

        finishFirstTask(main);
        // Finishing a task sends a record whose body still says status=-1, while the stored row
        // turns to 1 once the server accepts it.
        assertTrue(server.accepted.get(3), server.accepted.get(3).startsWith(
                "POST /iC/UserTreatmentRecorder {UDID=" + UDID + ", troubleID=1, doTime="));
        assertTrue(server.accepted.get(3).endsWith("treatmentID=101, status=-1}"));
        assertEquals(Arrays.asList(1, 1, 1, 1), statuses());
    }

    @Test
    public void withServerStoppedRowsStayUnsyncedAndGoOnNextStart() throws Exception {
        deviceId();
        MainActivity main = selfTest(1, 2, 4);
        finishFirstTask(main);
        // With no server every row stays -1; a later launch with the server up sends the three
        // uploads, then the record, and all four rows turn to 1.
        assertEquals(Arrays.asList(-1, -1, -1, -1), statuses());

        startServer();
        launch();
        List<String> expected = new ArrayList<String>(UPLOADS);
        expected.add("POST /iC/UserTreatmentRecorder");
        assertEquals(expected, accepted());
        assertTrue(server.accepted.get(2), server.accepted.get(2).contains("troubleID=1,"));
        assertEquals(Arrays.asList(1, 1, 1, 1), statuses());
    }

    @Test
    public void refusedUploadsStayUnsynced() throws Exception {
        startServer();
        selfTest(1, 2, 4); // no ANDROID_ID: the uploads lack their UDID
        boolean refused = false;
        for (String line : server.received) {
            // received lines read "METHOD path query -> code body". With no device id the UDID
            // parameter is empty, and a 200 reply whose status is "0" still leaves every row at
            // -1.
            refused |= line.startsWith("POST /iC/User UDID&suid=-1&") && line.endsWith("-> 200 {\"status\":\"0\"}");
        }
        assertTrue(server.received.toString(), refused);
        assertEquals(Arrays.asList(-1, -1, -1), statuses());
    }

    @Test
    public void mainScreenShowsLastAdviceOnceAndOpensItWithParams() throws Exception {
        deviceId();
        startServer();
        MainActivity main = selfTest(1, 2, 4);
        // The advice row sits in group 0 right after the task rows, at position treatments.size().
        View advice = row(main, main.treatments.size());
        assertEquals("宜吃食材：山药小米粥", ((TextView) advice.findViewById(R.id.text_advice_title)).getText().toString());
        assertEquals(3, app.database.adviceInfoDao.countOf());
        // a tip row handed back for reuse
        View reused = main.adapter.getChildView(0, main.treatments.size(), false,
                main.adapter.getChildView(1, 0, true, null, main.mainListView), main.mainListView);
        // Handing in a view made for group 1 as the one to reuse still yields an advice row with
        // its title.
        assertEquals("宜吃食材：山药小米粥", ((TextView) reused.findViewById(R.id.text_advice_title)).getText().toString());
        drain(main);
        advice.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        final String url = "http://hi.example/pages/advice/shicai.html?" + ADVICE_PARAM;
        assertEquals(url, intent.getStringExtra("url"));

        final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return url.equals(shadowOf(web.webView).getLastLoadedUrl());
            }
        }, 1100);
        // The server has also seen a HEAD for the page path, without the query, answered 200.
        assertTrue(server.received.contains("HEAD hi.example/pages/advice/shicai.html -> 200"));

        launch();
        // A relaunch adds no advice rows.
        assertEquals(3, app.database.adviceInfoDao.countOf());
    }

    /** Serves a copy of the data folder whose banner.json holds the given banner of app 2. */
    private void serveBanner(String type, String link) throws Exception {
        final Path from = new File("stubs/server/data").toPath();
        final Path to = tmp.getRoot().toPath();
        // Files.walk visits each directory before its contents, so directories exist before files
        // are copied into them; the walk's root maps onto the temporary root itself.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Replaces banner.json with one entry, key 2, whose banner has the given type and link and
        // a fixed image URL.
        String json = "{\"2\": {\"banner\": {\"type\": \"" + type + "\", "
                + "\"img\": \"http://img.images.example/data/banner/banner1.png\", \"link\": \"" + link + "\"}}}";
        Files.write(to.resolve("banner.json"), json.getBytes(StandardCharsets.UTF_8));
        // Serves the copy on port 80 in place of startServer, so a test uses one or the other.
        server = StubServer.start(80, to.toFile());
    }

    private View shownBanner(MainActivity main) throws Exception {
        final View frame = main.headerView.findViewById(R.id.banner_frameLayout);
        // Waits up to 1100 for the banner frame to become visible, then requires its image to have
        // a drawable; draining makes the caller's click the next start read.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return frame.getVisibility() == View.VISIBLE;
            }
        }, 1100);
        ImageView image = (ImageView) main.headerView.findViewById(R.id.banner);
        assertNotNull(image.getDrawable());
        drain(main);
        return image;
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a Wi-Fi network that is available in both cases but connected only when asked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void bannerOfType4ShowsImageAndOpensLinkInWebView() throws Exception {
        startServer();
        MainActivity main = selfTest(1);
        View banner = shownBanner(main);
        banner.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://hi.example/pages/banner.html", intent.getStringExtra("url"));
        network(false);
        banner.performClick();
        // With no connection, the same banner click opens the bundled disconnect page instead of
        // the link.
        assertEquals("file:///android_asset/disconnect.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void bannerOfType6OpensLinkWithActionView() throws Exception {
        serveBanner("6", "http://hi.example/pages/banner.html");
        MainActivity main = selfTest(1);
        shownBanner(main).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Type 6 sends the banner link as ACTION_VIEW data instead of opening the web screen.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://hi.example/pages/banner.html", intent.getDataString());
    }

    @Test
    public void downloadAlertShowsOncePerIdAndOkOpensLink() throws Exception {
        startServer();
        final MainActivity main = selfTest(1);
        // Waits for the alert's download icon to get a drawable before checking the dialog.
        await(new Callable<Boolean>() {
            public Boolean call() {
                ImageView icon = (ImageView) main.alertDialog.getView().findViewById(R.id.imageview_download_icon);
                return icon.getDrawable() != null;
            }
        }, 1100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本下载", ((TextView) dialog.findViewById(R.id.textview_title)).getText().toString());
        drain(main);
        // OK starts ACTION_VIEW on the download link and dismisses the dialog.
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://hi.example/download/app.apk", intent.getDataString());
        assertTrue(!dialog.isShowing());

        // A second launch gets banner data again but builds no alert for the download already
        // shown.
        MainActivity again = launch();
        assertNotNull(again.bannerResult);
        assertNull(again.alertDialog);
    }

    /** The web screen a push for a type 4 link opens through the launcher, once its page is loaded. */
    private WebViewActivity pushed(String link) throws Exception {
        // A launcher intent with the push's type 4 and link extras. The loop skips other started
        // screens until it reaches the WebViewActivity intent, and it throws on a null intent if
        // none was started.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.setClassName(app, MainActivity.class.getName());
        launcher.putExtra("type", "4");
        launcher.putExtra("link", link);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(WebViewActivity.class.getName()));
        drain(main);
        final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Stops waiting once the page loads something or the web screen hands the link to
                // another activity, as it does for an apk link.
                return shadowOf(web.webView).getLastLoadedUrl() != null || shadowOf(web).peekNextStartedActivity() != null;
            }
        }, 1100);
        return web;
    }

    @Test
    public void webViewShowsErrorPageOnMissingPageOfflinePageAndHandsApkOn() throws Exception {
        network(false);
        // Offline, the web screen loads the bundled disconnect page; online, a missing page gives
        // the bundled error page; and an apk link is handed on as ACTION_VIEW with nothing loaded.
        assertEquals("file:///android_asset/disconnect.html",
                shadowOf(pushed("http://hi.example/pages/banner.html").webView).getLastLoadedUrl());
        network(true);
        startServer();
        assertEquals("file:///android_asset/errorPage.html",
                shadowOf(pushed("http://hi.example/pages/none.html").webView).getLastLoadedUrl());
        WebViewActivity web = pushed("http://hi.example/download/app.apk");
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://hi.example/download/app.apk", intent.getDataString());
        assertNull(shadowOf(web.webView).getLastLoadedUrl());
    }
}
