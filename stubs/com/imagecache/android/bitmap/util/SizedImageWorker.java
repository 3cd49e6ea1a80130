/*
 * Stand-in for the image cache library's SizedImageWorker (com.imagecache.android.bitmap.util),
 * which is not served on Maven: decodes images to a given size off the UI thread into an
 * ImageView, through an optional ImageCache.
 */
package com.imagecache.android.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public abstract class SizedImageWorker {
    private static final int FADE_IN_TIME = 200;

    protected int mImageWidth;
    protected int mImageHeight;
    protected Context mContext;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    private volatile boolean mExitTasksEarly = false;

    public SizedImageWorker(Context context, int imageSize) {
        mContext = context;
        mImageWidth = imageSize;
        mImageHeight = imageSize;
    }

    /**
     * Decodes the data (a file path or an InputStream, as the subclass handles it) into a bitmap.
     * Runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Shows the cached bitmap at once, otherwise decodes it in the background and sets it on the
     * view unless the view was given other data in the meantime.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
        if (bitmap != null) {
            imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
            return;
        }
        Object previous = imageView.getTag();
        if (previous instanceof BitmapWorkerTask) {
            ((BitmapWorkerTask) previous).cancel(true);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
        imageView.setTag(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** While true, pending loads end without decoding or setting their image. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
            mImageCache = null;
        }
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache) {
        return BitmapSampler.decodeSampledBitmapFromFile(filename, reqWidth, reqHeight);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object data;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(Object data, ImageView imageView) {
            this.data = data;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled() || mExitTasksEarly) {
                return null;
            }
            Bitmap bitmap = processBitmap(data);
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(String.valueOf(data), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            if (bitmap == null || mExitTasksEarly || imageView == null || imageView.getTag() != this) {
                return;
            }
            imageView.setTag(null);
            if (mFadeInBitmap) {
                TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(mContext.getResources(), bitmap) });
                imageView.setImageDrawable(td);
                td.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
