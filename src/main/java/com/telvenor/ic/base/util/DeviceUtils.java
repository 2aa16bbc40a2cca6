package com.telvenor.ic.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.telvenor.ic.base.R;

/**
 * Device id and installed-app checks.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        // The value changes after a factory reset. From Android 8 it also differs between apps
        // signed with different keys.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Whether the app that the download alert offers (R.string.download_package) is installed.
     */
    public static boolean isPackageInstalled(Context context) {
        try {
            // Flags 0 asks for nothing extra; only existence is checked.
            context.getPackageManager().getPackageInfo(context.getString(R.string.download_package), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
