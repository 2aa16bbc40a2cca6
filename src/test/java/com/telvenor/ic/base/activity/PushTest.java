/*
 * Checks how a push broadcast whose JSON body carries type, contentId and link reaches the main
 * screen, and what that screen opens next for each type. push() sends the broadcast and asserts
 * that the receiver starts MainActivity with all three fields copied into string extras. It then
 * builds that activity from the same intent, and each test reads what the activity starts.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvenor.ic.base.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class PushTest extends AppHost {

    private static final String LINK = "https://hi.example/pages/news.html";

    @Test
    public void pushOpensMainScreenAndItsPage() throws Exception {
        selfTest(1, 4);
        MainActivity main = push("4", LINK);
        assertTrue(texts(main).contains("睡前按揉安眠穴"));
        // With type 4 and an http link, the main screen starts a WebViewActivity whose url extra
        // is the pushed link unchanged.
        WebViewActivity page = next(main);
        assertEquals(LINK, page.getIntent().getStringExtra("url"));
        // the page checks the link on its own thread, then loads it on the main thread
        final WebViewActivity shown = page;
        // The wait only checks that some URL has loaded, so a wrong URL fails on the assertEquals
        // below with both values shown, not as a timeout.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(shown.webView).getLastLoadedUrl() != null;
            }
        }, 200);
        assertEquals(LINK, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void pushTypesOpenLinkOrJustTheMainScreen() {
        selfTest(1, 4);
        MainActivity main = push("6", "http://hi.example/app.apk");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://hi.example/app.apk", view.getDataString());

        // A type 4 link with the market scheme and a type 1 push each start nothing on the
        // application after the main screen, which push() has already taken off the queue.
        push("4", "market://details?id=x");
        assertNull(shadowOf(app).getNextStartedActivity());
        main = push("1", LINK);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(texts(main).contains("睡前按揉安眠穴"));
    }

    /** A push message as the manifest's receiver takes it; returns the main screen it opens. */
    private MainActivity push(String type, String link) {
        // Clears starts left by earlier steps, so the intent read below is the one this broadcast
        // caused.
        shadowOf(app).clearNextStartedActivities();
        String body = "{\"type\":\"" + type + "\",\"contentId\":\"12\",\"link\":\"" + link + "\"}";
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("content", body));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(type, opened.getStringExtra("type"));
        assertEquals("12", opened.getStringExtra("contentId"));
        assertEquals(link, opened.getStringExtra("link"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        idle();
        return main;
    }
}
