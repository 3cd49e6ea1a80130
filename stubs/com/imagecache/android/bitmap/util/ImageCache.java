/*
 * Stand-in for the image cache library's ImageCache (com.imagecache.android.bitmap.util),
 * which is not served on Maven: a memory cache of decoded bitmaps, kept across configuration
 * changes in a retained fragment.
 */
package com.imagecache.android.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

public class ImageCache {
    private static final String TAG = "ImageCache";

    private LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(ImageCacheParams cacheParams) {
        if (cacheParams.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
    }

    /**
     * Returns the cache kept in the retained fragment of this FragmentManager, creating both the
     * first time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment mRetainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }
        ImageCache imageCache = mRetainFragment.imageCache;
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            mRetainFragment.imageCache = imageCache;
        }
        return imageCache;
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data != null && bitmap != null && mMemoryCache != null) {
            mMemoryCache.put(data, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache != null ? mMemoryCache.get(data) : null;
    }

    /** Nothing is held outside memory, so there is nothing to write out. */
    public void flush() {
    }

    public void close() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    public static class ImageCacheParams {
        public int memCacheSize = 5 * 1024; // KB
        public boolean memoryCacheEnabled = true;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /** Sets the memory cache to this share (0.01 to 0.8) of the app's maximum memory. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
