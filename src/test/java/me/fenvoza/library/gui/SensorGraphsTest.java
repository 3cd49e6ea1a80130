package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.library.core.LauncherAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SensorGraphsTest {

	static final long DAY = 24L * 60 * 60 * 1000;

	/** Writes a sensor's data file as the SenseView services do: table data(time, val). */
	static void data(String id, long start, long step, double... vals) {
		File dir = new File(Environment.getExternalStorageDirectory(), "SeniorsPhone");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, id + ".sqlite"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS data (time INTEGER, val REAL)");
		for (int i = 0; i < vals.length; i++) {
			ContentValues row = new ContentValues();
			row.put("time", start + i * step);
			row.put("val", vals[i]);
			db.insert("data", null, row);
		}
		db.close();
	}

	/** The home screen with the given applications.xml entries in the slots after the call button. */
	static Activity homeWith(String... titles) {
		Screens.home();
		ArrayList<LauncherAppData> slots = new ArrayList<LauncherAppData>();
		for (String title : titles)
			for (LauncherAppData app : PhoneDataHelper.parseLauncherAppsXml(Screens.app()))
				if (Screens.app().getString(app.btnTitle).equals(Screens.app().getResources()
						.getString(Screens.app().getResources().getIdentifier(title, "string", Screens.app().getPackageName()))))
					slots.add(app);
		PhoneDataHelper.saveLauncherApps(Screens.app(), slots);
		return Screens.home();
	}

	static View slot(Activity home, String name) {
		return home.findViewById(home.getResources().getIdentifier(name, "id", home.getPackageName()));
	}

	static LinearLayout chart(Activity graph) {
		shadowOf(Looper.getMainLooper()).idle();
		return (LinearLayout) graph.findViewById(graph.getResources().getIdentifier("content_holder", "id", graph.getPackageName()));
	}

	static void png(View v, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void peersStepsGraph() throws Exception {
		long now = System.currentTimeMillis();
		data("BCNAPRDS", now - 6 * DAY, DAY / 4, 100, 300, 900, 1500, 200, 800, 2500, 4000, 1000, 3000, 500, 1234);
		data("BCNAPRWS", now - 20 * DAY, DAY, 7000, 8000, 9000, 4321);
		Activity home = homeWith("peers_steps");
		assertEquals("Steps: 1234", ((TextView) slot(home, "layout_launcher_button_1_tv")).getText().toString());
		slot(home, "layout_launcher_button_1").performClick();
		Activity graph = Screens.next();
		LinearLayout holder = chart(graph);
		View chart = holder.getChildAt(0);
		png(graph.getWindow().getDecorView(), "peers");
	}
}
