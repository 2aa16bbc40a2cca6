// Stand-in for the Xiaomi push SDK's MiPushClient, which is not served by any public repository.
// It is a deliberate stand-in, not a defect: registerPush only records that it was called.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    /** Whether registerPush has been called. */
    public static boolean registered;

    /** Stand-in: records the registration and does nothing else. */
    public static void registerPush(Context context, String appId, String appKey) {
        registered = true;
    }
}
