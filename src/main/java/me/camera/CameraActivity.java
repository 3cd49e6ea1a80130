/*
 * Screenless launcher that routes the caller's request either to the in-app camera screen or to
 * the image gallery, then passes the outcome on as a broadcast or an activity result. onCreate
 * reads three boolean extras and starts one child activity. onActivityResult dispatches on the
 * request code (1230 for the camera screen, 6123 for the gallery) and then on the child's result
 * code, finishing this activity in several branches. The gallery's result 11123 leads back into
 * launchCamera, so one instance can pass from gallery to camera.
 */
package me.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class CameraActivity extends Activity {
    /**
     * captureMode and shootVideo are static, so every instance of this activity shares them;
     * shootVideo is overwritten from the intent in each onCreate, and captureMode picks the branch
     * in launchCamera.
     */
    private static boolean captureMode = false;
    private static boolean shootVideo = false;

    /**
     * Also static; holds the latest picture location, set when handing off to the system camera or
     * from a returned FILE_NAME extra.
     */
    private static Uri capturedUri;
    public Timer timer = new Timer();
    public boolean active = true;
    private boolean takePicture = false;
    private boolean fromGallery = false;
    /**
     * Keeps the camera screen from being started twice: set after each launch and cleared when a
     * 1230 result arrives.
     */
    private boolean launchPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CAM", "on create");
        super.onCreate(savedInstanceState);
        Log.d("CAM", "getAccountNames");

        // fromGallery takes priority. Otherwise the camera is launched, and takePicture later
        // decides whether a returned picture is broadcast and the activity closed.
        shootVideo = getIntent().getBooleanExtra("shootVideo", false);
        takePicture = getIntent().getBooleanExtra("takePicture", false);
        fromGallery = getIntent().getBooleanExtra("fromGallery", false);

        if (fromGallery) {
            openGallery(6123, "");
        } else {
            active = false;

            launchCamera();
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch from this activity, including those from launchCamera and openGallery,
        // carries its request code in the extra "requestCode", where the started activity can read
        // it.
        intent.putExtra("requestCode", requestCode);

        super.startActivityForResult(intent, requestCode);
    }

    public void launchCamera() {
        if (!captureMode) {
            if (!launchPending) {
                Intent i = new Intent(this, CameraActivity2.class);
                // The takePicture flag is forwarded under the key From_Simple_Phone.
                i.putExtra("From_Simple_Phone", takePicture);
                if (shootVideo) {
                    startActivityForResult(i, 4123);
                } else {
                    startActivityForResult(i, 1230);
                }
                launchPending = true;
            }
        } else {
            // Hand the capture to the system camera app
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            // The pattern gives names made of sync_IMG_, eight date digits, an underscore, six
            // time digits and .jpg, using the default locale.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String name = "sync_IMG_" + timestamp + ".jpg";
            capturedUri = Uri.fromFile(new File(path + File.separator + name));
            Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // EXTRA_OUTPUT asks the camera app to write the full-size image to capturedUri instead
            // of returning a thumbnail in the result.
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
            camIntent.putExtra("android.intent.extra.fullScreen", true);
            camIntent.putExtra("android.intent.extra.showActionIcons", false);

            startActivityForResult(camIntent, 3123);
        }
    }

    private void openGallery(int requestCode, String fileName) {
        Intent i = new Intent(this, ImageDetailActivity.class);
        // The gallery receives fromGallery as From_Simple_Phone, which makes it hide comment and
        // delete and return the chosen file with result 9696. The empty file name makes it start
        // at the first item.
        i.putExtra("From_Simple_Phone", fromGallery);
        i.putExtra("FILE_NAME", fileName);
        startActivityForResult(i, requestCode);
        Log.i("CAM", "end startGallery");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CAM", "ACTIVITY RESULTS IN " + resultCode + " " + requestCode);
        if (requestCode == 1230) {
            launchPending = false;
            if (resultCode == 5123) {

                // Result 5123 carries the picture path in FILE_NAME. launchPending is cleared
                // before the result code is checked, so a later launchCamera call can start the
                // camera screen again.
                capturedUri = Uri.fromFile(new File(data.getStringExtra("FILE_NAME")));
                if (takePicture) {
                    Intent intent = new Intent();
                    intent.setAction("get.taken.picture");
                    intent.putExtra("picName", capturedUri.getPath());
                    sendBroadcast(intent);
                    finish();
                }
            } else if (resultCode == 56632)
            {
                Log.i("CAM", "Finish main activity ");
                if (takePicture || fromGallery) {
                    // Result 12222 is set only when the caller asked for a picture or the gallery;
                    // otherwise the caller sees the default cancelled result.
                    setResult(12222);
                }
                timer.cancel();
                timer.purge();
                finish();
            }
        } else if (requestCode == 6123) {
            if (resultCode == 9696)
            {
                if (fromGallery) {
                    Intent intent = new Intent();
                    // The chosen path is wrapped as a file Uri and its path is broadcast under
                    // picName.
                    capturedUri = Uri.fromFile(new File(data.getStringExtra("FILE_NAME")));
                    intent.setAction("get.picture.from.gallery");
                    intent.putExtra("picName", capturedUri.getPath());
                    sendBroadcast(intent);
                    finish();
                }
            } else if (resultCode == 11123) {
                // 11123 is what the gallery's photo button returns when its From_Simple_Phone
                // extra was false; this activity answers it by launching the camera screen.
                launchCamera();
            } else if (resultCode == 52746)
            {
                // 52746 is the result the gallery sets when it found no pictures.
                finish();
            }
        } else {
            // Any other request code, including 4123 from video launches and 3123 from the system
            // camera, is logged and the activity finishes.
            Log.d("CAM", "ERROR unknown request code : " + requestCode);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("CAM", "Destroy MAIN ACTIVITY");

        // cancel stops the timer thread, and purge then drops any cancelled tasks from its queue.
        timer.cancel();
        timer.purge();
    }
}
