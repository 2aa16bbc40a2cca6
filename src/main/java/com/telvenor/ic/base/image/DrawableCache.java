/*
 * Keeps drawables by URI through soft references, so the garbage collector can reclaim them under
 * memory pressure. It also registers itself with the application to empty the map when low memory
 * is reported. The constructor casts the application context, so the app's Application class must
 * be the one that accepts low-memory listeners.
 */
package com.telvenor.ic.base.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.util.TagUtils;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class DrawableCache implements TelvenorApplication.LowMemoryListener {
    private static final String tag = TagUtils.buildTag(DrawableCache.class);
    private final ConcurrentHashMap<String, SoftReference<Drawable>> drawables = new ConcurrentHashMap<String, SoftReference<Drawable>>();

    public DrawableCache(Context context) {

        ((TelvenorApplication) context.getApplicationContext()).addLowMemoryListener(this);
    }

    public final void put(String uri, Drawable drawable) {
        drawables.put(uri, new SoftReference<Drawable>(drawable));
    }


    @Override
    public final void onLowMemory() {
        drawables.clear();
        // The map's references are dropped first, so the collection request that follows can
        // reclaim the drawables.
        System.gc();
    }
}
