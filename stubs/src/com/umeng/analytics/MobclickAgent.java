// Stand-in for the Umeng analytics SDK's MobclickAgent, which is not served by any public
// repository. It is a deliberate stand-in, not a defect: it keeps only the members the app calls
// and does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /** Stand-in: does nothing (the SDK would report uncaught errors). */
    public static void onError(Context context) {
    }

    /** Stand-in: does nothing. */
    public static void setDebugMode(boolean debug) {
    }
}
