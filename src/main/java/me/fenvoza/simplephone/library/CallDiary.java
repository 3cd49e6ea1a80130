/*
 * Shows the device call log one entry at a time, optionally limited to missed calls through the
 * "missedCalls" intent extra, with footer buttons to dial, delete or advance. On a fresh start
 * onCreate runs CallLoadTask, which queries the log on a worker thread and hands rows in batches
 * to the UI thread, where they are appended to callList and the first entry is shown once.
 * showEntry, callNumber and deleteEntry all act on callList at currentIndex. Showing an entry
 * marks it read in the provider, and deleting removes it from both the provider and the list. The
 * list and index go into the saved instance state, so a recreated activity can skip the query.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

@SuppressLint("InlinedApi")
public class CallDiary extends MainPhoneActivity {

	/**
	 * Holds the activity only through a weak reference, so a finished activity can be collected
	 * while the query runs; each step does nothing once the reference is cleared.
	 */
	private static class CallLoadTask extends AsyncTask<Void, String, Void> {
		private WeakReference<CallDiary> diaryRef;
		/**
		 * Set by the first progress update, so showEntry runs only for the first batch; later
		 * batches refresh only the counter.
		 */
		private boolean headerRefreshed = false;
		// Rows found since the last progress update. onProgressUpdate moves them into callList, so
		// only the UI thread touches that list.
		private final ArrayList<CallData> rows = new ArrayList<>();

		public CallLoadTask(CallDiary diary) {
			diaryRef = new WeakReference<CallDiary>(diary);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			queryCalls();
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				diary.callsLoaded = true;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				synchronized (rows) {
					diary.callList.addAll(rows);
					rows.clear();
				}
				diary.indexView.setText((diary.currentIndex + 1) + "/" + diary.callList.size());
				if (!headerRefreshed) {
					headerRefreshed = true;
					diary.showEntry(diary.currentIndex);
				}
			}
		}

		private void queryCalls() {
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				// Starts from an empty list, so a reload never keeps old rows.
				diary.callList = new ArrayList<>();
				DateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
				final String[] callLogColumns = { Calls._ID, Calls.TYPE, Calls.NUMBER, Calls.DATE, Calls.NEW };
				Cursor cur = null;
				// The missed-only filter is applied in the provider query, so unwanted rows never
				// reach the loop.
				if (diary.missedOnly) {
					cur = diary.getContentResolver().query(Calls.CONTENT_URI, callLogColumns, Calls.TYPE + "=" + Calls.MISSED_TYPE, null, Calls.DEFAULT_SORT_ORDER);
				} else {
					cur = diary.getContentResolver().query(Calls.CONTENT_URI, callLogColumns, null, null, Calls.DEFAULT_SORT_ORDER);
				}
				cur.moveToFirst();
				int rowCount = cur.getCount();
				int countSinceLastPublish = 0;
				// Driven by the row count rather than by moveToNext; with an empty log the count
				// is 0 and the body never runs.
				while (rowCount != 0) {
					StringBuilder callText = new StringBuilder();
					final String number = cur.getString(cur.getColumnIndex(Calls.NUMBER));
					final String date = cur.getString(cur.getColumnIndex(Calls.DATE));
					final String type = cur.getString(cur.getColumnIndex(Calls.TYPE));
					final String row_id = cur.getString(cur.getColumnIndex(Calls._ID));
					final String newFlag = cur.getString(cur.getColumnIndex(Calls.NEW));
					// DATE holds epoch milliseconds, formatted as hour:minute, then
					// day.month.year.
					Date d = new Date(Long.parseLong(date));
					int callTypeResource = 0;

					// A type matching none of these branches leaves callTypeResource at 0, and the
					// row is skipped below.
					if (Integer.parseInt(type) == Calls.MISSED_TYPE)
						callTypeResource = R.string.missed_c;
					else if (Integer.parseInt(type) == Calls.INCOMING_TYPE)
						callTypeResource = R.string.incoming_c;
					else if (Integer.parseInt(type) == Calls.OUTGOING_TYPE)
						callTypeResource = R.string.outgoing_c;
					else if (Integer.parseInt(type) > Calls.MISSED_TYPE) // any type above 3 is shown as rejected
						callTypeResource = R.string.rejected_c;

					if (callTypeResource != 0) {
						// The label is the number, the time, a blank line and the call type, each
						// on its own line.
						callText.append(number+"\n"+format.format(d) + "\n\n" + diary.getString(callTypeResource));

						// When this preference is on, only calls whose number matches a stored
						// contact are kept.
						if (diary.preferences.getBoolean(diary.getString(R.string.preference_key_settings_only_carers_calls), false)) {
							if (PhoneDataHelper.hasContactWithNumber(diary, number)) {
								synchronized (rows) {
									rows.add(new CallData(row_id, callText.toString(), number, newFlag));
								}
								// Publishes a batch every 11 kept rows. The counter runs 0 to 10,
								// so rows 1 to 10 only count, row 11 publishes and resets, and row
								// 22 publishes next.
								if (countSinceLastPublish >= 10) {
									countSinceLastPublish = 0;
									publishProgress();
								} else {
									countSinceLastPublish++;
								}
							}
						} else {
							synchronized (rows) {
								rows.add(new CallData(row_id, callText.toString(), number, newFlag));
							}
							if (countSinceLastPublish >= 10) {
								countSinceLastPublish = 0;
								publishProgress();
							} else {
								countSinceLastPublish++;
							}
						}
					}
					cur.moveToNext();
					rowCount--;
				}
				// Delivers the leftover rows and guarantees at least one progress update. With no
				// matching rows, this still lets showEntry display the empty state.
				publishProgress();
				cur.close();
			}
		}
	}

	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<CallDiary> diaryRef;

		public FooterClickListener(CallDiary diary) {
			diaryRef = new WeakReference<CallDiary>(diary);
		}

		@Override
		public void onClick(View v) {
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					diary.callNumber(diary.currentIndex);
				} else if (v.getId() == R.id.footer_btn_1) {
					diary.deleteEntry(diary.currentIndex);
				} else if (v.getId() == R.id.footer_btn_2) {
					diary.showEntry(diary.currentIndex + 1);
				}
			}
		}
	}

	private TextView textField;
	private TextView indexView;
	private TextView titleView;
	private HeaderBar header;
	private Footer footer;
	/**
	 * Filled by CallLoadTask or restored from saved state; the footer actions and showEntry read
	 * it by currentIndex.
	 */
	private ArrayList<CallData> callList;
	private SharedPreferences preferences;
	private boolean callsLoaded = false;
	
	/**
	 * -1 means nothing has been shown yet; a restored -1 forces a reload.
	 */
	private int currentIndex = -1;
	private boolean showHelp = true;
	private boolean missedOnly = false;

	/**
	 * One call-log row. It is Parcelable so the whole list can be put into the saved instance
	 * state.
	 */
	public static class CallData implements Parcelable {
		public String callId; // unique identifier in the database (_ID)
		public String label; // string describing the call, will be placed in TextView for this call
		public String number; // the caller/called number
		public boolean flagged = false;
		public String newFlag;

		public CallData(String id, String l, String num, String newF) {
			callId = id;
			label = l;
			number = num;
			newFlag = newF;
		}

		/**
		 * Reads five strings in the order writeToParcel writes them; flagged round-trips as the
		 * text "true" or "false".
		 */
		public CallData(Parcel p) {
			String[] stringData = new String[5];
			p.readStringArray(stringData);
			callId = stringData[0];
			label = stringData[1];
			number = stringData[2];
			flagged = Boolean.parseBoolean(stringData[3]);
			newFlag = stringData[4];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringArray(new String[] { callId, label, number, "" + flagged, newFlag });
		}

		public static final Parcelable.Creator<CallData> CREATOR = new Parcelable.Creator<CallData>() {
			@Override
			public CallData createFromParcel(Parcel in) {
				return new CallData(in);
			}

			@Override
			public CallData[] newArray(int size) {
				return new CallData[size];
			}
		};

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_layout_text_area);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = preferences.getBoolean("show_help", true);

		missedOnly = getIntent().getBooleanExtra("missedCalls", false);
		textField = (TextView) findViewById(R.id.text_area_field);
		titleView = (TextView) findViewById(R.id.text_area_title_name);
		titleView.setSelected(true);
		indexView = (TextView) findViewById(R.id.text_area_title_index);
		header = new HeaderBar(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_call);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green)));
		header.setTitleRes(R.string.call);

		footer = new Footer(this);
		FooterClickListener footerListener = new FooterClickListener(this);
		footer.getButton(0).setText(R.string.call);
		footer.getButton(1).setText(R.string.delete);
		footer.getButton(2).setText(R.string.next);
		footer.getButton(0).setOnClickListener(footerListener);
		footer.getButton(1).setOnClickListener(footerListener);
		footer.getButton(2).setOnClickListener(footerListener);
		footer.getButton(0).setVisibility(View.INVISIBLE);
		footer.getButton(1).setVisibility(View.INVISIBLE);
		footer.getButton(2).setVisibility(View.INVISIBLE);
		footer.getButton(0).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_call_diary_call, showHelp));
		footer.getButton(1).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_delete_calllog, showHelp));
		footer.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_next_calllog, showHelp));

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("CallDiary.callList")) {
				callList = savedInstanceState.getParcelableArrayList("CallDiary.callList");
			}
			if (savedInstanceState.containsKey("CallDiary.callListCurrentIndex")) {
				currentIndex = savedInstanceState.getInt("CallDiary.callListCurrentIndex", -1);
			}
		}
		// Reloads when either the list or the index is missing from the saved state; otherwise the
		// restored list counts as loaded and its saved entry is shown.
		if (callList == null || currentIndex == -1) {
			loadCallLog();
		} else {
			callsLoaded = true;
			showEntry(currentIndex);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Until loading finishes, a null list is saved, so a recreated activity queries the log
		// again instead of restoring a partial list.
		if (callsLoaded) {
			outState.putParcelableArrayList("CallDiary.callList", callList);
		} else {
			outState.remove("CallDiary.callList");
			outState.putParcelableArrayList("CallDiary.callList", null);
		}
		outState.putInt("CallDiary.callListCurrentIndex", currentIndex);
		super.onSaveInstanceState(outState);
	}

	// show an entry based on index (index from 0 to number of entries)
	private void showEntry(int i) {
		// An out-of-range index becomes 0: with 5 entries, index 5 wraps to 0. With an empty list,
		// i becomes 0, but the size check sends control to the empty branch.
		if (i >= callList.size() || i < 0) {
			i = 0;
		}
		currentIndex = i;
		if (currentIndex >= 0 && callList.size() > 0) {
			CallData data = callList.get(currentIndex);
			// if the call is new, flag it as seen
			if (data != null && data.newFlag != null && !data.newFlag.equals("")) {
				// The local flag is set to "0" before the update, so viewing the entry again does
				// not repeat the provider write; the row is matched by its _ID.
				if (Integer.parseInt(data.newFlag) == 1) {
					data.newFlag = "0";
					ContentValues values = new ContentValues();
					values.put(Calls.NEW, data.newFlag);
					values.put(Calls.IS_READ, "1");
					getContentResolver().update(Calls.CONTENT_URI, values, Calls._ID + "=?", new String[] { data.callId });
				}
			}
			String displayName = PhoneDataHelper.getContactDisplayName(this, data.number, true).toUpperCase(Locale.getDefault());
			// The contact name is shown only when the lookup returned something other than the raw
			// number.
			if (!displayName.equals(data.number))
				titleView.setText(displayName);
			else
				titleView.setText(null);
			indexView.setText((currentIndex + 1) + "/" + callList.size());

			textField.setText(data.label.toUpperCase(Locale.getDefault()));
			footer.enableButton(0, true);
			footer.enableButton(1, true);
			footer.enableButton(2, true);
		} else {
			titleView.setText("");
			indexView.setText("0/0");
			textField.setText(R.string.no_call_logs);
			footer.setButtonActive(0, false);
			footer.setButtonActive(1, false);
			footer.setButtonActive(2, false);
		}
	}

	private void callNumber(int i) {
		// Saves the formatted number with a synchronous commit, so it is stored before the call
		// activity starts.
		if (i < callList.size() && i >= 0) {
			String number = callList.get(i).number;
			Intent callCaller = new Intent(Intent.ACTION_CALL);
			callCaller.setData(Uri.parse("tel:" + number));
			String formattedNumber = PhoneNumberUtils.formatNumber(number);
			preferences.edit().putString("custom_caller_outgoing_phone_num", formattedNumber).commit();
			startActivity(callCaller);
		}
	}

	/**
	 * After removal, index i holds the following entry, which is shown next. With 3 entries,
	 * deleting index 2 leaves size 2, and showEntry(2) wraps to index 0.
	 */
	private void deleteEntry(int i) {
		if (i < callList.size() && i >= 0) {
			CallData call = callList.get(i);
			getContentResolver().delete(Calls.CONTENT_URI, Calls._ID + "=?", new String[] { call.callId });
			callList.remove(i);
			showEntry(i);
		}
	}

	private void loadCallLog() {
		// Each call starts a new task that replaces callList on the worker thread.
		new CallLoadTask(this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_text_area_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.layout_text_area_root));
	}
}
