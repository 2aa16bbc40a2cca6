/*
 * Runnable that stores one bitmap drawable in ImageCache under the given key when run, so the
 * store can happen on an executor thread.
 */
package com.telvenor.ic.base.image;

import android.graphics.drawable.BitmapDrawable;

import com.telvenor.ic.base.util.ImageCache;

final class CacheDrawableTask
  implements Runnable
{
 final TaskExecutor taskExecutor;
 final BitmapDrawable drawable;
 final String key;

 CacheDrawableTask(TaskExecutor taskExecutor, BitmapDrawable drawable, String key)
 {
   this.taskExecutor = taskExecutor;
   this.drawable = drawable;
   this.key = key;
 }

 public final void run()
 {
   ImageCache.put(drawable, key);
  }
}
