/*
 * loadDrawable does all its work on the application's executor. It decodes the image from its disk
 * file if ImageCache has one, and otherwise from the opened url stream. It then wraps the bitmap
 * in a BitmapDrawable and puts it into the application's cache manager. Only freshly downloaded
 * images go on to a separate, lazily created TaskExecutor. Each job then posts one result to the
 * main thread, onLoaded or onError.
 */
package com.telvenor.ic.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.util.ImageCache;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image by url on the application's executor and answers on the main thread. An image
 * already in the disk cache is read from there; a downloaded one is written to it.
 */
public class DrawableLoader {

    public interface ImageLoadCallback {
        void onLoaded(Drawable drawable);

        void onError();
    }

    private final Context context;
    private final TelvenorApplication app;
    /**
     * Bound to the main looper, so callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DrawableLoader(Context context) {
        this.context = context;
        this.app = (TelvenorApplication) context.getApplicationContext();
    }

    public void loadDrawable(final String url, final ImageLoadCallback callback) {
        app.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drawable = null;
                try {
                    // A cached file that fails to decode gives a null bitmap and so onError; the
                    // url is not fetched again.
                    boolean cached = ImageCache.isCached(url);
                    Bitmap bitmap;
                    if (cached) {
                        bitmap = BitmapFactory.decodeFile(ImageCache.getCachePath(url));
                    } else {
                        InputStream in = new URL(url).openStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    }
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(context.getResources(), bitmap);
                        app.getCacheManager().put(url, drawable);
                        // Skipped for images read from disk; the write runs on the other executor
                        // so this job need not wait for it.
                        if (!cached) {
                            getTaskExecutor().executor.execute(
                                    new CacheDrawableTask(getTaskExecutor(), drawable, url));
                        }
                    }
                } catch (Exception e) {
                    // errors are ignored
                }
                // A final copy because the anonymous Runnable can only capture final locals; it
                // stays null after any exception or a failed decode.
                final Drawable result = drawable;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onLoaded(result);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }

    /**
     * The shared single-thread executor that writes images to disk.
     */
    private static synchronized TaskExecutor getTaskExecutor() {
        // Created on first use; the method is static synchronized, so concurrent loaders share one
        // instance.
        if (TaskExecutor.instance == null) {
            TaskExecutor.instance = new TaskExecutor();
        }
        return TaskExecutor.instance;
    }
}
