package com.telvenor.ic.base;

import android.app.Activity;

import org.junit.Test;

import stubs.StubServer;

import java.io.File;

/**
 * The app's start: `mvn -q test -Dtest=AppLauncher`. The stand-in server answers for the app's
 * hosts; the launcher activity comes up as on a device, then each screen it opens, and the texts
 * of every screen are printed.
 */
public class AppLauncher extends AppHost {

    @Test
    public void start() throws Exception {
        // Held in a local rather than by startServer(), so the finally block below stops it even
        // when a screen fails.
        StubServer server = StubServer.start(80, new File("stubs/server/data"));
        try {
            Activity screen = launch();
            // Follows each screen to the one it started, until a screen starts none.
            while (screen != null) {
                System.out.println("== " + screen.getClass().getSimpleName());
                for (String text : texts(screen)) {
                    System.out.println(text);
                }
                screen = next(screen);
            }
        } finally {
            server.stop();
        }
    }
}
