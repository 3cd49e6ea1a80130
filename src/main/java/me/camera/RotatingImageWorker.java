/*
 * Image worker that decodes a file path to a bitmap scaled for the worker's target size, then
 * rotates it by the file's EXIF orientation tag. The library calls processBitmap with the item
 * passed to loadImage, and decodeAndRotate does the decode, reads the tag and builds the rotated
 * bitmap.
 */
package me.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.imagecache.android.bitmap.util.SizedImageWorker;

public class RotatingImageWorker extends SizedImageWorker {
    /**
     * Stores the value given to setOrientation; -1 until the first call.
     */
    private int orientation = -1;

    public RotatingImageWorker(Context context, int imageWidth) {
        super(context, imageWidth);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private Bitmap decodeAndRotate(String file) {
        // Decoding uses the inherited target size and image cache. A null result leaves w and h at
        // 0 and makes this method return null.
        Bitmap mBitmapMove = decodeSampledBitmapFromFile(file, mImageWidth, mImageHeight, getImageCache());

        int w = 0, h = 0;
        if (mBitmapMove != null) {
            w = mBitmapMove.getWidth();
            h = mBitmapMove.getHeight();
        }
        Bitmap conv_bm = null;
        Matrix matrixMove = new Matrix();
        try {

            ExifInterface exif = new ExifInterface(file);

            // A missing tag gives ORIENTATION_UNDEFINED. That value and the flip values leave the
            // matrix as identity, so only the 90, 180 and 270 degree tags change the bitmap.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Log.i("orientacija in main", rotation + " " + orientation);

            // Rotate according to the EXIF orientation tag
            if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrixMove.postRotate(270);
            } else if (rotation == ExifInterface.ORIENTATION_NORMAL) {
                matrixMove.postRotate(0);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrixMove.postRotate(90);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrixMove.postRotate(180);

            }
        } catch (Exception e) {
            Log.i("orientacija", "exception");
        }

        if (mBitmapMove != null) {
            // The matrix is applied to the whole bitmap with filtering; an 800×600 bitmap tagged
            // ROTATE_90 comes out 600×800.
            conv_bm = Bitmap.createBitmap(mBitmapMove, 0, 0, w, h, matrixMove, true);
        }
        return conv_bm;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Log.e("pic value", String.valueOf(data));
        // String.valueOf turns the data object into the file path before decoding.
        return decodeAndRotate(String.valueOf(data));
    }
}
