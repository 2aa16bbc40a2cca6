package com.telvenor.ic.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The application's manifest meta-data.
 */
public final class MetaDataUtils {

    private MetaDataUtils() {
    }

    /**
     * The string value of the application's meta-data entry; null when it cannot be read.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // getString gives null for an absent key, and also for a value stored as a number or
            // boolean.
            return info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
