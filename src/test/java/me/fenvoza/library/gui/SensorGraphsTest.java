/*
 * Tests the carers' sensor graph screens and the home slots that show each sensor's latest value,
 * all under Robolectric. Each test writes per-sensor SQLite files into external storage with data,
 * puts sensor slots on home with homeWith, then clicks a slot and reads the graph's ChartView: its
 * first series' points and the x-axis scale. The data must be written before home is opened,
 * because a slot's text is read when home shows and then only by the periodic poll. The chart
 * helper idles the main looper and renders the window before anything is read, so queued point
 * updates are already applied. Footer clicks change the graph's channel or span and save the
 * choice in preferences, and home slots follow that saved choice.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelio.view.ChartView;
import com.brivelio.view.model.AxisScale;
import com.brivelio.view.model.DataPoint;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The carers' sensor graphs and the home slots that show their latest values. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SensorGraphsTest {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The 24L literal keeps the whole
	 * product in long arithmetic.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Taken once per test instance. Every data timestamp is an offset back from it, so the rows
	 * fall inside the windows the graphs show.
	 */
	final long NOW = System.currentTimeMillis();

	/** Writes a sensor's data file as the SenseView services do: table data(time, val), one row per value. */
	static void data(String id, long start, long step, double... vals) {
		// Files go in a SeniorsPhone folder under external storage, named by sensor id plus
		// .sqlite. tooLongSpanOrNoDataSaysSo deletes one of these files and home then shows 0,
		// which confirms the screens read the same paths.
		File dir = new File(Environment.getExternalStorageDirectory(), "SeniorsPhone");
		dir.mkdirs();
		// openOrCreateDatabase reopens an existing file, so a second call for the same id appends
		// rows instead of replacing them. homePollerRefreshesSensorSlots depends on this: its
		// newer row becomes the latest value.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, id + ".sqlite"), null);
		// IF NOT EXISTS lets repeated calls for one sensor reuse the table.
		db.execSQL("CREATE TABLE IF NOT EXISTS data (time INTEGER, val REAL)");
		for (int i = 0; i < vals.length; i++) {
			ContentValues row = new ContentValues();
			// Row i is stamped start + i * step. For BCNAPRDS in peersStepsGraph, 12 rows a
			// quarter day apart start at NOW - 6 days, so the last one is at NOW - 6 + 11/4 = NOW
			// - 3.25 days. A step of 0 stamps every value at start.
			row.put("time", start + i * step);
			row.put("val", vals[i]);
			db.insert("data", null, row);
		}
		// The database is closed before any screen opens, so the rows are on disk when the screens
		// read the file.
		db.close();
	}

	/** The home screen with these applications.xml entries in the slots after the call button, saved as AppSelectionActivity saves them. */
	static Activity homeWith(String... titles) {
		// Home is opened both before and after the slots are saved. The second call is the one
		// returned, and it shows the saved slots.
		Screens.home();
		ArrayList<LauncherAppData> slots = new ArrayList<LauncherAppData>();
		// Titles form the outer loop, so the slot order follows the argument order. A title is
		// compared with the resource entry name of each entry's btnTitle. A title with no match
		// adds nothing, and an entry that matches twice is added twice.
		for (String title : titles)
			for (LauncherAppData app : PhoneDataHelper.parseLauncherAppsXml(Screens.app()))
				if (Screens.app().getResources().getResourceEntryName(app.btnTitle).equals(title))
					slots.add(app);
		PhoneDataHelper.saveLauncherApps(Screens.app(), slots);
		return Screens.home();
	}

	/**
	 * The id is looked up by name at run time. An unknown name makes findViewById return null, and
	 * the callers then fail with a NullPointerException.
	 */
	static View view(Activity a, String name) {
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	static String text(Activity a, String name) {
		return ((TextView) view(a, name)).getText().toString();
	}

	/** The chart a graph screen shows, once its queued points are in, drawn as on screen; asserts that its line shows. */
	static ChartView chart(Activity graph) {
		// Runs the work already posted to the main looper, such as queued chart points, before the
		// chart is drawn or read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = graph.getWindow().getDecorView();
		// The bitmap has the decor view's size. The w360dp-h640dp qualifier on the class gives
		// that view a non-zero size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The chart is expected to be the first child of content_holder. The cast fails otherwise.
		ChartView chart = (ChartView) ((LinearLayout) view(graph, "content_holder")).getChildAt(0);
		// The drawn line is checked only when there are at least two points, because zero or one
		// point draws no segment.
		if (points(chart).size() > 1) {
			// Counts the pixels exactly equal to the constant below. More than 20 of them must be
			// found for the assertion to pass.
			int line = 0;
			for (int x = 0; x < shot.getWidth(); x++)
				for (int y = 0; y < shot.getHeight(); y++)
					if (shot.getPixel(x, y) == 0xFF7F7FFF)
						line++;
			assertTrue("line drawn", line > 20);
		}
		return chart;
	}

	static List<DataPoint> points(ChartView chart) {
		// Only the first series is read, and every graph in these tests uses it.
		return chart.getChart().getSeries().get(0).getPoints();
	}

	static AxisScale time(ChartView chart) {
		// The x axis of the first area. Its range and maximum are in epoch milliseconds, as the
		// assertions against DAY and now show.
		return chart.getChart().getAreas().get(0).getAxisX().getScale();
	}

	static void live(String id, double value, long time) {
		// The action is the prefix plus the sensor id. The value and the timestamp each go as a
		// one-element array.
		Screens.app().sendBroadcast(new Intent("si.torvenia.senseview.Data" + id)
				.putExtra("si.torvenia.senseview.ValueExtra", new double[] { value })
				.putExtra("si.torvenia.senseview.TimeStampExtra", new long[] { time }));
	}

	static String pref(String key) {
		// Returns null when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(Screens.app()).getString(key, null);
	}

	@Test
	public void peersStepsGraph() {
		// The daily file has 12 values; its last value, 1234, is what the slot must show. The
		// weekly file has 4 rows a day apart ending in 4321, and the monthly file has 2 rows 30
		// days apart.
		data("BCNAPRDS", NOW - 6 * DAY, DAY / 4, 100, 300, 900, 1500, 200, 800, 2500, 4000, 1000, 3000, 500, 1234);
		data("BCNAPRWS", NOW - 20 * DAY, DAY, 7000, 8000, 9000, 4321);
		data("BCNAPRMS", NOW - 60 * DAY, 30 * DAY, 30000, 25000);
		Activity home = homeWith("peers_steps");
		assertEquals("Steps: 1234", text(home, "layout_launcher_button_1_tv"));
		view(home, "layout_launcher_button_1").performClick();
		Activity graph = Screens.next();
		ChartView chart = chart(graph);
		assertEquals(12, points(chart).size());
		// The daily view spans 7 days, within a 1-second tolerance.
		assertEquals(7 * DAY, time(chart).getRange(), 1000);

		// footer_btn_1 steps the span from day to week to month and back to day. After the click
		// its label names the next span, here month.
		view(graph, "footer_btn_1").performClick();
		chart = chart(graph);
		assertEquals(4, points(chart).size());
		assertEquals(4321, points(chart).get(3).getY(0), 0);
		assertEquals(21 * DAY, time(chart).getRange(), 1000);
		assertEquals("BCNAPRWS", pref("preference_key_current_activepers_graph"));
		assertEquals(graph.getString(si.torvenia.phone.library.R.string.string_month), text(graph, "footer_btn_1"));

		// dragging right shows earlier days
		double end = time(chart).getMaximum();
		// A press at x 100 and a move to x 250 on the same row, 50 ms later. The chart pans back,
		// so its maximum drops by more than a day.
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 200, 0));
		assertTrue(time(chart).getMaximum() < end - DAY);

		view(graph, "footer_btn_1").performClick();
		// The month view spans 92 days and holds the monthly file's 2 rows.
		assertEquals(92 * DAY, time(chart(graph)).getRange(), 1000);
		assertEquals(2, points(chart(graph)).size());
		view(graph, "footer_btn_1").performClick();
		assertEquals("BCNAPRDS", pref("preference_key_current_activepers_graph"));
		assertEquals(12, points(chart(graph)).size());

		// This fourth click returns to the weekly span, and the home slot then shows the weekly
		// file's last value, 4321. The slot text follows the saved graph choice.
		view(graph, "footer_btn_1").performClick();
		assertEquals("Steps: 4321", text(Screens.home(), "layout_launcher_button_1_tv"));
	}

	@Test
	public void heartRateGraphHistoryAndLive() {
		// Eight readings one minute apart, the last one 53 minutes before NOW.
		data("LEHHRMHR", NOW - 60 * 60000, 60000, 70, 72, 75, 90, 110, 95, 80, 78);
		Activity home = homeWith("heart_rate");
		assertEquals("HR: 78", text(home, "layout_launcher_button_1_tv"));
		view(home, "layout_launcher_button_1").performClick();
		Activity graph = Screens.next();
		assertEquals("Heart rate", text(graph, "header_textview"));
		assertEquals(8, points(chart(graph)).size());

		// Live mode starts with an empty chart and adds only broadcast values.
		view(graph, "footer_btn_2").performClick(); // Live
		assertEquals(0, points(chart(graph)).size());
		long now = System.currentTimeMillis();
		// The timestamps lie ahead of now, so the axis maximum must equal the last one, now +
		// 6000, exactly.
		live("LEHHRMHR", 88, now + 5000);
		live("LEHHRMHR", 91, now + 6000);
		ChartView chart = chart(graph);
		assertEquals(2, points(chart).size());
		assertEquals(91, points(chart).get(1).getY(0), 0);
		assertEquals(now + 6000, time(chart).getMaximum(), 0);

		// History reloads the 8 stored rows. The broadcast that follows is not added while History
		// is shown.
		view(graph, "footer_btn_1").performClick(); // History
		assertEquals(8, points(chart(graph)).size());
		live("LEHHRMHR", 60, now + 7000);
		assertEquals(8, points(chart(graph)).size());
	}

	@Test
	public void bh3AndMyTechGraphsSaveTheChannel() {
		data("ZEPGPAHR", NOW - 3 * DAY, DAY, 60, 64, 66);
		data("ZEPGPARR", NOW - 3 * DAY, DAY, 14, 15, 16);
		data("MYTSYS", NOW - 3 * DAY, DAY, 130, 125, 120);
		data("MYTDIA", NOW - 3 * DAY, DAY, 85, 82, 80);
		Activity home = homeWith("bh3", "blood_pressure");
		// These two slots format their values with a decimal, as in 66.0, unlike the whole numbers
		// shown by the step and heart-rate slots.
		assertEquals("HR: 66.0", text(home, "layout_launcher_button_1_tv"));
		assertEquals("BP: 120.0", text(home, "layout_launcher_button_2_tv"));
		// Drains the queue of started services. Opening home with the blood-pressure slot must
		// have started the named service among them.
		boolean mytechStarted = false;
		for (Intent started; (started = shadowOf(Screens.app()).getNextStartedService()) != null;)
			mytechStarted |= started.getComponent().flattenToShortString()
					.equals("si.torvenia.senseview.servicemytech/.SenseViewServiceMytech");
		assertTrue(mytechStarted);

		view(home, "layout_launcher_button_1").performClick();
		Activity bh3 = Screens.next();
		assertEquals("BioHarness", text(bh3, "header_textview"));
		assertEquals(3, points(chart(bh3)).size());
		assertEquals("Zephyr Respiration Rate", text(bh3, "footer_btn_2"));
		// Switching the chart to the respiration channel saves it. The first home slot then shows
		// that channel's last value, 16.0, still under the HR: label.
		view(bh3, "footer_btn_2").performClick();
		assertEquals(16, points(chart(bh3)).get(2).getY(0), 0);
		assertEquals("ZEPGPARR", pref("preference_key_current_bh3_graph"));

		home = Screens.home();
		assertEquals("HR: 16.0", text(home, "layout_launcher_button_1_tv"));
		view(home, "layout_launcher_button_2").performClick();
		Activity mytech = Screens.next();
		assertEquals("Blood pressure", text(mytech, "header_textview"));
		assertEquals(120, points(chart(mytech)).get(2).getY(0), 0);
		view(mytech, "footer_btn_2").performClick();
		assertEquals(80, points(chart(mytech)).get(2).getY(0), 0);
		assertEquals("MYTDIA", pref("preference_key_current_mytech_graph"));
		assertEquals("BP: 80.0", text(Screens.home(), "layout_launcher_button_2_tv"));
	}

	@Test
	public void homePollerRefreshesSensorSlots() {
		data("BCNAPRDS", NOW - DAY, DAY / 2, 500);
		data("LEHHRMHR", NOW - 60000, 60000, 70);
		Activity home = homeWith("peers_steps", "heart_rate");
		assertEquals("Steps: 500", text(home, "layout_launcher_button_1_tv"));
		assertEquals("HR: 70", text(home, "layout_launcher_button_2_tv"));
		// step 0 places one new row at NOW, newer than the earlier rows, so it becomes each
		// sensor's latest value.
		data("BCNAPRDS", NOW, 0, 2750);
		data("LEHHRMHR", NOW, 0, 81);
		// At 29 seconds the slot still shows the old value. At 30 seconds both slots have updated,
		// so the poll runs 30 seconds after home opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals("Steps: 500", text(home, "layout_launcher_button_1_tv"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Steps: 2750", text(home, "layout_launcher_button_1_tv"));
		assertEquals("HR: 81", text(home, "layout_launcher_button_2_tv"));
	}

	/**
	 * A Tracker that records each hit in a list instead of sending it. The MAC test checks that no
	 * hit is recorded while analytics is turned off.
	 */
	static class Hits extends Tracker {
		List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

		@Override
		public void send(Map<String, String> params) {
			sent.add(params);
		}
	}

	@Test
	public void macSetupFromScanSavedForTheSensorService() {
		Screens.phone();
		Hits hits = new Hits();
		((MyApplication) Screens.app()).mTrackers.put(MyApplication.TrackerName.APP_TRACKER, hits);
		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
				.putBoolean("me.fenvoza.simplephonelibrary.allow_google_analytics", false).commit();
		// Input mode 0 saves to the peers_mac key. Mode 1 saves to the lehr_mac key in the next
		// test.
		Activity mac = Screens.open(new Intent(Screens.app(), MACInputActivity.class).putExtra("mac_input_mode", 0));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Delivers one scan result to every registered LE scan callback. The screen then fills in
		// the address and unregisters its callbacks, which the empty list below checks.
		for (BluetoothAdapter.LeScanCallback found : shadowOf(adapter).getLeScanCallbacks())
			found.onLeScan(adapter.getRemoteDevice("C4:7C:8D:6A:12:34"), -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("C4:7C:8D:6A:12:34", text(mac, "et_enter_mac"));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		view(mac, "btn_sms_keyboard_2_3").performClick(); // done
		assertTrue(mac.isFinishing());
		assertEquals("C4:7C:8D:6A:12:34", pref("me.fenvoza.simplephone.library.sensors.peers_mac"));
		// The last broadcast sent must be the stop-services command.
		Intent stop = shadowOf(Screens.app()).getBroadcastIntents().get(shadowOf(Screens.app()).getBroadcastIntents().size() - 1);
		assertEquals("si.torvenia.senseview.ConnectServiceCommand", stop.getAction());
		assertEquals("si.torvenia.senseview.CommandStopServices", stop.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType"));
		assertTrue(hits.sent.isEmpty());

		// Reopening home with the step slot starts the sensor service. The loop keeps only the
		// last service started, and its extra must carry the saved address.
		homeWith("peers_steps");
		Intent service = null;
		for (Intent started; (started = shadowOf(Screens.app()).getNextStartedService()) != null;)
			service = started;
		assertEquals("si.torvenia.senseview.serviceblebeacons", service.getComponent().getPackageName());
		assertEquals("C4:7C:8D:6A:12:34", service.getStringExtra("si.torvenia.senseview.MACAddressExtraAPR"));
	}

	@Test
	public void macTypedByHandOnAPhoneWithoutBluetooth() {
		// With Bluetooth reported unsupported, the address is typed into the field instead of
		// found by a scan.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity mac = Screens.open(new Intent(Screens.app(), MACInputActivity.class).putExtra("mac_input_mode", 1));
		((TextView) view(mac, "et_enter_mac")).setText("C4:7C:8D:6A:56:78");
		view(mac, "btn_sms_keyboard_2_3").performClick(); // done
		assertEquals("C4:7C:8D:6A:56:78", pref("me.fenvoza.simplephone.library.sensors.lehr_mac"));
	}

	@Test
	public void tooLongSpanOrNoDataSaysSo() throws Exception {
		data("LEHHRMHR", NOW - 60 * 60000, 60000, 70, 72);
		Activity home = homeWith("heart_rate");
		view(home, "layout_launcher_button_1").performClick();
		SenseViewGraphHR graph = (SenseViewGraphHR) Screens.next();
		assertEquals(2, points(chart(graph)).size());
		// A 400-day span yields no points, and the x-axis title asks for a smaller window.
		graph.svS.setSpan(400 * DAY);
		ChartView chart = chart(graph);
		assertEquals(0, points(chart).size());
		// The title is read through reflection from the private title field of Axis.
		java.lang.reflect.Field title = com.brivelio.view.model.Axis.class.getDeclaredField("title");
		title.setAccessible(true);
		assertEquals("Select a smaller time window", title.get(chart.getChart().getAreas().get(0).getAxisX()));
		// Going back to 7 days restores the points and sets the title to the empty string.
		graph.svS.setSpan(7 * DAY);
		assertEquals(2, points(chart(graph)).size());
		assertEquals("", title.get(chart.getChart().getAreas().get(0).getAxisX()));

		// With the file deleted, the slot shows 0 and the graph opens with no points.
		new File(Environment.getExternalStorageDirectory(), "SeniorsPhone/LEHHRMHR.sqlite").delete();
		home = Screens.home();
		assertEquals("HR: 0", text(home, "layout_launcher_button_1_tv"));
		view(home, "layout_launcher_button_1").performClick();
		assertEquals(0, points(chart(Screens.next())).size());
	}
}
