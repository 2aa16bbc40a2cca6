// Stand-in for the Umeng share SDK's UMSocialService, which is not served by any public
// repository. It is a deliberate stand-in, not a defect: it shares nothing, it keeps and prints
// what it is handed so that a test can read it.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

public class UMSocialService {

    /** The content handed to the last setShareContent, on any instance. */
    public static String lastShareContent;

    /**
     * The last openShare/openUserCenter call, on any instance: "openShare(false)",
     * "openShare(true)" or "openUserCenter".
     */
    public static String lastCall;

    public final String descriptor;
    public final RequestType requestType;
    public String shareContent;

    UMSocialService(String descriptor, RequestType requestType) {
        this.descriptor = descriptor;
        this.requestType = requestType;
    }

    /** Stand-in: keeps and prints the content. */
    public void setShareContent(String content) {
        shareContent = content;
        lastShareContent = content;
        System.out.println("[UMSocialService stand-in] setShareContent: " + content);
    }

    /** Stand-in: records and prints the call; opens no share panel. */
    public void openShare(Context context, boolean forceLogin) {
        lastCall = "openShare(" + forceLogin + ")";
        System.out.println("[UMSocialService stand-in] openShare(" + forceLogin + "): " + shareContent);
    }

    /** Stand-in: records and prints the call; opens no user center. */
    public void openUserCenter(Activity activity) {
        lastCall = "openUserCenter";
        System.out.println("[UMSocialService stand-in] openUserCenter: " + descriptor);
    }
}
