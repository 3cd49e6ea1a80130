/*
 * The string arguments are ignored and doInBackground returns null at once, so running it has no
 * effect.
 */
package me.fenvoza.library.gui;

import android.os.AsyncTask;

/**
 * Would send a screenshot along with the feedback. Feedback keeps its checkbox hidden, so there is
 * never a screen to send and the task does nothing.
 */
public class SendScreen extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... urls) {
		return null;
	}
}
