/*
 * Opens the system image picker as soon as it is created. When a pick returns RESULT_OK, it
 * queries the picked URI for MediaStore's DATA column, stores that file path under "pic" in
 * default preferences and in filePath, then closes. A cancelled pick, an empty cursor or a missing
 * column stores nothing, and the activity finishes in every case.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public class FromGallery extends Activity {
	/**
	 * Request code matched in onActivityResult to recognise the picker's answer.
	 */
	static final int ACTIVITY_SELECT_IMAGE = 5001;
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startGalleryActivity();
	}

	private void startGalleryActivity() {
		Intent myIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(myIntent, ACTIVITY_SELECT_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		String[] filePathColumn = null;

		switch (requestCode) {
			case ACTIVITY_SELECT_IMAGE:
				if (resultCode == RESULT_OK) {
					Uri selectedImage = imageReturnedIntent.getData();

					filePathColumn = new String[] { MediaStore.Images.Media.DATA };

					// Asks only for the DATA column and reads the first row as the file path. With no
					// answer, no row or no such column nothing is stored.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor == null)
						break;
					// With no row or no DATA column, the cursor is closed and nothing is stored.
					if (!cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
						cursor.close();
						break;
					}

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					this.filePath = filePath;

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("pic", filePath); // value to store
					// Committed synchronously, so the path is saved before the activity finishes.
					editor.commit();

					cursor.close();

				}
		}
		// Runs for every result, including a cancel and other request codes, so this activity
		// never stays open after the picker returns.
		finish();

	}
}
