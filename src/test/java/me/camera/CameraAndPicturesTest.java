/*
 * Exercises the contact-picture flows under Robolectric: taking a photo through CameraActivity2,
 * choosing one in ImageDetailActivity, the older FromGallery and TakePicture screens, and the
 * thumbnails built from a contact's picture. The JpegCamera shadow turns every capture into a real
 * JPEG and can pretend the camera is held elsewhere. Helpers drive the screens in order through
 * Screens.next: home, call list, contact edit, picture source, camera entry, then capture or
 * gallery. result hands each child's result to its parent by hand. The outcome is read from the
 * default preferences pic, picOrient and pic_uri.
 */
package me.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.FromGallery;
import me.fenvoza.library.gui.TakePicture;
import me.fenvoza.simplephone.PhoneProviders;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.simplephone.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraAndPicturesTest.JpegCamera.class)
public class CameraAndPicturesTest {

	/** The back camera; its picture is a real 64x48 JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera this shadow stands behind, handed back to the JPEG callback as the real
		 * camera would be.
		 */
		@RealObject
		Camera real;
		/** Another app holds the camera. */
		static boolean busy;

		/**
		 * While busy is set, open throws before any camera exists; otherwise the stock shadow
		 * opens one. setUp resets the flag because a static field keeps its value from one test to
		 * the next.
		 */
		@Implementation
		protected static Camera open(int id) {
			if (busy)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}

		/**
		 * Ignores the shutter and raw callbacks and passes on only JPEG bytes: always a 64x48
		 * picture with no EXIF orientation, written into the cache directory. Any failure becomes
		 * an AssertionError, which is not an Exception, so a catch (Exception) in the screen
		 * cannot hide it.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				File file = picture(new File(Screens.app().getCacheDir(), "shot.jpg"), 64, 48, 0);
				jpeg.onPictureTaken(java.nio.file.Files.readAllBytes(file.toPath()), real);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		PhoneProviders.installMedia();
		prefs = PreferenceManager.getDefaultSharedPreferences(Screens.app());
		JpegCamera.busy = false;
		// CameraActivity2 keeps its camera in a static field, which would otherwise carry an
		// opened camera from an earlier test into this one.
		ReflectionHelpers.setStaticField(CameraActivity2.class, "camera", null);
	}

	/** As Android does once the capture screen's previews are on screen: their surfaces are created. */
	static void surfacesCreated(Activity capture) {
		FrameLayout container = capture.findViewById(R.id.camera_preview);
		for (int i = 0; i < container.getChildCount(); i++) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) container.getChildAt(i)).getFakeSurfaceHolder();
			// The callbacks are copied first, so a callback that adds or removes callbacks during
			// surfaceCreated cannot break the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
		}
	}

	/** A JPEG of this size, with this EXIF orientation unless 0. */
	static File picture(File file, int width, int height, int orientation) throws Exception {
		// Creates missing Pictures subfolders before writing, because ImageIO.write cannot create
		// them.
		file.getParentFile().mkdirs();
		// All pixels start at zero, so the image is black; TYPE_INT_RGB has no alpha, which JPEG
		// cannot store.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// With 0, no EXIF orientation tag is written at all.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		return file;
	}

	static File pictures(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	static int id(String name) {
		return Screens.app().getResources().getIdentifier(name, "id", Screens.app().getPackageName());
	}

	static Bitmap shown(View view) {
		// Returns null for an empty ImageView or any drawable that is not a BitmapDrawable, which
		// waitForShown treats as not yet loaded.
		return ((ImageView) view).getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() : null;
	}

	/** Waits until the view's background load has set a bitmap of this size. */
	static void waitForShown(View view, int width, int height) throws InterruptedException {
		// Waits up to 500 rounds of 10 ms, about five seconds. A bitmap of another size keeps it
		// waiting, so an earlier picture that is still shown does not count.
		for (int i = 0; i < 500 && (shown(view) == null || shown(view).getWidth() != width || shown(view).getHeight() != height); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Compares "WxH" text so that a failure shows the size actually seen, or none.
		assertEquals(width + "x" + height, shown(view) == null ? "none" : shown(view).getWidth() + "x" + shown(view).getHeight());
	}

	/** Delivers the finished child's result to its parent, as Android does. */
	static void result(Activity parent, Activity child) {
		// The child's own starting intent stands for the request. The idle lets whatever
		// onActivityResult posts run before the test reads preferences.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Home -> call -> add contact: the contact edit screen. */
	static Activity contactEdit() {
		Screens.home().findViewById(id("layout_launcher_button_0")).performClick();
		Screens.next().findViewById(id("header_button_2")).performClick();
		return Screens.next();
	}

	/** The edit screen's picture button, then source item 0 (gallery) or 1 (take photo): the camera entry screen. */
	static Activity pictureSource(Activity edit, int item) {
		// selectIcon opens a chooser whose items are layout_four_button_settings_0 and
		// layout_four_button_settings_1.
		edit.findViewById(R.id.selectIcon).performClick();
		Screens.next().findViewById(id("layout_four_button_settings_" + item)).performClick();
		return Screens.next();
	}

	@Test
	public void takePhotoBecomesContactPicture() throws Exception {
		Activity edit = contactEdit();
		// The camera entry screen starts the capture screen at once, and Screens.next returns it.
		Activity camera = pictureSource(edit, 1);
		Activity capture = Screens.next();
		// OK takes a picture through JpegCamera, and the capture screen answers with result code
		// 5123.
		capture.findViewById(R.id.OKbutton).performClick();
		assertEquals(5123, shadowOf(capture).getResultCode());
		result(camera, capture);

		String pic = prefs.getString("pic", "");
		// The photo is saved under Pictures/SimpleCam with a sync_IMG_ prefix, and its path is
		// stored as pic once the result reaches the camera entry screen.
		assertTrue(pic, pic.startsWith(pictures("SimpleCam/sync_IMG_").getPath()) && pic.endsWith(".jpg"));
		// The shot itself had no orientation, so the 90-degree EXIF tag and picOrient 1 are both
		// written by the app.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(pic).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals(1, prefs.getInt("picOrient", 0));
		// onResume is invoked by reflection so the edit screen reloads its icon, which then
		// measures 210x210.
		ReflectionHelpers.callInstanceMethod(edit, "onResume");
		waitForShown(edit.findViewById(R.id.userIcon), 210, 210);

		// Cancel: the camera entry screen ends with 12222 and no picture is stored.
		camera = pictureSource(edit, 1);
		capture = Screens.next();
		capture.findViewById(R.id.cancel_button).performClick();
		result(camera, capture);
		assertEquals(12222, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());
		// Cancelling stores an empty pic rather than removing it, so the null default passed here
		// would not be returned.
		assertEquals("", prefs.getString("pic", null));
	}

	@Test
	public void captureScreenWithBusyCameraClosesAndKeepsOnePreview() throws Exception {
		// Set before the capture screen opens the camera, which happens only once its preview
		// surfaces are created.
		JpegCamera.busy = true;
		Activity camera = pictureSource(contactEdit(), 1);
		Activity capture = Screens.next();
		surfacesCreated(capture);
		// The failed open makes the capture screen answer 56632, which the camera entry screen
		// turns into its own 12222.
		assertEquals(56632, shadowOf(capture).getResultCode());
		result(camera, capture);
		assertEquals(12222, shadowOf(camera).getResultCode());

		// Free again: paused and resumed, the screen shows one live preview.
		JpegCamera.busy = false;
		// Built directly with a requestCode extra, outside the navigation flow, so its lifecycle
		// can be driven step by step.
		ActivityController<CameraActivity2> controller = Robolectric.buildActivity(CameraActivity2.class,
				new Intent().putExtra("requestCode", 1230)).setup();
		// Pausing and resuming must not add a second preview to camera_preview.
		controller.pause().resume();
		assertEquals(1, ((FrameLayout) controller.get().findViewById(R.id.camera_preview)).getChildCount());
		// Creating the surfaces now opens the free camera, and the controller is then taken down
		// in lifecycle order.
		surfacesCreated(controller.get());
		controller.pause().stop().destroy();
	}

	@Test
	public void captureScreenPassesCrashesOnToTheAppsHandler() {
		// The JVM-wide default handler is saved here and restored in finally, so later tests see
		// it unchanged.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Stands in for the app's own handler by recording every crash it receives.
		Thread.UncaughtExceptionHandler app = (thread, e) -> crashes.add(e);
		Thread.setDefaultUncaughtExceptionHandler(app);
		try {
			// During setup the capture screen installs its own default handler in front of the
			// recording one.
			ActivityController<CameraActivity2> controller = Robolectric.buildActivity(CameraActivity2.class,
					new Intent().putExtra("requestCode", 1230)).setup();
			RuntimeException crash = new RuntimeException("crash");
			// A crash sent through the current default handler must finish the screen and still
			// reach the recording list exactly once.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), crash);
			assertEquals(List.of(crash), crashes);
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			// Destroying the screen puts the app's handler back as the default.
			assertEquals(app, Thread.getDefaultUncaughtExceptionHandler());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void galleryButtonsWaitForTheList() throws Exception {
		// A SimpleCam picture with no media store row, which the gallery still lists.
		picture(pictures("SimpleCam/own.jpg"), 200, 60, 0);
		Activity camera = pictureSource(contactEdit(), 0);
		List<Runnable> loads = new ArrayList<Runnable>();
		// Background loads are collected instead of run, so the picture list stays empty while the
		// buttons are tapped.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<ImageDetailActivity> controller = Robolectric.buildActivity(ImageDetailActivity.class,
				shadowOf(Screens.app()).getNextStartedActivity()).setup();
		ImageDetailActivity gallery = controller.get();
		// Tapped while the list is still loading: nothing happens yet.
		gallery.findViewById(R.id.nextButton).performClick();
		gallery.findViewById(R.id.prevButton).performClick();
		gallery.findViewById(R.id.photoButton).performClick();
		assertFalse(gallery.isFinishing());
		// The real executor is restored before the held loads run on this thread, so any tasks
		// they start go to the pool.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		for (Runnable load : loads)
			load.run();
		waitForShown(gallery.findViewById(R.id.imageView), 200, 60);
		// Once the list is loaded, photo returns the shown file's path in the FILE_NAME extra.
		gallery.findViewById(R.id.photoButton).performClick();
		assertEquals(pictures("SimpleCam/own.jpg").getPath(), shadowOf(gallery).getResultIntent().getStringExtra("FILE_NAME"));
		controller.pause().stop().destroy();
	}

	@Test
	public void galleryPagesByOneAndTenThenStoresTheChoice() throws Exception {
		// 12 media-store pictures, oldest first; the oldest is big and turned by EXIF. One more in SimpleCam.
		for (int i = 11; i >= 0; i--) {
			File file = i == 0 ? picture(pictures("big.jpg"), 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90)
					: picture(pictures("p" + i + ".jpg"), 100 + i, 60, 0);
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.DATA, file.getPath());
			row.put(MediaStore.MediaColumns.DATE_ADDED, i);
			Screens.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		// own.jpg has no media store row yet is listed last, which makes 13 pictures.
		picture(pictures("SimpleCam/own.jpg"), 200, 60, 0);

		Activity camera = pictureSource(contactEdit(), 0);
		ActivityController<ImageDetailActivity> controller = Robolectric.buildActivity(ImageDetailActivity.class,
				shadowOf(Screens.app()).getNextStartedActivity()).setup();
		ImageDetailActivity gallery = controller.get();
		View image = gallery.findViewById(R.id.imageView);
		// Sampled to half the longer screen side (470 px -> 235: 2000x1000 / 4), then turned by 90 degrees.
		waitForShown(image, 250, 500);

		// By index, big is 0, p1 to p11 are 1 to 11 and own is 12. next goes to p1 (101 wide); two
		// prevs go back to big and then wrap to own.
		gallery.findViewById(R.id.nextButton).performClick();
		waitForShown(image, 101, 60);
		gallery.findViewById(R.id.prevButton).performClick();
		gallery.findViewById(R.id.prevButton).performClick();
		waitForShown(image, 200, 60);
		// jump switches the step to 10 and relabels both the jump and next buttons.
		gallery.findViewById(R.id.jumpButton).performClick();
		assertEquals(gallery.getString(R.string.jump1), ((Button) gallery.findViewById(R.id.jumpButton)).getText().toString());
		assertEquals(gallery.getString(R.string.next_10_img), ((Button) gallery.findViewById(R.id.nextButton)).getText().toString());
		// From own (12), back 10 reaches p2 (102 wide), and back 10 from index 2 stops at big (0)
		// instead of wrapping. Forward 10 then reaches p10 (110 wide), and forward 10 from index
		// 10 stops at own (12).
		gallery.findViewById(R.id.prevButton).performClick();
		waitForShown(image, 102, 60);
		gallery.findViewById(R.id.prevButton).performClick();
		waitForShown(image, 250, 500);
		gallery.findViewById(R.id.nextButton).performClick();
		waitForShown(image, 110, 60);
		gallery.findViewById(R.id.nextButton).performClick();
		waitForShown(image, 200, 60);

		// Turned: same picture, same 13 pictures; from the last, next by 10 wraps to the first.
		Configuration landscape = new Configuration(gallery.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the activity, so the gallery and its image view are
		// looked up again.
		controller.configurationChange(landscape);
		gallery = controller.get();
		image = gallery.findViewById(R.id.imageView);
		// The recreated screen still shows own.jpg.
		waitForShown(image, 200, 60);
		gallery.findViewById(R.id.jumpButton).performClick();
		gallery.findViewById(R.id.nextButton).performClick();
		waitForShown(image, 250, 500);

		gallery.findViewById(R.id.photoButton).performClick();
		// photo ends the gallery with result code 9696. Once that is delivered to the camera entry
		// screen, big.jpg's path is stored as pic.
		assertEquals(9696, shadowOf(gallery).getResultCode());
		controller.pause().stop().destroy();
		result(camera, gallery);
		assertEquals(pictures("big.jpg").getPath(), prefs.getString("pic", null));
	}

	@Test
	public void galleryWithoutPicturesSaysSo() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the gallery's list is filled before the toast is read
		Activity camera = pictureSource(contactEdit(), 0);
		ActivityController<ImageDetailActivity> controller = Robolectric.buildActivity(ImageDetailActivity.class,
				shadowOf(Screens.app()).getNextStartedActivity()).setup();
		Activity gallery = controller.get();
		// Runs the main-thread work, so the toast for the empty list is posted before it is read.
		ShadowLooper.idleMainLooper();
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text);
		assertEquals(gallery.getString(R.string.you_have_no_pictures), text.getText().toString());
		// The gallery ends with 52746, after which the camera entry screen finishes and pic is
		// stored empty.
		assertEquals(52746, shadowOf(gallery).getResultCode());
		controller.pause().stop().destroy();
		result(camera, gallery);
		assertTrue(camera.isFinishing());
		assertEquals("", prefs.getString("pic", null));
	}

	@Test
	public void contactThumbnailsOnHomeAndInTheContactList() throws Exception {
		Screens.home();
		File pic = picture(pictures("ann.jpg"), 120, 80, ExifInterface.ORIENTATION_ROTATE_90);
		// The contact Ann carries the path of ann.jpg, a 120x80 picture turned 90 degrees by EXIF.
		PhoneDataHelper.saveContact(Screens.app(), new Contact(-1, 0, "Ann", "5551234", false, false, pic.getPath(), ""));
		String key = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.";
		// Launcher slot 0 is set to a call action for the contact's number, with call_launcher as
		// its drawable.
		Screens.app().getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", 0).edit()
				.putString(key + "IntentAction_0", "Launcher2.selectedCall:5551234").putString(key + "BtnTitleStr_0", "Ann")
				.putString(key + "DrawableResStr_0", "call_launcher").putString(key + "PackageName_0", Screens.app().getPackageName())
				.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", true).commit();

		Activity home = Screens.home();
		// The home thumbnail is square, with a side of 42 % of the display width truncated to an
		// int: a 480 px wide display gives 201.
		int size = (int) (home.getWindowManager().getDefaultDisplay().getWidth() * 0.42F);
		waitForShown(home.findViewById(id("layout_launcher_button_1_iv")), size, size);
		home.findViewById(id("layout_launcher_button_0")).performClick();
		// Home button 0 opens the contact list, whose first entry shows a 210x210 thumbnail.
		waitForShown(Screens.next().findViewById(id("layout_four_button_0_iv")), 210, 210);
		// Building the thumbnails must leave no test.jpg in the external storage root.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "test.jpg").exists());
	}

	@Test
	public void galleryPickWithoutAPathStoresNothing() {
		// an app with no provider here (no answer), then a picture no longer in the media store (no row)
		for (String picked : new String[] { "content://com.example.photos/1", "content://media/external/images/media/99" }) {
			Activity fromGallery = Screens.open(new Intent(Screens.app(), FromGallery.class));
			Intent pick = shadowOf(fromGallery).getNextStartedActivityForResult().intent;
			shadowOf(fromGallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
			// Each pick finishes the screen and leaves pic absent, so null is returned rather than
			// an empty string.
			assertTrue(fromGallery.isFinishing());
			assertEquals(null, prefs.getString("pic", null));
		}
	}

	@Test
	public void olderPictureScreensStoreTheirResultAsPic() throws Exception {
		File file = picture(pictures("old.jpg"), 50, 50, 0);
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		Uri uri = Screens.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Activity fromGallery = Screens.open(new Intent(Screens.app(), FromGallery.class));
		Intent pick = shadowOf(fromGallery).getNextStartedActivityForResult().intent;
		// FromGallery asks with ACTION_PICK and stores the picked row's DATA path as pic.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(fromGallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(file.getPath(), prefs.getString("pic", null));
		assertTrue(fromGallery.isFinishing());

		Activity takePicture = Screens.open(new Intent(Screens.app(), TakePicture.class));
		Intent capture = shadowOf(takePicture).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// TakePicture hands the camera the URI of a media store row it has already created. pic
		// holds that row's path and pic_uri the URI itself, both stored without any result being
		// delivered.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		android.database.Cursor row2 = Screens.app().getContentResolver().query(output, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		row2.moveToFirst();
		assertEquals(row2.getString(0), prefs.getString("pic", null));
		assertEquals(output.toString(), prefs.getString("pic_uri", null));
		assertTrue(takePicture.isFinishing());
	}
}
