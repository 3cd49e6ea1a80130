/*
 * Full-screen viewer that pages through every picture in the external media store, followed by the
 * files in the Pictures/SimpleCam folder. Images are shown through the inherited image worker and
 * .mp4 files in a VideoView. A LoadImagesTask builds the lists off the main thread and shows the
 * starting item when it is done; until then the click listener ignores every button except the
 * jump toggle. Buttons step one or ten items with wrap-around, delete the current item, or finish
 * with a result code for the caller. A Timer hides the controls five seconds after they were last
 * shown, and touching the picture shows them again.
 */
package me.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import si.torvenia.simplephone.app.R;

public class ImageDetailActivity extends BaseImageActivity {
    private ImageView imageView;
    private VideoView videoView;
    private Button deleteButton;
    private Button commentButton;
    private Button nextButton;
    private Button prevButton;
    private Button jumpButton;
    private ImageButton photoButton;

    /**
     * Points into paths; while paths is non-empty it stays between 0 and paths.size() - 1.
     */
    private int currentIndex = 0;
    public String[] fileNames;
    public Timer hideTimer = new Timer();
    private boolean fromSimplePhone = false;

    /**
     * queryImages fills all three lists. ids and uris hold one entry per media store row, matching
     * the first ids.size() entries of paths; files from the SimpleCam folder come after them in
     * paths only.
     */
    private ArrayList<Uri> uris = new ArrayList<Uri>();
    private ArrayList<String> ids = new ArrayList<String>();
    private ArrayList<String> paths = new ArrayList<String>();

    private String currentPath;
    /**
     * The FILE_NAME extra; an empty string means the viewer starts at the first item.
     */
    private String initialFileName;
    /** Fills the lists; they are read only once it has finished. */
    private LoadImagesTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        hideTimer = new Timer();
        // Controls start visible and are hidden after 5 × 1000 ms unless a button press or a touch
        // restarts the timer.
        hideTimer.schedule(new HideControlsTask(this), 5 * 1000);
    }

    private void initViews() {
        // Runs again after a configuration change, which re-inflates the layout, re-reads the
        // extras and starts a new load task; that load clears the lists first.
        setContentView(R.layout.image_detail);
        fromSimplePhone = getIntent().getBooleanExtra("From_Simple_Phone", false);

        imageView = (ImageView) findViewById(R.id.imageView);
        videoView = (VideoView) findViewById(R.id.videoInGallery);
        commentButton = (Button) findViewById(R.id.commentButton);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        jumpButton = (Button) findViewById(R.id.jumpButton);
        photoButton = (ImageButton) findViewById(R.id.photoButton);


        // In From_Simple_Phone mode comment and delete stay hidden; setControlsVisibility applies
        // this again each time it runs.
        if (fromSimplePhone) {
            commentButton.setVisibility(Button.INVISIBLE);
            deleteButton.setVisibility(Button.INVISIBLE);
        }

        initialFileName = getIntent().getStringExtra("FILE_NAME");

        loadTask = new LoadImagesTask();
        // The argument 0 goes to execute, but doInBackground ignores its arguments.
        loadTask.execute(0);

        // Each listener gets a fixed id that onClick switches on: 1 delete, 2 next, 3 previous, 4
        // jump toggle, 5 comment, 6 photo.
        deleteButton.setOnClickListener(new ButtonClickListener(this, 1));
        nextButton.setOnClickListener(new ButtonClickListener(this, 2));
        prevButton.setOnClickListener(new ButtonClickListener(this, 3));
        jumpButton.setOnClickListener(new ButtonClickListener(this, 4));
        commentButton.setOnClickListener(new ButtonClickListener(this, 5));
        photoButton.setOnClickListener(new ButtonClickListener(this, 6));
    }

    public void showToast(int textId, int length) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflates a custom toast view with text size 30 from the given string resource; length is
        // passed straight to Toast.setDuration.
        View layout = inflater.inflate(R.layout.simple_phone_toast, (ViewGroup) findViewById(R.id.simple_phone_toast_root));
        TextView text = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
        text.setTextSize(30);
        text.setText(textId);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    public void setControlsVisibility(final int visibility) {
        // Posts the view changes to the UI thread through the delete button's handler, because
        // HideControlsTask calls this method from the timer thread, where views must not be
        // touched.
        deleteButton.getHandler().post(new Runnable() {

            @Override
            public void run() {
                deleteButton.setVisibility(visibility);
                commentButton.setVisibility(visibility);
                prevButton.setVisibility(visibility);
                nextButton.setVisibility(visibility);
                jumpButton.setVisibility(visibility);
                photoButton.setVisibility(visibility);

                // These rules override the blanket visibility: comment and delete stay hidden in
                // From_Simple_Phone mode, navigation is hidden for a single item, and jump is
                // hidden for fewer than ten items. With 7 items, VISIBLE shows next and previous
                // but keeps jump hidden.
                if (fromSimplePhone) {
                    commentButton.setVisibility(Button.INVISIBLE);
                    deleteButton.setVisibility(Button.INVISIBLE);
                }
                if (paths.size() == 1) {
                    prevButton.setVisibility(Button.INVISIBLE);
                    nextButton.setVisibility(Button.INVISIBLE);
                    jumpButton.setVisibility(Button.INVISIBLE);
                }
                if (paths.size() < 10) {
                    jumpButton.setVisibility(Button.INVISIBLE);
                }
            }
        });

        // Shown controls hide again after a delay
        if (visibility == View.VISIBLE) {
            restartHideTimer();
        } else {
            // Because the timer is cancelled here, restartHideTimer must create a new Timer before
            // it can schedule again.
            hideTimer.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Everything is rebuilt through initViews. currentIndex is not reset, so with an empty
        // FILE_NAME the same index is shown again after reloading.
        initViews();
    }

    /**
     * Static nested class holding only a weak reference to the activity, so a listener does not
     * keep the activity reachable.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private int buttonId;
        private WeakReference<ImageDetailActivity> activityRef;

        public ButtonClickListener(ImageDetailActivity activity, int buttonId) {
            this.activityRef = new WeakReference<ImageDetailActivity>(activity);
            this.buttonId = buttonId;
        }

        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            int step = 0;
            ImageDetailActivity activity = activityRef.get();

            // The jump button shows the mode it switches to, so any other label means 10-step mode
            if (activity.jumpButton.getText().toString().compareTo(activity.getString(R.string.jump10)) != 0) {
                step = 10;
            } else {
                step = 1;
            }

            if (activity != null) {
                // Until the lists are loaded, only the jump mode can change.
                if (buttonId != 4 && activity.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                switch (buttonId) {
                case 1:
                    activity.deleteCurrent();
                    break;
                case 2:
                    activity.showNext(step);
                    break;
                case 3:
                    activity.showPrevious(step);
                    break;
                case 4:
                    activity.toggleJumpMode();
                    break;
                case 5:
                    activity.finishWithSelection();
                    break;
                case 6:
                    // In From_Simple_Phone mode the photo button returns the current path with
                    // result 9696; otherwise it returns result 11123 with no data. CameraActivity
                    // treats these as a gallery choice and as a request to open the camera.
                    if (activity.fromSimplePhone) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("FILE_NAME", activity.currentPath);
                        activity.setResult(9696, returnIntent);
                    } else {
                        activity.setResult(11123);
                    }
                    activity.finish();
                    break;
                }
                // Ids 5 and 6 finish the activity, so only the others restart the hide timer.
                if (buttonId < 5) {
                    activityRef.get().restartHideTimer();
                }
            }
        }
    }

    /**
     * A cancelled java.util.Timer throws IllegalStateException on schedule, so each restart
     * cancels the old timer and creates a new one with a fresh five-second task.
     */
    private void restartHideTimer() {
        hideTimer.cancel();
        hideTimer = new Timer();
        hideTimer.schedule(new HideControlsTask(this), 5 * 1000);
    }

    /**
     * Runs on the Timer's own thread and hides the controls with View.GONE, which also cancels the
     * timer; the weak reference lets the activity be collected while a task is pending.
     */
    private static class HideControlsTask extends TimerTask {
        private WeakReference<ImageDetailActivity> activityRef;

        public HideControlsTask(ImageDetailActivity activity) {
            activityRef = new WeakReference<ImageDetailActivity>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                activityRef.get().setControlsVisibility(View.GONE);
            }
        }
    }

    /**
     * Attached to the image and video views once loading has finished. Any touch shows the
     * controls, and returning false leaves the event unconsumed.
     */
    class ControlsTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setControlsVisibility(View.VISIBLE);
            return false;
        }
    }

    private void showMedia(String extension) {
        // Only the extension decides the view: "mp4" in any letter case plays in the VideoView,
        // and everything else goes to the image worker.
        if (extension.equalsIgnoreCase("mp4")) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.fromFile(new File(currentPath)));
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            try {
                // The EXIF orientation tag is parsed and handed to the worker before loading. A
                // missing or unparsable tag throws inside the try and is ignored, leaving the
                // worker's previous orientation in place.
                ExifInterface exif = new ExifInterface(currentPath);

                Log.e("gal", "gal " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));

                imageWorker.setOrientation(Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
            } catch (Exception e) {
            }
            imageWorker.loadImage(currentPath, imageView);
        }
    }

    private String getExtension(String path) {
        // Returns the text after the last dot: "/a/b.JPG" gives "JPG". A path without a dot gives
        // the whole path, because lastIndexOf returns -1.
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    /**
     * Moves forward by step but stops at the last item, then wraps to 0. Example: with 25
     * items, index 20 and step 10, the result is 24; the next press gives 0.
     */
    private void showNext(int step) {
        // With a single item this first test always holds, so the index stays 0.
        if (currentIndex == (paths.size() - 1)) {
            currentIndex = 0;
        } else if (currentIndex < (paths.size() - step)) {
            currentIndex += step;
        } else {
            currentIndex = (paths.size() - 1);
        }
        // paths must be non-empty here. Clicks are handled only after the load task has finished,
        // and that task closes the activity when nothing was found.
        currentPath = paths.get(currentIndex);

        showMedia(getExtension(currentPath));
    }

    /**
     * Mirror of showNext. Index 5 with step 10 clamps to 0, and from 0 it wraps to the last
     * item.
     */
    private void showPrevious(int step) {
        if (currentIndex == 0) {
            currentIndex = (paths.size() - 1);
        } else if (currentIndex >= step) {
            currentIndex -= step;
        } else {
            currentIndex = 0;
        }
        currentPath = paths.get(currentIndex);

        showMedia(getExtension(currentPath));
    }

    private void toggleJumpMode() {
        // While the jump button reads jump10 the buttons step by one. After the switch it reads
        // jump1, and next and previous show their ten-image labels.
        if (jumpButton.getText().toString().compareTo(getString(R.string.jump10)) == 0) {
            jumpButton.setText(R.string.jump1);
            nextButton.setText(R.string.next_10_img);
            prevButton.setText(R.string.back_10_img);
        } else {
            jumpButton.setText(R.string.jump10);
            nextButton.setText(R.string.next_img);
            prevButton.setText(R.string.back_img);
        }
    }

    private void finishWithSelection() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("FILE_NAME", currentPath);
        // The comment button returns the current path under FILE_NAME with result 10123.
        setResult(10123, returnIntent);
        finish();
    }

    private void deleteCurrent() {
        // Media store entries come first in the list; files from the own folder follow
        if (currentIndex < ids.size()) {
            deleteImage(ids.get(currentIndex));
            // ids.remove(int) removes by position, which keeps ids aligned with the front of
            // paths.
            ids.remove(currentIndex);
        } else
        {
            File file = new File(currentPath);

            // File.delete() runs inside the log call, so the file is deleted there and only the
            // outcome is logged.
            Log.i("pic ", currentPath + " exists " + file.exists() + " delete " + file.delete());
        }

        paths.remove(currentIndex);

        if (paths.size() > 0) {
            // Deleting any item but the last leaves currentIndex on the item that followed it.
            // Deleting the last item leaves currentIndex equal to the new size, so it wraps to 0:
            // with 3 items at index 2, the size becomes 2 and the index becomes 0.
            if (currentIndex < paths.size() && currentIndex >= 0) {

            } else {
                if (currentIndex == paths.size()) {
                    currentIndex = 0;
                } else if (currentIndex == paths.size() - 1) {
                    currentIndex = 0;
                }
            }
            currentPath = paths.get(currentIndex);
            showMedia(getExtension(currentPath));
        } else {
            // Deleting the only remaining item closes the viewer without setting a result.
            finish();
        }
    }

    private void deleteImage(String id) {
        Uri u = Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes the external images row whose _ID matches, passing the id as a selection
        // argument.
        getContentResolver().delete(Images.Media.EXTERNAL_CONTENT_URI, Images.Media._ID + "=?", new String[] { id });

        Log.i("pic", "on activityresult Uri u " + u.toString());
    }


    /**
     * Runs queryImages on a background thread and then, on the main thread, shows the starting
     * item or reports that nothing was found. It writes the activity's lists directly, and the
     * click listener waits for FINISHED before using them.
     */
    class LoadImagesTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... numbers) {
            queryImages();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (paths.size() > 0) {
                showFirstImage();
                if (paths.size() == 1) {
                    prevButton.setVisibility(Button.INVISIBLE);
                    nextButton.setVisibility(Button.INVISIBLE);
                    jumpButton.setVisibility(Button.INVISIBLE);
                }
                if (paths.size() < 10) {
                    jumpButton.setVisibility(Button.INVISIBLE);
                }
            } else {
                showToast(R.string.you_have_no_pictures, Toast.LENGTH_LONG);
                // Result 52746 tells CameraActivity the gallery was empty, and CameraActivity then
                // finishes as well.
                setResult(52746);
                finish();
            }
        }

        private void queryImages() {
            // A rotation loads the lists again, so they start empty.
            paths.clear();
            ids.clear();
            uris.clear();

            String[] projection = { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                    BaseColumns._ID };

            // All external images, ordered by DATE_ADDED with the default ascending sort, so the
            // oldest comes first.
            Cursor mCursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null,
                    null,
                    Media.DATE_ADDED);

            if (mCursor != null) {

                mCursor.moveToFirst();
                for (int i = 0; i < mCursor.getCount(); i++) {
                    mCursor.moveToPosition(i);
                    int fileColumn = mCursor.getColumnIndex(Media.DATA);

                    int idColumn = mCursor.getColumnIndex(Media._ID);

                    // Rows lacking either column are skipped, so ids, uris and paths grow
                    // together.
                    if (idColumn != -1 && fileColumn != -1) {
                        ids.add(mCursor.getString(idColumn));
                        uris.add(Uri.parse(mCursor.getString(fileColumn)));

                        // Column 2 of the projection is DATA, the same column as fileColumn.
                        paths.add(mCursor.getString(2));
                    }

                }

                mCursor.close();
            }

            String storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .getAbsolutePath();
            // Files in Pictures/SimpleCam are appended after the media store entries in File.list
            // order, with no id and no uri.
            String galleryPath = new File(storageDirectory, "SimpleCam").getAbsolutePath();
            File gallery = new File(galleryPath);
            if (gallery.exists()) {
                fileNames = gallery.list();
                for (int i = 0; i < fileNames.length; i++) {
                    paths.add(gallery.getAbsolutePath() + "/" + fileNames[i]);
                }
            }

            // Start at the requested file, if one was given
            if (initialFileName.compareTo("") != 0) {
                // The search starts at the current currentIndex and stops at a match or at the
                // last item, so a name that is not in the list selects the last item. Example:
                // with 5 paths and no match, the index ends at 4.
                while (currentIndex < (paths.size() - 1) && initialFileName.compareTo(paths.get(currentIndex)) != 0) {
                    currentIndex++;
                }
            }

        }

        /**
         * Sets currentPath and attaches the touch listeners that bring the controls back; this is
         * the only place those listeners are set.
         */
        private void showFirstImage() {
            if (paths.size() < 1) {
                finish();
            } else {
                currentPath = paths.get(currentIndex);

                imageView.setOnTouchListener(new ControlsTouchListener());
                videoView.setOnTouchListener(new ControlsTouchListener());

                showMedia(getExtension(currentPath));
            }
        }
    }

    /**
     * Back does nothing. The viewer finishes itself only through the comment or photo button, by
     * deleting its last item, or when nothing was loaded.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the hide timer so no HideControlsTask runs after destruction.
        hideTimer.cancel();
        hideTimer.purge();
        Log.d("CAM", "DESTROYED Gallery");
    }
}
