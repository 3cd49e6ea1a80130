/*
 * Starts the camera for a photo and records where it will be stored. onCreate resets
 * CameraPhotoURI from any retained instance. startCameraActivity inserts a new MediaStore image
 * row, passes its URI to the capture intent, and writes "photo", "pic" and "pic_uri" to default
 * preferences. The activity then finishes right away, and no result handler is defined in this
 * class. The save and restore callbacks rewrite "pic" through the editor created in
 * startCameraActivity.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public class TakePicture extends Activity {
    /**
     * Request code passed to startActivityForResult for the capture intent.
     */
    static final int ACTIVITY_RESULT_PICTURE_TAKEN = 9000;
    static Uri enUri;
    /**
     * Holder for an image and its URI; startCameraActivity checks the retained instance for one.
     */
    public class ConfigWrapper {
        public Bitmap image;
        public Uri message;
    }
    private SharedPreferences.Editor editor;
    /**
     * Static, so the URI is shared by all instances of this activity.
     */
    static Uri CameraPhotoURI;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreMe();
        startCameraActivity();

        finish();
    }

    private void startCameraActivity() {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "test");
        // Creates an empty image row titled "test"; the returned URI is where the camera writes
        // the picture.
        CameraPhotoURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraPhotoURI);

        startActivityForResult(intent, ACTIVITY_RESULT_PICTURE_TAKEN);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = pref.edit();
        editor.putBoolean("photo", true);

        // inJustDecodeBounds reads only the image size into options, without loading pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getPath(CameraPhotoURI), options);

        final ConfigWrapper data = (ConfigWrapper) getLastNonConfigurationInstance();
        // If a retained wrapper with an image exists, "pic" comes from its URI. Otherwise "pic"
        // and "pic_uri" describe the row just inserted.
        if (data != null && data.image != null) {
            editor.putString("pic", getPath(data.message));
        } else {
            editor.putString("pic", getPath(CameraPhotoURI));
            editor.putString("pic_uri", CameraPhotoURI.toString());
        }
        editor.commit();
    }

    /**
     * Saves the URI as a string and rewrites "pic"; editor is set because onCreate always runs
     * startCameraActivity first.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (CameraPhotoURI != null) {
            savedInstanceState.putString("CameraPhotoURI", CameraPhotoURI.toString());
            editor.putString("pic", getPath(CameraPhotoURI));
            editor.commit();
        }

    }

    private void restoreMe() {
        CameraPhotoURI = null;
        if (getLastNonConfigurationInstance() != null) {
            CameraPhotoURI = (Uri) getLastNonConfigurationInstance();
        }
    }

    /**
     * Rebuilds the URI from the saved string and stores its path in "pic" again.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("CameraPhotoURI")) {
            CameraPhotoURI = Uri.parse(savedInstanceState.getString("CameraPhotoURI"));
            editor.putString("pic", getPath(CameraPhotoURI));
            editor.commit();
        }

    }

    /**
     * Turns a MediaStore URI into a file path by querying its DATA column and reading the first
     * row.
     */
    public String getPath(Uri photoUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(photoUri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }
}
