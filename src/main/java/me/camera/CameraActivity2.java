/*
 * Runs a full-screen back-camera preview that takes a single photo and hands the result back to
 * the caller through result codes. The camera is held in a static field, shared with the inner
 * preview view whose surface callbacks start, restart and release it. Device tilt, both at start
 * and from a sensor listener, picks one of three button layouts and the EXIF orientation stored in
 * the saved JPEG. Calls follow this order: onCreate opens the camera and adds the preview view,
 * the surface callbacks start the preview, and onPause releases the camera. onResume, or a return
 * from a child screen, reopens it. Every exit path calls setResult with a fixed code and then
 * finish.
 */
package me.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.torvenia.simplecam.camera.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("NewApi")
public class CameraActivity2 extends Activity {

    /**
     * SurfaceView whose holder callbacks drive the camera: surface creation binds the camera and
     * starts the preview, each change stops and restarts it, and destruction releases the shared
     * camera.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        /**
         * Set to the object setupCamera opened, which is the activity's static camera at that
         * moment.
         */
        private Camera camera;

        @SuppressWarnings("deprecation")
        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            this.holder = getHolder();
            this.holder.addCallback(this);
            // Camera preview surfaces needed this buffer type on old platforms; newer ones ignore
            // the call.
            this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // The display must be attached before startPreview; if this throws IOException,
                // the preview never starts and only a debug line records it.
                this.camera.setPreviewDisplay(holder);

                Camera.Parameters parameters = this.camera.getParameters();
                List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                // Size is set while the preview is still stopped, because startPreview only runs
                // after setParameters has applied it.
                Size previewSize = pickPreviewSize(supportedPreviewSizes);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                this.camera.setParameters(parameters);

                this.camera.startPreview();
            } catch (IOException e) {
                Log.d("TAG", "Error setting camera preview: " + e.getMessage());
            }
        }

        /**
         * releaseCamera also removes this view from its holder's callbacks, so no later surface
         * callback reaches a released camera.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // release the camera together with the preview surface
            releaseCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

            // Make sure to stop the preview before resizing or reformatting it.

            if (this.holder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                // Throws when no preview is running, for example on the first change after
                // creation.
                this.camera.stopPreview();
            } catch (Exception e) {
                Log.d("CAM", "error stopping");
                // ignore: tried to stop a non-existent preview
            }

            // set preview size and start preview with new settings
            try {

                // Uses the same size rule as surfaceCreated, so the chosen preview size ignores
                // the w and h passed in.
                Camera.Parameters parameters = this.camera.getParameters();
                List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                Size previewSize = pickPreviewSize(supportedPreviewSizes);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                this.camera.setParameters(parameters);

                this.camera.setPreviewDisplay(this.holder);
                this.camera.startPreview();

            } catch (Exception e) {
                // Any failure here leaves the preview stopped.
                Log.d("CAM", "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /**
     * Taken from the launching intent, defaulting to 0: 4123 selects the video path, 1230 the
     * photo path, and with any other value a capture tap only sets capturing.
     */
    private int requestCode;

    /**
     * Static, so it outlives one activity instance; openCamera releases any camera still held here
     * before opening a new one.
     */
    private static Camera camera;
    private CameraPreview preview;
    private FrameLayout previewContainer;
    private LinearLayout landscapeLayout;
    private LinearLayout portraitLayout;
    private LinearLayout landscape270Layout;

    private OrientationEventListener orientationListener;
    private Thread.UncaughtExceptionHandler previousHandler;

    private ImageButton galleryButton;

    private ImageButton okButton;
    private ImageButton switchVideoButton;
    private ImageButton switchImageButton;
    private ImageButton cancelButton;

    /**
     * JPEG written by the last picture callback; its absolute path is returned as FILE_NAME.
     */
    private File mediaFile;

    /**
     * Holds an ExifInterface ORIENTATION_* constant that is written into the saved JPEG; set from
     * the display rotation in onCreate and updated by the orientation listener.
     */
    private int orientation = 0;

    /**
     * Set by the first capture tap and cleared only in onActivityResult's fallback branch, so only
     * one takePicture can be in flight.
     */
    private boolean capturing = false;

    /**
     * When true, applyLayout hides the gallery and video-switch buttons in every layout.
     */
    private boolean fromSimplePhone = false;

    /**
     * Holds 90, 270 or 0, so that the listener rewrites orientation only when the device enters a
     * landscape range, not on every event inside it.
     */
    private int lastRotation = 0;


    /**
     * Returns result code 56632 with no intent, the same code openCamera uses when the camera
     * fails to open.
     */
    private OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(56632);
            finish();
        }
    };

    /**
     * Releases the camera before finishing so it is already free when the caller resumes; returns
     * code 7123 with an empty intent.
     */
    private OnClickListener videoResultListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            releaseCamera();
            Intent nameDescIntent = new Intent();
            setResult(7123, nameDescIntent);
            finish();
        }
    };

    /**
     * Same steps as the video switch, but with result code 8123.
     */
    private OnClickListener imageResultListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            releaseCamera();
            Intent nameDescIntent = new Intent();
            setResult(8123, nameDescIntent);
            finish();
        }
    };

    private OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (capturing)
                return; // ignore repeated taps while capturing
            else
                capturing = true;

            // The video request records nothing here; it releases the camera and returns 4123 at
            // once.
            if (requestCode == 4123) { // video

                releaseCamera();
                Intent nameDescIntent = new Intent();
                setResult(4123, nameDescIntent);
                finish();

            } else if (requestCode == 1230) { // photo

                // Only the JPEG callback is given, so no shutter or raw data is delivered;
                // capturing stays true until the activity finishes.
                camera.takePicture(null, null, pictureCallback);

            }
        }
    };
    /**
     * When the folder is missing it is created and the screen stays open; when it exists and lists
     * at least one entry, result 6123 closes the screen; when it is empty, nothing happens.
     */
    private OnClickListener galleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam");
            if (!dir.exists()) {
                dir.mkdir();
            } else {
                String[] files = dir.list();
                if (files.length > 0) {
                    Intent intent = new Intent();
                    setResult(6123, intent);
                    finish();
                }
            }

        }
    };

    /**
     * Saves the JPEG, releases the camera, tags the EXIF orientation, sets the result and
     * finishes.
     */
    private PictureCallback pictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Type 1 produces a timestamped .jpg name; null means the storage folder could not be
            // created.
            mediaFile = createMediaFile(1);
            if (mediaFile == null) {
                Log.d("CAM", "Error creating media file, check storage permissions: ");
                return;
            }

            try {
                // The bytes must be on disk before ExifInterface opens the file by path below.
                FileOutputStream fos = new FileOutputStream(mediaFile);
                fos.write(data);
                fos.close();

                // preview
                releaseCamera();
                // releaseCamera runs before preview is cleared, because it reads preview's holder.
                previewContainer.removeAllViews();
                preview = null;

                ExifInterface exif = new ExifInterface(mediaFile.getAbsolutePath());
                // setAttribute takes a string, so the int constant is concatenated; saveAttributes
                // then rewrites the file with the new tag.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                exif.saveAttributes();
                Log.d("CAM orient exif", "orient " + orientation + " exif " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));

                Intent nameDescIntent = new Intent();
                nameDescIntent.putExtra("FILE_DESCRIPTION", "");
                nameDescIntent.putExtra("FILE_NAME", mediaFile.getAbsolutePath());
                // Code 5123 carries the absolute path and an empty description; on an I/O error no
                // result is set here.
                setResult(5123, nameDescIntent);

            } catch (FileNotFoundException e) {
                Log.d("CAM", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("CAM", "Error accessing file: " + e.getMessage());
            }

            // Reached on success and after I/O errors; the early return above skips it.
            finish();
        }
    };

    // ------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CAM", "create camera");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // orientation
        landscapeLayout = (LinearLayout) findViewById(R.id.layout_landscape);
        landscape270Layout = (LinearLayout) findViewById(R.id.layout_landscape270);
        portraitLayout = (LinearLayout) findViewById(R.id.layout_portrait);


        // These two extras fix the capture mode and button visibility for the whole life of the
        // screen.
        requestCode = getIntent().getIntExtra("requestCode", 0);
        fromSimplePhone = getIntent().getBooleanExtra("From_Simple_Phone", false);

        // PHONE ROTATION CODE
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation picks the starting layout and EXIF value; for example, ROTATION_90 calls
        // applyLayout(90), which shows the landscape layout, and sets ORIENTATION_ROTATE_180.
        // ROTATION_180 is treated like ROTATION_0.
        if (display.getRotation() == Surface.ROTATION_0) {
            applyLayout(0);
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (display.getRotation() == Surface.ROTATION_90) {
            applyLayout(90);
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (display.getRotation() == Surface.ROTATION_180) {
            applyLayout(0);
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (display.getRotation() == Surface.ROTATION_270) {
            applyLayout(270);
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }

        // Set to 90 whatever the rotation, so the first landscape event leaves orientation
        // unchanged, while a first reverse-landscape event sets it.
        lastRotation = 90;

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int newOrientation) {


                // Sensor readings of 41–49, 131–229 or 311–319, and the -1 sent when the device
                // lies flat, match no range, so the layout, buttons and orientation stay as they
                // were.
                applyLayout(newOrientation);

                // get orientation - used in exif tag


                if (isReverseLandscape(newOrientation) && lastRotation != 270) {
                    // This branch is entered only on a move into 230–310 from outside; later
                    // events inside the range skip it.
                    lastRotation = 270;
                    Log.d("CAM", "270");
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                } else if (isLandscape(newOrientation) && lastRotation != 90) {
                    // This branch is entered only on a move into 50–130, since lastRotation
                    // becomes 90 here and stays 90 until portrait.
                    lastRotation = 90;
                    Log.d("CAM", "90");
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (isPortrait(newOrientation)) {
                    // Updates on every portrait event; applyLayout has just reset lastRotation to
                    // 0, so either landscape range triggers again afterwards.
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                }
            }
        };

        setupCamera();
        orientationListener.enable();

        // Stands before the process's handler while this screen lives, so a crash on any thread
        // still releases the camera; the earlier handler then ends the process as before.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.d("CAM", "Uncaught exception - releasing camera");
                ex.printStackTrace();
                releaseCamera();
                finish();
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops sensor events, so applyLayout no longer runs on a destroyed screen, then restores
        // the crash handler that was captured in onCreate.
        orientationListener.disable();
        releaseCamera();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    // utils
    private void applyLayout(int newOrientation) {

        // Each branch shows one layout, hides the other two and rebinds the five button fields to
        // that layout's views. onCreate passes only 0, 90 or 270, which each hit a branch, so the
        // buttons are bound before the listeners below use them.
        if (isLandscape(newOrientation)) {
            landscapeLayout.setVisibility(View.VISIBLE);
            portraitLayout.setVisibility(View.GONE);
            landscape270Layout.setVisibility(View.GONE);

            okButton = (ImageButton) findViewById(R.id.OKbutton_l);
            galleryButton = (ImageButton) findViewById(R.id.galleryButton_l);

            switchVideoButton = (ImageButton) findViewById(R.id.switchVideoButton_l);
            switchImageButton = (ImageButton) findViewById(R.id.switch_image_button_l);
            cancelButton = (ImageButton) findViewById(R.id.cancel_button_l);

            // The mode button that matches the current request is marked and disabled; the other
            // stays enabled and returns its own code.
            if (requestCode == 1230) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchVideoButton.setEnabled(false);
            }

        } else if (isPortrait(newOrientation)) {
            // Only the portrait branch resets lastRotation; this lets the listener re-detect a
            // later landscape turn.
            lastRotation = 0;
            landscapeLayout.setVisibility(View.GONE);
            portraitLayout.setVisibility(View.VISIBLE);
            landscape270Layout.setVisibility(View.GONE);

            okButton = (ImageButton) findViewById(R.id.OKbutton);
            galleryButton = (ImageButton) findViewById(R.id.galleryButton);

            switchVideoButton = (ImageButton) findViewById(R.id.switchVideoButton);
            switchImageButton = (ImageButton) findViewById(R.id.switch_image_button);
            cancelButton = (ImageButton) findViewById(R.id.cancel_button);

            if (requestCode == 1230) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchVideoButton.setEnabled(false);
            }

        } else if (isReverseLandscape(newOrientation)) {
            landscapeLayout.setVisibility(View.GONE);
            portraitLayout.setVisibility(View.GONE);
            landscape270Layout.setVisibility(View.VISIBLE);

            okButton = (ImageButton) findViewById(R.id.OKbutton_l270);
            galleryButton = (ImageButton) findViewById(R.id.galleryButton_l270);

            switchVideoButton = (ImageButton) findViewById(R.id.switchVideoButton_l270);
            switchImageButton = (ImageButton) findViewById(R.id.switch_image_button_l270);
            cancelButton = (ImageButton) findViewById(R.id.cancel_button_l270);

            if (requestCode == 1230) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchVideoButton.setEnabled(false);
            }
        }

        // Invisible views get no touches, so their listeners below cannot fire.
        if (fromSimplePhone) {
            galleryButton.setVisibility(View.INVISIBLE);
            switchVideoButton.setVisibility(View.INVISIBLE);
        }

        // Listeners are reattached on every call, even when the same layout is already shown.
        okButton.setOnClickListener(captureListener);
        galleryButton.setOnClickListener(galleryListener);

        switchVideoButton.setOnClickListener(videoResultListener);
        switchImageButton.setOnClickListener(imageResultListener);

        cancelButton.setOnClickListener(cancelListener);
    }

    /**
     * Inclusive degree range as reported by OrientationEventListener; 50 and 130 both count.
     */
    private boolean isLandscape(int newOrientation) {
        if (newOrientation >= 50 && newOrientation <= 130) {
            return true;
        }
        return false;
    }

    private boolean isReverseLandscape(int newOrientation) {
        if (newOrientation >= 230 && newOrientation <= 310) {
            return true;
        }
        return false;
    }

    private boolean isPortrait(int newOrientation) {
        // Portrait wraps through 0, covering 320–360 and 0–40.
        if ((newOrientation >= 320 && newOrientation <= 360) || (newOrientation >= 0 && newOrientation <= 40)) {
            return true;
        }
        return false;
    }

    /**
     * If the camera opens, builds a new preview view for it.
     */
    private void setupCamera() {

        camera = openCamera();
        // openCamera has already finished the screen when the camera could not be opened.
        if (camera == null) {
            return;
        }
        // Create our Preview view and set it as the content of our activity.
        preview = new CameraPreview(this, camera);
        // The preview fills the camera_preview container in the layout.
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);

        // The new preview replaces the one of an earlier camera (released on pause).
        previewContainer.removeAllViews();
        previewContainer.addView(preview);
        // Returns false, so touches on the preview are never consumed.
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

    }

    /**
     * Opens camera id 0, the value of CAMERA_FACING_BACK, and returns null on failure.
     */
    private Camera openCamera() {

        // Open first back camera
        Camera camera = null;
        try {
            // Camera.open throws while the camera is held, so any camera left in the static field
            // is freed first.
            releaseCamera();
            // Open the Camera in preview mode
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            // On failure this finishes and returns null, and setupCamera builds no preview.
            setResult(56632);
            // Leaves with code 56632, the same result as the cancel button.
            finish();
        }
        return camera;
    }

    /**
     * The null check makes repeated calls no-ops, which matters because pause, surface
     * destruction, destroy, the crash handler and several buttons all call this. Preview must be
     * non-null whenever camera is, and setupCamera assigns both together.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            // Detaching the callback first stops surfaceChanged or surfaceDestroyed from touching
            // the camera once it is released.
            preview.getHolder().removeCallback(preview);

            camera.release();
            // Clearing the field is what lets onResume and openCamera tell that a new camera is
            // needed.
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start onCreate has already opened the camera, so this reopens it only after
        // onPause released it.
        if (camera == null) {
            setupCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera whenever the screen leaves the foreground; a later surfaceDestroyed
        // then finds it null and does nothing.
        releaseCamera();
    }

    // misc

    private Size pickPreviewSize(List<Size> supportedPreviewSizes) {

        // pick the biggest supported size

        Size candidate = supportedPreviewSizes.get(0);
        // A size replaces the candidate only if its height is not smaller and its width is
        // strictly larger. For example, [640x480, 1280x720, 1920x1080] gives 1920x1080, but
        // [1280x720, 1024x768] keeps 1280x720. The list must not be empty, because get(0) is
        // called above.
        for (Size s : supportedPreviewSizes) {
            if (s.height >= candidate.height && s.width > candidate.width) {
                candidate = s;
            }
        }
        return candidate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("CAM", "CAMERA RESULT ");

        // Handles only request 1123: result 1123 passes the child's FILE_NAME and FILE_DESCRIPTION
        // on (so data must be non-null), 3123 finishes without setting a result, and anything else
        // reopens the camera.
        if (requestCode == 1123) {
            if (resultCode == 1123) {
                Log.d("CAM orient", " set orient " + orientation);

                Intent nameDescIntent = new Intent();
                nameDescIntent.putExtra("FILE_NAME", data.getStringExtra("FILE_NAME"));
                nameDescIntent.putExtra("FILE_DESCRIPTION", data.getStringExtra("FILE_DESCRIPTION"));

                setResult(1123, nameDescIntent);
                finish();

            } else if (resultCode == 3123) {
                finish();
            } else {
                // back
                setupCamera();
                // onActivityResult runs before onResume, so this reopen makes onResume's null
                // check skip a second open; clearing capturing re-enables the capture button.
                capturing = false;
            }
        }
    }

    /** Create a File for saving an image or video */
    private static File createMediaFile(int type) {

        // Builds the same folder that the gallery button checks.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/SimpleCam");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdirs also creates missing parents; if it fails the caller gets null.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("SimpleCam", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        File mediaFile = null;
        // Type 2 gives .mp4 and any other type gives null. Names resolve to the second, so two
        // captures in the same second share a name and the later write replaces the earlier file.
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_VID_" + timeStamp + ".mp4");
        }
        return mediaFile;
    }

    /**
     * With an empty body the back key never closes the screen; it is left only through the buttons
     * or a finish call.
     */
    @Override
    public void onBackPressed() {
        // noop
    }
}
