/*
 * Turns source data into square thumbnails with rounded corners; processBitmap(Object) is the
 * overriding entry point and dispatches by type. File paths are decoded with sampling, cropped to
 * the thumbnail size, rotated by their EXIF tag and then masked; streams are decoded and masked
 * without rotation. Both paths share one mask step: a rounded rectangle drawn into its own bitmap,
 * then laid over the image with DST_IN. The size comes from the constructor and is the same for
 * width and height.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.InputStream;

import com.imagecache.android.bitmap.util.BitmapSampler;
import com.imagecache.android.bitmap.util.SizedImageWorker;
import si.torvenia.simplephone.library.R;

/**
 * Image worker that turns a file path or an input stream into a square thumbnail with rounded
 * corners. Unsupported data yields null.
 */
public class ImageFetcher extends SizedImageWorker {
	private static final String TAG = "ImageFetcher";
	/**
	 * Used only to read the corner radius resource.
	 */
	private Context context;
	/**
	 * Stays -1 until setOrientation is called. It is only logged and never affects rotation.
	 */
	private int orientation = -1;
	private int THUMB_WIDTH = 210;
	private int THUMB_HEIGHT = 210;

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
		this.context = context;
		// Both sides take imageSize, so thumbnails are always square and the 210 defaults are
		// replaced.
		THUMB_HEIGHT = imageSize;
		this.THUMB_WIDTH = imageSize;

	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Builds a rotated thumbnail with rounded corners from an image file.
	 * 
	 * @param filePath
	 *            - path to a file on disk
	 */
	private Bitmap processBitmap(String filePath) {

		Bitmap bitmap = null;
		try {

			// reading orientation
			ExifInterface exif = new ExifInterface(filePath);
			// A missing EXIF tag reads as ORIENTATION_NORMAL, which means no rotation.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// The local EXIF value shadows the field; only the local value drives the rotation
			// below.
			Log.i("orientacija in main", orientation + " " + this.orientation);
			// reading bitmap
			Bitmap original = BitmapSampler.decodeSampledBitmapFromFile(filePath, THUMB_WIDTH, THUMB_HEIGHT);
			// extractThumbnail crops the sampled image around its centre and scales it to exactly
			// THUMB_WIDTH by THUMB_HEIGHT.
			Bitmap thumbImage = ThumbnailUtils.extractThumbnail(original, THUMB_WIDTH, THUMB_HEIGHT);

			// rotation
			Matrix rotation = new Matrix();
			// Other EXIF values, such as flips or transpose, leave the matrix as identity.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotation.postRotate(270);
			} else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
				rotation.postRotate(0);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotation.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotation.postRotate(180);
			}
			// Because the thumbnail is square, a 90 or 270 degree rotation keeps the same size.
			Bitmap rotatedBitmap = Bitmap.createBitmap(thumbImage, 0, 0, THUMB_WIDTH, THUMB_HEIGHT, rotation, true);

			// corners rounding
			Bitmap output = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// The radius comes from R.dimen.round_corners and is passed for both axes, so the
			// corners are circular.
			final RectF rectF = new RectF(0, 0, THUMB_WIDTH, THUMB_HEIGHT);

			// This opaque rounded rectangle acts as a mask. Drawn later with DST_IN, it keeps
			// image pixels only inside the rectangle, so the corners become transparent.
			canvas.drawRoundRect(rectF, context.getResources().getDimension(R.dimen.round_corners),
					context.getResources().getDimension(R.dimen.round_corners), paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			// combining bitmaps
			bitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			// Drawn with a null paint, so the image is copied without blending.
			c.drawBitmap(rotatedBitmap, 0, 0, null);
			// Order matters: the image is drawn first, then the mask with DST_IN, which cuts the
			// image.
			c.drawBitmap(output, 0, 0, paint);
		} catch (Exception e) {
			// Any failure is printed and whatever bitmap holds is returned. It is null if the
			// failure came before the final bitmap was created.
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Builds a thumbnail with rounded corners from an image stream.
	 * 
	 * @param stream
	 *            - input stream of the image
	 */
	private Bitmap processBitmap(InputStream stream) {

		Bitmap bitmap = null;
		try {
			// reading bitmap
			Bitmap datas = BitmapFactory.decodeStream(stream);
			// The stream is decoded without sampling, so the whole image is in memory before
			// cropping. No EXIF rotation is applied on this path.
			Bitmap thumbImage = ThumbnailUtils.extractThumbnail(datas, THUMB_WIDTH, THUMB_HEIGHT);

			// corners rounding
			Bitmap output = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			final RectF rectF = new RectF(0, 0, THUMB_WIDTH, THUMB_HEIGHT);

			canvas.drawRoundRect(rectF, context.getResources().getDimension(R.dimen.round_corners),
					context.getResources().getDimension(R.dimen.round_corners), paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			// combining bitmaps
			bitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			// Same mask step as the file path, with no rotation stage between crop and mask.
			c.drawBitmap(thumbImage, 0, 0, null);
			c.drawBitmap(output, 0, 0, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Creates the thumbnail for the given source data.
	 * 
	 * @param data
	 *            - (Object) - The original source data: a file path ( String ) or an InputStream.
	 * @return - The processed Bitmap or null.
	 */
	@Override
	public Bitmap processBitmap(Object data) {
		// Strings are treated as file paths and streams are decoded directly. Every other type
		// returns null.
		if (data instanceof String) {
			// String.valueOf gives the static type String, which selects the file-path overload
			// instead of recursing into this method.
			return processBitmap(String.valueOf(data));
		} else if (data instanceof InputStream) {

			// The cast selects the stream overload; without it the call would resolve back to this
			// method.
			return processBitmap((InputStream) data);
		} else {
			return null;
		}
	}

}
