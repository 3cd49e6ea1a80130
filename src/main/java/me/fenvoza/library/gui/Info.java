/*
 * Shows the app's version and a credits text that scrolls itself to the bottom. onCreate writes
 * the version, links web URLs in the credits and registers a LayoutListener. On each global
 * layout, the listener fixes the maximum scroll offset once and starts a StaticCountDownTimer; its
 * 10 ms ticks step the ScrollView down, and its finish restarts it until the end is reached.
 * maxScrollY and scrollAtBottom are shared between the activity and these helpers, and onPause
 * sets scrollAtBottom to stop the scrolling.
 */
package me.fenvoza.library.gui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.util.Linkify;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.simplephone.library.R;

public class Info extends MainPhoneActivity {
	private TextView tvInfoText;
	private ScrollView svScroller;
	private TextView tvScrollText;
	/**
	 * -1 means not yet measured; LayoutListener fills it once with the content height minus the
	 * visible height.
	 */
	private int maxScrollY = -1;
	/**
	 * Length of one timer run, and also the numerator of the per-tick scroll step.
	 */
	private static final long SCROLL_TIME_MILLIS = 4000;
	/**
	 * Once true, ticks stop scrolling and onFinish stops restarting; nothing in this class sets it
	 * back to false.
	 */
	private boolean scrollAtBottom = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// ****** HEADER BAR ***********/
		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleRes(R.string.info);
		header.setTitleIcon(R.drawable.header_icon_settings);

		// ****** FOOTER BUTTONS ***********/
		Footer footer = new Footer(this);
		// check orientation for landscape or portrait mode
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.setLineGone(0);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.setLineInvisible(0);
		}

		footer.disableButton(2, true);

		tvInfoText = (TextView) findViewById(R.id.tv_info_text);

		PackageInfo pInfo;
		String version;
		// If the package can't be found, tvInfoText keeps the text from the layout.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			// A versionName containing a colon keeps only its second colon-separated piece, so
			// "12:3.1" gives "v3.1"; without a colon, "3.1" also gives "v3.1".
			String[] versionSplitter = pInfo.versionName.split(":");
			if (versionSplitter.length > 1) {
				// v == version
				version = "v" + versionSplitter[1];
			} else {
				version = "v" + pInfo.versionName;
			}
			tvInfoText.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}

		// ****** SCROLLER VIEW *****/
		svScroller = (ScrollView) findViewById(R.id.sv_credits_scroller);
		tvScrollText = (TextView) findViewById(R.id.tv_credits_text);
		// Only web URLs in the credits become clickable.
		Linkify.addLinks(tvScrollText, Linkify.WEB_URLS);
		// calculate max scroll height for scroll view

		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.activity_info_bg_root);
		ViewTreeObserver vto = rootLayout.getViewTreeObserver();
		// The listener stays registered, so every later layout pass also starts another timer.
		vto.addOnGlobalLayoutListener(new LayoutListener(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_info_bg_root));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Halts auto-scrolling: running ticks stop moving the view and onFinish won't restart the
		// timer.
		scrollAtBottom = true;
	}

	private static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private WeakReference<Info> activityRef;

		public LayoutListener(Info activity) {
			activityRef = new WeakReference<Info>(activity);
		}

		@Override
		public void onGlobalLayout() {
			Info activity = activityRef.get();
			if (activity != null) {
				if (activity.maxScrollY == -1) {
					// Example: content measured at 3000 px inside an 800 px scroller gives
					// maxScrollY 2200. This is computed on the first layout pass only.
					activity.maxScrollY = activity.svScroller.getChildAt(0).getMeasuredHeight() - activity.svScroller.getHeight();
				}
				// A 4000 ms run with 10 ms ticks gives about 400 ticks per run.
				new StaticCountDownTimer(activity, SCROLL_TIME_MILLIS, 10).start();
			}
		}
	}

	private static class StaticCountDownTimer extends CountDownTimer {
		private WeakReference<Info> activityRef;

		public StaticCountDownTimer(Info activity, long startTime, long interval) {
			super(startTime, interval);
			activityRef = new WeakReference<Info>(activity);

		}

		@Override
		public void onFinish() {
			if (activityRef.get() != null) {
				Info activity = activityRef.get();
				// Uses the same step formula as onTick; a step of 0 ends the restart chain.
				int jumpInPixels = (int) (SCROLL_TIME_MILLIS / activity.svScroller.getChildAt(0).getHeight());
				if (activity.svScroller.getScrollY() < activity.maxScrollY && jumpInPixels > 0 && !activity.scrollAtBottom) {
					start();
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Info activity = activityRef.get();
			if (activity != null) {
				// Integer division of 4000 by the content height: 1000 px gives 4 px per tick,
				// 3000 px gives 1, and anything above 4000 px gives 0, so nothing scrolls.
				int jumpInPixels = (int) (SCROLL_TIME_MILLIS / activity.svScroller.getChildAt(0).getHeight());
				if (activity.svScroller.getScrollY() < activity.maxScrollY && jumpInPixels > 0 && !activity.scrollAtBottom) {
					activity.svScroller.scrollBy(0, jumpInPixels);
				} else if (activity.svScroller.getScrollY() >= activity.maxScrollY) {
					activity.scrollAtBottom = true;
				}
			}
		}
	}
}
