package com.telvenor.ic.base.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.telvenor.ic.base.TelvenorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Images kept on disk in the app's cache directory, one file per url.
 */
public class ImageCache {

    /**
     * The cache file for the url, named by the MD5 of the url.
     */
    public static String getCachePath(String url) {
        File dir = TelvenorApplication.getInstance().getCacheDir();
        // 32 hex digits, lower-cased so the name does not depend on SignUtil's case. The same url
        // always maps to the same file.
        return new File(dir, SignUtil.sign(url).toLowerCase()).getAbsolutePath();
    }

    /**
     * Whether the url's file is in the cache.
     */
    public static boolean isCached(String url) {
        return new File(getCachePath(url)).exists();
    }

    /**
     * Writes the drawable's bitmap to the url's cache file as PNG.
     */
    public static void put(BitmapDrawable drawable, String url) {
        OutputStream out = null;
        try {
            // Overwrites any existing file for the url.
            out = new FileOutputStream(getCachePath(url));
            // PNG is lossless, and the quality value 100 is ignored for it.
            drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // errors are ignored
                }
            }
        }
    }
}
