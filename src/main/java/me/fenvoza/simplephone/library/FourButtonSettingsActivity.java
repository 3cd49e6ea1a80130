/*
 * Lists the launcher activities of other installed apps, four per page, and returns the one the
 * user taps. onCreate builds the four AppSlot pairs of text and image buttons and the entry list.
 * onResume draws the current page, and PageButtonListener moves pageOffset by one page and
 * redraws. Tapping a slot runs its InstalledAppEntry, which finishes with result 654321 and an
 * appData string that AppSelectionActivity reads. pageOffset survives recreation under the key
 * listIndex.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.MenuItem;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class FourButtonSettingsActivity extends MainPhoneActivity {
	
	private HeaderBar header;
	private Footer footer;
	
	/**
	 * Index of the first entry on the current page. It stays a multiple of slots.length (0, 4,
	 * 8…), which the index arithmetic in showPage requires.
	 */
	private int pageOffset = 0;
	private boolean showHelp = true;
	private SharedPreferences prefs;
	private ArrayList<MenuItem> entries;
	/**
	 * One slot per coloured position, four in all.
	 */
	private AppSlot[] slots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_layout_four_button_settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = prefs.getBoolean("show_help", true);
		
		header = new HeaderBar(findViewById(R.id.header_root));
		header.setTitleRes(R.string.more_apps);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);

		footer = new Footer(this);
		footer.updateHelpListener(false);
		
		footer.disableButton(2, false);
		// One listener serves all footer buttons; it reacts only to the IDs of buttons 0 and 1.
		PageButtonListener l = new PageButtonListener(this);
		for(int i=0; i<footer.getButtons().length; i++) {
			footer.getButton(i).setOnClickListener(l);
		}

		slots = new AppSlot[4];
		
		for(int i=0; i<slots.length; i++) {
			// Views are looked up by name: layout_four_button_settings_0 to _3 and their _ib image
			// buttons. The layout must define all eight IDs, or the setSelected call fails.
			Button b = (Button) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i, "id", getPackageName()));
			b.setSelected(true);
			ImageButton ib = (ImageButton) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i + "_ib", "id", getPackageName()));
			slots[i] = new AppSlot(true, b, ib, this);
		}
		
		// Restores the page saved by onSaveInstanceState.
		if(savedInstanceState != null)
			pageOffset = savedInstanceState.getInt("listIndex");
		
		loadEntries();
		
		// Next and Back are labelled, and their line shown, only when the list needs more than one
		// page.
		if(entries.size() > slots.length) {
			footer.setLineVisible(0);
			footer.getButton(0).setText(R.string.next);
			footer.getButton(1).setText(R.string.back);
		} else {
			footer.setLineInvisible(0);
		}
		
		footer.getButton(0).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_next_setts, showHelp));
		footer.getButton(1).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_back_setts, showHelp));
		footer.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_help_setts, showHelp));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to the screen redraws the saved page.
		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
		showPage(pageOffset);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("listIndex", pageOffset);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Draws the page starting at listIndex. Callers pass pageOffset, and the icon lookup reads
	 * pageOffset directly, so the two must agree.
	 */
	public void showPage(int listIndex) {
		
		// Both page buttons are re-enabled first; one of them may be disabled again at the end.
		footer.enableButton(0, false);
		footer.enableButton(1, false);
		
		int i;
		for(i=listIndex; i<slots.length+listIndex && i<entries.size(); i++) {
			// With listIndex a multiple of 4, realIndex + listIndex equals i. For listIndex 4, i
			// runs from 4 to 7, realIndex from 0 to 3, and entries 4 to 7 are bound.
			int realIndex = i % slots.length;
			MenuItem entry = entries.get(realIndex + listIndex);
			// bind must run before setVisibility, which leaves the image button alone when bind
			// has hidden it.
			slots[realIndex].bind(entry);
			// a slot hidden on a short last page shows again on a full one
			slots[realIndex].setVisibility(View.VISIBLE);
			ImageButton ib = slots[realIndex].getImageButton();
			if(pageOffset+realIndex<entries.size()) {
				final InstalledAppEntry appEntry = (InstalledAppEntry) entries.get(pageOffset+realIndex);
				// findAppIcon queries the package manager again for each slot; when no app matches
				// it returns null, which clears the image.
				ib.setImageDrawable(findAppIcon(appEntry.app.label, appEntry.app.packageName, getPackageManager(), getApplicationContext()));
				ib.setBackgroundResource(getButtonBackground(realIndex));
				ib.setPadding(15, 10, 15, 10);
			}
		}
		// The loop reached the end of the list, so the slots after the last entry are hidden.
		// Example: 10 entries on the page at 8: i ends at 10, 10 % 4 is 2, and slots 2 and 3 are
		// hidden. A list ending exactly on a page boundary gives 0 and hides nothing.
		if(i==entries.size()) {
			int hideStartId = i%slots.length;
			if(hideStartId != 0) {
				for(int j=0; j<slots.length-hideStartId; j++) {
					slots[j+hideStartId].setVisibility(View.INVISIBLE);
				}
			}
		}

		// Back is disabled on the first page, otherwise Next is disabled on the last. When the
		// first page is also the last, only Back is disabled, and the bounds check in
		// PageButtonListener keeps Next from moving.
		if(pageOffset<slots.length)
			footer.disableButton(1, false);
		else if(pageOffset>=entries.size()-slots.length)
			footer.disableButton(0, false);
	}
	/**
	 * Same position-to-colour mapping as AppSelectionActivity: 0 green, 1 yellow, 2 blue, 3 red,
	 * any other position the placeholder.
	 */
	public int getButtonBackground(int index) {
		return index==0 ? SetTheme.getAttributeID(getTheme(), R.attr.btngreen) :
			index==1 ? SetTheme.getAttributeID(getTheme(), R.attr.btnyellow) :
				index==2 ? SetTheme.getAttributeID(getTheme(), R.attr.btnblue) :
					index==3 ? SetTheme.getAttributeID(getTheme(), R.attr.btnred) :
						SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}
	
	/**
	 * Pairs a text button with an image button so both act as one slot showing one MenuItem; both
	 * views share this click listener.
	 */
	public static class AppSlot implements View.OnClickListener {
		
		private boolean imageHidden = false, clickable = false;
		private Button textButton;
		private ImageButton imageButton;
		private MenuItem entry;

		public AppSlot(boolean shouldExecute, Button tButton, ImageButton iButton, FourButtonSettingsActivity owner) {
			textButton = tButton;
			imageButton = iButton;
			// Passed to the bound entry's execute on every click.
			clickable = shouldExecute;
			setClickListener(this);
		}
		
		/**
		 * Entry type 1 shows the image button; any other type hides it.
		 */
		public void bind(MenuItem entry) {
			this.entry = entry;
			textButton.setText(this.entry.getTitle().toUpperCase(Locale.getDefault()));
			if(this.entry.getType() == 1) {
				setImageHidden(false);
			} else {
				setImageHidden(true);
			}
		}
		
		/**
		 * The image button follows only while it is not hidden, so a hidden image stays GONE when
		 * the slot is shown.
		 */
		public void setVisibility(int vis) {
			textButton.setVisibility(vis);
			if(!imageHidden)
				imageButton.setVisibility(vis);
		}
		
		public void setImageHidden(boolean bool) {
			imageHidden = bool;
			if(imageHidden) {
				if(imageButton.getVisibility() == View.VISIBLE)
					imageButton.setVisibility(View.GONE);
			} else {
				if(imageButton.getVisibility() == View.INVISIBLE || imageButton.getVisibility() == View.GONE)
					imageButton.setVisibility(View.VISIBLE);
			}
			// Writes the state back to the bound entry as type 0 (hidden) or 1 (shown), keeping it
			// in step with what bind reads.
			if(entry != null)
				if(bool)
					entry.setType(0);
				else
					entry.setType(1);
		}
		
		public void setClickListener(View.OnClickListener listener) {
			textButton.setOnClickListener(listener);
			imageButton.setOnClickListener(listener);
		}

		public ImageButton getImageButton() {
			return imageButton;
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Clicks before the first bind do nothing.
			if(entry != null)
				entry.execute(clickable);
		}
		
	}
	
	private void loadEntries() {
		ArrayList<AppInfo> list = queryLauncherApps(getPackageManager(), getApplicationContext());
		entries = new ArrayList<MenuItem>(list.size());
		for(AppInfo info : list)
			entries.add(new InstalledAppEntry(this, info));
	}
	
	/**
	 * Asks the package manager for every activity that matches MAIN with the LAUNCHER category, so
	 * an app with several such activities yields several entries. Labels are upper-cased in the
	 * default locale, and entries from this app's own package are dropped.
	 */
	public static ArrayList<AppInfo> queryLauncherApps(PackageManager pm, Context context) {
		ArrayList<AppInfo> retList = new ArrayList<AppInfo>();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
		Iterator<ResolveInfo> it = apps.iterator();
		while(it.hasNext()) {
			final ResolveInfo info = it.next();
			final AppInfo app = new AppInfo();
			
			app.label = info.loadLabel(pm).toString().toUpperCase(Locale.getDefault());
			app.packageName = info.activityInfo.packageName;
			app.icon = info.loadIcon(pm);
			
			if(!app.packageName.equals(context.getPackageName()))
				retList.add(app);
		}
		
		return retList;
	}
	
	/**
	 * Re-queries the launcher apps and returns the icon whose label matches case-insensitively and
	 * whose package matches exactly. With several matches the last one wins; with none it returns
	 * null.
	 */
	public static Drawable findAppIcon(String label, String packageName, PackageManager pm, Context context) {
		Drawable icon = null;
		
		ArrayList<AppInfo> apps = queryLauncherApps(pm, context);
		for(AppInfo app : apps) {
			if(app.label.toLowerCase(Locale.getDefault()).equals(label.toLowerCase(Locale.getDefault()))
					&& app.packageName.equals(packageName))
				icon = app.icon;
		}
		
		return icon;
	}
	
	/**
	 * Footer button 0 pages forward and button 1 pages back, each by one page of slots; other
	 * buttons are ignored. It holds the activity weakly and does nothing once the activity is
	 * gone.
	 */
	private static class PageButtonListener implements View.OnClickListener {

		private WeakReference<FourButtonSettingsActivity> activity;

		public PageButtonListener(FourButtonSettingsActivity activity) {
			this.activity = new WeakReference<FourButtonSettingsActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			FourButtonSettingsActivity activity = this.activity.get();
			if(activity == null)
				return;
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if(v.getId() == R.id.footer_btn_0) {
				// Moves only if the next page has at least one entry: with 10 entries, offset 0
				// goes to 4, 4 goes to 8, and 8 stays.
				if(activity.pageOffset+activity.slots.length < activity.entries.size()) {
					activity.pageOffset += activity.slots.length;
					activity.showPage(activity.pageOffset);
				}
			} else if(v.getId() == R.id.footer_btn_1) {
				// The offset never goes below 0.
				if(activity.pageOffset-activity.slots.length >= 0) {
					activity.pageOffset -= activity.slots.length;
					activity.showPage(activity.pageOffset);
				}
			}
		}

	}
	
	/**
	 * List entry for one AppInfo; tapping it ends this screen with that app as the result.
	 */
	private static class InstalledAppEntry extends MenuItem {
		
		private AppInfo app;
		private WeakReference<FourButtonSettingsActivity> owner;
		
		public InstalledAppEntry(FourButtonSettingsActivity activity, AppInfo app) {
			super(1, app.label.toUpperCase(Locale.getDefault()), true);
			this.app = app;
			this.owner = new WeakReference<FourButtonSettingsActivity>(activity);
		}

		@Override
		public void execute(boolean state) {
			FourButtonSettingsActivity activity = owner.get();
			if(activity == null)
				return;
			Intent intent = new Intent();
			// AppSelectionActivity splits this string on ':' and reads its first two parts, so it
			// must contain at least one colon.
			intent.putExtra("appData", app.toString());
			// 654321 is the result code AppSelectionActivity checks for an approved-app pick.
			activity.setResult(654321, intent);
			activity.finish();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing on this screen.
		if(keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
}
