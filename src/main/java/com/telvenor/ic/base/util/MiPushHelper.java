package com.telvenor.ic.base.util;

import android.app.Application;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Registers the app with the push client.
 */
public final class MiPushHelper {

    /** Placeholder; the real id comes from the push console. */
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    /** Placeholder; the real key comes from the push console. */
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private MiPushHelper() {
    }

    public static void initMiPush(Application application) {
        // Registers with APP_ID and APP_KEY. Registration finishes asynchronously; its result
        // reaches the push client's receiver, not this call.
        MiPushClient.registerPush(application, APP_ID, APP_KEY);
    }
}
