// Stand-in for the Umeng share SDK's UMServiceFactory, which is not served by any public
// repository. It is a deliberate stand-in, not a defect: it hands out UMSocialService stand-ins
// that share nothing.
package com.umeng.socialize.controller;

public class UMServiceFactory {

    /** Stand-in: a new UMSocialService stand-in for the descriptor. */
    public static UMSocialService getUMSocialService(String descriptor, RequestType requestType) {
        return new UMSocialService(descriptor, requestType);
    }
}
