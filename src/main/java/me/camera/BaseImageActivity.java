/*
 * Base activity that builds one shared RotatingImageWorker in onCreate and ties its cache to the
 * lifecycle. Work is allowed on resume, told to exit early and flushed on pause, and the cache is
 * closed on destroy. Subclasses load their pictures through the public imageWorker field.
 */
package me.camera;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.imagecache.android.bitmap.util.ImageCache;

public class BaseImageActivity extends FragmentActivity {
    public RotatingImageWorker imageWorker;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The worker size is half the longer screen side; a 1080×1920 display gives 1920 / 2 = 960
        // pixels.
        int longest = (height > width ? height : width) / 2;

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, "images");

        cacheParams.memoryCacheEnabled = true;
        // The memory cache gets 0.25 as its size percent, and the cache named "images" is attached
        // through the support fragment manager below.
        cacheParams.setMemCacheSizePercent(0.25f);

        imageWorker = new RotatingImageWorker(this, longest);
        imageWorker.addImageCache(getSupportFragmentManager(), cacheParams);
        imageWorker.setImageFadeIn(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        imageWorker.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageWorker.setExitTasksEarly(true);
        imageWorker.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageWorker.closeCache();
    }
}
