// Stand-in for the Umeng update SDK's UmengUpdateAgent, which is not served by any public
// repository. It is a deliberate stand-in, not a defect: it keeps only the member the app calls
// and does nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /** Stand-in: does nothing (the SDK would check for a newer version of the app). */
    public static void update(Context context) {
    }
}
