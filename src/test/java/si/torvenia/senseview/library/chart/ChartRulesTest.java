/*
 * Checks, under Robolectric with native graphics on a 360 by 640 dp screen, the rules the sensor
 * charts follow. These are DataReader's ordering and per-minute averaging over SQLite data files,
 * closing a channel's file on reset, allowed time spans, threshold colouring with inserted
 * crossing points, gap marking, and the loaded window and axis ranges. data() writes a file named
 * after the channel id into the app's files directory. manager() builds a SenseManager on that
 * directory with its chart view in a live activity. post() hands samples straight to the chart,
 * and points() idles the main looper before reading the first series back.
 */
package si.torvenia.senseview.library.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import com.brivelio.view.model.AxisScale;
import com.brivelio.view.model.ChartArea;
import com.brivelio.view.model.DataPoint;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import si.torvenia.senseview.library.DataReader;
import si.torvenia.senseview.library.SensorConfig;
import si.torvenia.senseview.library.TimeUtils;
import si.torvenia.senseview.library.exceptions.SeriesException;

/** The rules the sensor graphs rest on: reading the data files, spans, threshold colours, gaps, axis ranges. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChartRulesTest {

	/**
	 * Milliseconds in a day; sample times and x-axis values are in milliseconds.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * ARGB colours; GAP has alpha 0, so it is fully transparent.
	 */
	static final int LOW = 0xFF00AA00, HIGH = 0xFFDD0000, GAP = 0x00000000;

	File dir = RuntimeEnvironment.getApplication().getFilesDir();

	/**
	 * Inserts rows in the given order, unsorted, so any ordering comes from the reader. CREATE
	 * TABLE has no IF NOT EXISTS, so a second call for the same id within one test throws.
	 */
	void data(String id, long[] times, double[] vals) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, id + ".sqlite"), null);
		db.execSQL("CREATE TABLE data (time INTEGER, val REAL)");
		for (int i = 0; i < vals.length; i++) {
			ContentValues row = new ContentValues();
			row.put("time", times[i]);
			row.put("val", vals[i]);
			db.insert("data", null, row);
		}
		db.close();
	}

	/** One channel as the graph screens build it, shown in an activity. */
	SenseManager manager(String id) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SenseManager manager = new SenseManager(host, new String[] { id }, false, true,
				new ViewStyle(0xFF7F7FFF, 0xFFBBBBBB, 0xFF555555, 0xFFFFFFFF, 0xFF4DA8E5, 0xFF1471BD, 6, false, 2.5f, true));
		manager.setDataDir(dir);
		LinearLayout holder = new LinearLayout(host);
		// -1 is MATCH_PARENT, so the chart fills the activity and gets the screen's size. The
		// drawing in timeWindowAndAxisRanges needs that size to be non-zero.
		holder.addView(manager.getChannel(0).getChartView().getView(), new LinearLayout.LayoutParams(-1, -1));
		host.setContentView(holder);
		return manager;
	}

	static List<DataPoint> points(SenseManager m) {
		// Idles first so that work queued on the main looper, such as loads the manager starts,
		// has run before the points are read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((com.brivelio.view.ChartView) m.getChannel(0).getChartView().getView()).getChart().getSeries().get(0).getPoints();
	}

	static void post(SenseManager m, long[] times, double... vals) {
		m.getChannel(0).getChartView().postSamples(vals, times, false);
	}

	/**
	 * Each row becomes "time=value " with a trailing space, in the order the reader moves through
	 * them.
	 */
	static String rows(DataReader reader) {
		StringBuilder rows = new StringBuilder();
		for (boolean more = reader.moveToFirst(); more; more = reader.moveToNext())
			rows.append(reader.getTimestamp()).append('=').append(reader.getValue()).append(' ');
		return rows.toString();
	}

	@Test
	public void dataReaderGivesRowsInTimeOrder() throws Exception {
		// Rows are inserted out of time order on purpose, so the check proves that the reader
		// sorts them.
		data("T", new long[] { 300000, 0, 120000, 130000, 60000 }, new double[] { 5, 1, 3, 4, 2 });
		DataReader reader = new DataReader("T", dir);
		reader.query("time > 50000 AND time < 400000", "", false);
		// Time 0 fails "time > 50000"; the remaining rows come back sorted by time.
		assertEquals("60000=2.0 120000=3.0 130000=4.0 300000=5.0 ", rows(reader));
		// a long window reads one averaged row a minute, still oldest first
		reader.query("time >= 0", "", true);
		// 120000 and 130000 fall in the same minute, so they collapse to one row at 120000 with
		// value (3 + 4) / 2 = 3.5.
		assertEquals("0=1.0 60000=2.0 120000=3.5 300000=5.0 ", rows(reader));
		reader.close();
		try {
			// Opening an id that has no data file throws SeriesException from the constructor.
			new DataReader("missing", dir);
			throw new AssertionError("no data file opened");
		} catch (SeriesException expected) {
		}
	}

	@Test
	public void releasedChannelClosesItsDataFile() {
		data("R", new long[] { 0 }, new double[] { 1 });
		SenseManager m = manager("R");
		m.setLive(true);
		// Reads the private fields named reader and db by reflection, so renaming either field
		// breaks this test.
		SQLiteDatabase db = ReflectionHelpers.getField(ReflectionHelpers.getField(m.getChannel(0), "reader"), "db");
		assertTrue(db.isOpen());
		m.resetAll();
		assertFalse(db.isOpen());
	}

	@Test
	public void panningAfterAnOwnGestureDetector() {
		// setPanning must install its own detector even when one was set before; the check is only
		// that the detector now differs from the one set.
		com.brivelio.view.ChartView chart = new com.brivelio.view.ChartView(RuntimeEnvironment.getApplication());
		GestureDetector own = new GestureDetector(chart.getContext(), new GestureDetector.SimpleOnGestureListener());
		chart.setGestureDetector(own);
		chart.setPanning(2);
		assertTrue(chart.getGestureDetector() != own);
	}

	@Test
	public void spansTheGraphsUseAreAllowedLongerOnesNot() {
		// With a 60000 ms interval, a 92-day span is allowed and a 200-day span is not; with a
		// 1000 ms interval, even 7 days is too long.
		assertTrue(TimeUtils.isSpanAllowed(60000, 7 * DAY));
		assertTrue(TimeUtils.isSpanAllowed(60000, 92 * DAY));
		assertFalse(TimeUtils.isSpanAllowed(60000, 200 * DAY));
		assertFalse(TimeUtils.isSpanAllowed(1000, 7 * DAY));
	}

	@Test
	public void thresholdCrossingsAndColours() {
		SenseManager m = manager("T");
		SensorConfig config = m.getChannel(0).getSettings();
		// Two bands meet at 100. The value 100 itself takes the lower band's colour, and anything
		// above it takes the upper band's colour.
		config.thresholds = new double[][] { { Double.NEGATIVE_INFINITY, 100 }, { 100, Double.POSITIVE_INFINITY } };
		config.thresholdColors = new int[][] { { LOW, LOW }, { HIGH, HIGH } };
		assertEquals(LOW, config.getColorForValue(100));
		assertEquals(HIGH, config.getColorForValue(100.5));
		// Crossing times are interpolated. 90 to 110 over 0 to 1000 reaches 100 halfway, at t =
		// 500; 110 to 70 over 1000 to 3000 reaches it a quarter of the way, at t = 1500. Each
		// crossing point carries the colour of the segment after it.
		post(m, new long[] { 0, 1000, 3000 }, 90, 110, 70);
		List<DataPoint> p = points(m);
		// 90 -> crossing up at 100 (t=500) -> 110 -> crossing down at 100 (t=1500) -> 70
		double[][] want = { { 0, 90, LOW }, { 500, 100, HIGH }, { 1000, 110, HIGH }, { 1500, 100, LOW }, { 3000, 70, LOW } };
		assertEquals(want.length, p.size());
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i][0], p.get(i).getX(), 0.001);
			assertEquals(want[i][1], p.get(i).getY(0), 0.001);
			assertEquals((int) want[i][2], p.get(i).getColor().intValue());
		}
	}

	@Test
	public void gapsMarkedOnlyWhenTheConfigSaysSo() {
		SenseManager m = manager("T");
		// Without markGaps set, even the 540000 ms jump adds no points.
		post(m, new long[] { 0, 60000, 600000 }, 1, 2, 3);
		assertEquals(3, points(m).size());
		// Cleared so the second batch is read on its own.
		m.getChannel(0).getChartView().clearSeries();
		SensorConfig config = m.getChannel(0).getSettings();
		config.markGaps = true;
		config.gapColor = GAP;
		// 180001 is 120001 ms after 60000, just over two 60000 ms intervals; 240000 follows 180001
		// by less than one interval.
		post(m, new long[] { 0, 60000, 180001, 240000 }, 1, 2, 3, 4);
		List<DataPoint> p = points(m);
		// a sample more than two intervals after the last one starts a gap-coloured segment
		assertEquals(5, p.size());
		// The gap is drawn by repeating the last point before it, at 60000, with the gap colour,
		// so the segment up to 180001 takes that colour.
		assertEquals(60000, p.get(1).getX(), 0);
		assertEquals(60000, p.get(2).getX(), 0);
		assertEquals(GAP, p.get(2).getColor().intValue());
		assertEquals(180001, p.get(3).getX(), 0);
		assertEquals(240000, p.get(4).getX(), 0);
	}

	@Test
	public void timeWindowAndAxisRanges() {
		long now = 1000 * DAY;
		long[] times = new long[10];
		double[] vals = new double[10];
		for (int i = 0; i < 10; i++) {
			// Ten daily samples ending at now; the value at now minus k days is 140 minus 10k.
			times[i] = now - 9 * DAY + i * DAY;
			vals[i] = 50 + 10 * i;
		}
		data("W", times, vals);
		SenseManager m = manager("W");
		m.setSpan(2 * DAY);
		m.setLive(true);
		m.getChannel(0).setRecording(true);
		// With a two-day span at now minus 3 days, the loaded window runs from now minus 7 days up
		// to, but not including, now minus 1 day, so the last point is at now minus 2 days.
		m.setTime(now - 3 * DAY);
		// loaded: from two spans before the time to just under one span after it
		List<DataPoint> p = points(m);
		assertEquals(now - 7 * DAY, p.get(0).getX(), 0);
		assertEquals(now - 2 * DAY, p.get(p.size() - 1).getX(), 0);
		View chart = m.getChannel(0).getChartView().getView();
		// Drawing into a bitmap of the view's size makes the chart lay out its areas and compute
		// the axis scales read below.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		ChartArea area = ((com.brivelio.view.ChartView) chart).getChart().getAreas().get(0);
		AxisScale x = area.getAxisX().getScale(), y = area.getAxisY().getScale();
		// the time labels' band stays on the view
		assertEquals(chart.getHeight(), area.getAxisX().getRect().bottom);
		// The x axis shows one span ending at the set time: now minus 5 days to now minus 3 days.
		assertEquals(now - 5 * DAY, x.getMinimum(), 0);
		assertEquals(now - 3 * DAY, x.getMaximum(), 0);
		// the value axis spans the points in view: 90..110
		assertTrue(y.getMinimum() <= 90 && y.getMaximum() >= 110 && y.getRange() < 40);
		// moving past the loaded window reloads around the new time
		m.setTime(now);
		// now lies past the loaded window's end, so the new window starts two spans back, at now
		// minus 4 days, and ends at the last sample, at now.
		assertEquals(now - 4 * DAY, points(m).get(0).getX(), 0);
		assertEquals(now, points(m).get(points(m).size() - 1).getX(), 0);
	}
}
