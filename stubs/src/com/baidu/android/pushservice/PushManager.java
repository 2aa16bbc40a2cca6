// Stand-in for the Baidu push SDK's PushManager, which is not served by any public repository.
// It is a deliberate stand-in, not a defect: it keeps only the members the app calls and does
// nothing.
package com.baidu.android.pushservice;

import android.app.Activity;

public class PushManager {

    /** Stand-in: does nothing. */
    public static void activityStarted(Activity activity) {
    }

    /** Stand-in: does nothing. */
    public static void activityStoped(Activity activity) {
    }
}
