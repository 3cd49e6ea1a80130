/*
 * Shows a paged list of launcher shortcuts and returns the one the user taps. Built-in actions
 * come first, then the apps from PhoneDataHelper.parseLauncherAppsXml. getList rebuilds the
 * entries on each call, and onPageUpdated paints each visible button with its entry's icon and a
 * colour for its position. A tap does one of four things: it finishes at once with result 101, it
 * opens a store page, or it starts a contact picker or the installed-apps list for a result. The
 * 101 result carries the selection plus the launcher index and replacement flag from the starting
 * intent. onActivityResult turns the picker and app-list replies into the same 101 result.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MenuItem;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class AppSelectionActivity extends me.fenvoza.simplephone.fourbutton.FourButtonSettingsActivity {
	
	/**
	 * Slot in the caller's launcher that is being filled; -1 when the intent carries none, and
	 * then it is left out of the result. loadEntries also uses it to decide whether the Apps entry
	 * is offered.
	 */
	private int launcherIndex = -1;
	/**
	 * Echoed back as an extra only when true.
	 */
	private boolean appReplacement = false;
	
	/**
	 * Replaced by loadEntries and holds only ShortcutEntry objects, which onPageUpdated relies on
	 * when it casts.
	 */
	private ArrayList<MenuItem> entries;

	/**
	 * Read once in onCreate, so a changed preference applies from the next onCreate.
	 */
	private boolean showHelp;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = prefs.getBoolean("show_help", true);

		HeaderBar bar = getHeader();
		bar.setTitleRes(R.string.select_app);
		bar.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		bar.setTitleIcon(R.drawable.header_icon_settings);
		
		Footer footer = getFooter();
		footer.updateHelpListener(false);
		// Back finishes without setResult, so the caller gets Activity.RESULT_CANCELED and no
		// selection.
		footer.getBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// The extras are read under the same keys used when writing the result, so they pass back
		// to the caller unchanged.
		launcherIndex = getIntent().getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1);
		appReplacement = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", false);
		
		footer.disableButton(2, false);
		footer.getButton(0).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.help_next_app, showHelp));
		footer.getButton(1).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.help_back_app, showHelp));
		
		setHelp();
	}
	
	@Override
	protected void onPageUpdated() {
		super.onPageUpdated();
		// Button i shows entry getListIndex()+i, where getListIndex is the first entry of the
		// current page.
		for(int i=0; i<getButtons().length; i++) {
			ImageButton ib = getButtons()[i].getImageButton();
			// Applied before the bounds check, so buttons past the end of a short last page get it
			// too.
			getButtons()[i].setNoToggle(true);
			// Example: with 11 entries and a page starting at 8, buttons 0 to 2 are painted and
			// the loop stops at button 3.
			if(getListIndex()+i >= entries.size())
				break;
			final ShortcutEntry entry = (ShortcutEntry) entries.get(getListIndex()+i);
			ib.setImageResource(entry.app.drawableResId);
			ib.setBackgroundResource(getButtonBackground(i));
			ib.setPadding(15, 10, 15, 10);
		}
	}
	/**
	 * Maps a button position to a theme colour: 0 green, 1 yellow, 2 blue, 3 red, any other
	 * position the placeholder. It returns the resource ID resolved from the current theme's
	 * attribute.
	 */
	public int getButtonBackground(int index) {
		return index==0 ? SetTheme.getAttributeID(getTheme(), R.attr.btngreen) :
			index==1 ? SetTheme.getAttributeID(getTheme(), R.attr.btnyellow) :
				index==2 ? SetTheme.getAttributeID(getTheme(), R.attr.btnblue) :
					index==3 ? SetTheme.getAttributeID(getTheme(), R.attr.btnred) :
						SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	/**
	 * Menu entry that holds one LauncherAppData and acts on it when tapped. It keeps only a weak
	 * reference to the screen, so an entry does not hold a finished activity in memory.
	 */
	private static class ShortcutEntry extends MenuItem {
		
		private LauncherAppData app;
		private WeakReference<AppSelectionActivity> owner;
		
		public ShortcutEntry(AppSelectionActivity activity, LauncherAppData app) {
			// Type 1, with the title upper-cased in the default locale.
			super(1, activity.getString(app.btnTitle).toUpperCase(Locale.getDefault()), true);
			this.app = app;
			this.owner = new WeakReference<AppSelectionActivity>(activity);
		}

		@Override
		public void execute(boolean state) {
			AppSelectionActivity activity = owner.get();
			// Does nothing once the activity has been collected.
			if(activity == null)
				return;
			// Three internal actions are handled here without an installed-package check; every
			// other action goes on to the package test below.
			if(app.intentAction.equals("Launcher2.selectedCall") || app.intentAction.equals("Launcher2.applications") || app.intentAction.equals("Launcher2.outer_approved_app")) {
				if(app.intentAction.equals("Launcher2.selectedCall")) {
					
					// ask for contact
					Intent intent = new Intent(activity, CallOrRecipientActivity.class);
					intent.putExtra("me.fenvoza.simplephone.library.IsFromCallApp", true);
					intent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					// 123456 is the request code onActivityResult checks; the picker's answer
					// comes back there.
					activity.startActivityForResult(intent, 123456);
					
				} else if(app.intentAction.equals("Launcher2.outer_approved_app")) {
					// Opens the installed-apps list in this package; its pick returns as result
					// code 654321 under the same request code.
					Intent intent = new Intent(activity, FourButtonSettingsActivity.class);
					activity.startActivityForResult(intent, 123456);
				} else if(app.intentAction.equals("Launcher2.applications")) {
					// The result intent has no action or target; it only carries extras for the
					// caller.
					Intent intent = new Intent();
					intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", app);
					if(activity.launcherIndex != -1)
						intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", activity.launcherIndex);
					if(activity.appReplacement)
						intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", activity.appReplacement);
					// Result code 101 marks a selection for the caller; the launcher index and
					// replacement flag are added only when set.
					activity.setResult(101, intent);
					activity.finish();
				}
			} else if(PhoneDataHelper.isPackageInstalled(activity, app.packageName)) {
				Intent intent = new Intent();
				intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", app);
				if(activity.launcherIndex != -1)
					intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", activity.launcherIndex);
				if(activity.appReplacement)
					intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", activity.appReplacement);
				activity.setResult(101, intent);
				activity.finish();
			} else {
				// The weather action is returned even when its package check fails.
				if(app.intentAction.equals("me.fenvoza.weather.START")) {
					Intent intent = new Intent();
					intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", app);
					if(activity.launcherIndex != -1)
						intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", activity.launcherIndex);
					if(activity.appReplacement)
						intent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", activity.appReplacement);
					activity.setResult(101, intent);
					activity.finish();
				} else {
					// Otherwise opens the store page for the package and does not finish, so this
					// screen is still there when the user comes back.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName)));
				}
			}
		}
		
	}

	@Override
	protected ArrayList<MenuItem> getList() {
		// Rebuilds on every call, so each caller gets a fresh list and the old entries are
		// dropped.
		loadEntries();
		return entries;
	}

	private void loadEntries() {
		
		ArrayList<LauncherAppData> apps = PhoneDataHelper.parseLauncherAppsXml(this);
		entries = new ArrayList<MenuItem>(apps.size());
		for(LauncherAppData app : apps) {
			Log.d("APPS", app.packageName);
			entries.add(new ShortcutEntry(this, app));
		}
		
		String packageName = getPackageName();
		// Each add at an index shifts the parsed apps one place right, leaving the eight built-ins
		// at 0 to 7 in this order.
		entries.add(0, new ShortcutEntry(this, new LauncherAppData(R.string.call, "", R.drawable.call_launcher, R.string.btn_help_call_contact, "Launcher2.selectedCall", packageName)));
		
		entries.add(1, new ShortcutEntry(this, new LauncherAppData(R.string.text, "", R.drawable.sms_launcher, R.string.btn_help_sms, "Launcher2.text", packageName)));
		entries.add(2, new ShortcutEntry(this, new LauncherAppData(R.string.locate, "", R.drawable.locate_launcher, R.string.btn_help_locate, "Launcher2.locate", packageName)));
		entries.add(3, new ShortcutEntry(this, new LauncherAppData(R.string.sos, "", R.drawable.sos_launcher, R.string.btn_help_sos, "Launcher2.sos", packageName)));
		
		entries.add(4, new ShortcutEntry(this, new LauncherAppData(R.string.profile, "", R.drawable.launcher_app_icon_profile, R.string.help_no_help_available, "Launcher2.profile", packageName)));
		entries.add(5, new ShortcutEntry(this, new LauncherAppData(R.string.bluetooth, "", R.drawable.launcher_app_icon_bluetooth, R.string.help_no_help_available, "Launcher2.bluetooth", packageName)));
		entries.add(6, new ShortcutEntry(this, new LauncherAppData(R.string.wifi, "", R.drawable.launcher_app_icon_wifi, R.string.help_no_help_available, "Launcher2.wifi", packageName)));
		entries.add(7, new ShortcutEntry(this, new LauncherAppData(R.string.empty, "", R.drawable.empty_app, R.string.help_no_help_available, "Launcher2.none", packageName)));
		
		// Adds Apps unless launcherIndex is a multiple of 4. Java's remainder keeps the sign, so
		// the default -1 gives -1 and the entry is added; index 4 gives 0 and it is left out;
		// index 5 gives 1 and it is added.
		if(launcherIndex%4 != 0)
			entries.add(new ShortcutEntry(this, new LauncherAppData(R.string.apps, "", R.drawable.launcher_app_icon_apps, R.string.btn_help_apps, "Launcher2.applications", packageName)));
		
		// More apps is always the last entry.
		entries.add(new ShortcutEntry(this, new LauncherAppData(R.string.more_apps, "", R.drawable.launcher_app_icon_apps, R.string.btn_help_approved_app, "Launcher2.outer_approved_app", packageName)));
		
	}

	@Override
	protected void setHelp() {
		for(int i=0; i<getButtons().length; i++) {
			// Every button gets the same help text, shown or not according to showHelp.
			getButtons()[i].setLongClickListeners(PhoneDataHelper.createHelpLongClickListener(this, R.string.help_select_app, showHelp));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only replies to this screen's own request code are handled; the result code tells which
		// sub-screen answered.
		if(requestCode == 123456) {
			if(resultCode==123456) {
				// contactData must hold a colon: the part before it becomes the second
				// LauncherAppData argument and the part after it is appended to the action.
				// Example: "X:42" gives "X" and the action "Launcher2.selectedCall:42"; anything
				// after a second colon is dropped.
				String s = intent.getStringExtra("contactData");
				String[] split = s.split(":");
				LauncherAppData app = new LauncherAppData(0, split[0], R.drawable.call_launcher, R.string.btn_help_call_this_num, "Launcher2.selectedCall:" + split[1], getPackageName());
				
				Intent pickIntent = new Intent();
				pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", app);
				if(launcherIndex != -1)
					pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", launcherIndex);
				if(appReplacement)
					pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", appReplacement);
				setResult(101, pickIntent);
				finish();
			} else if(resultCode == 654321) {
				
				// appData comes from InstalledAppEntry in FourButtonSettingsActivity and is split
				// the same way, with its second part appended to the outer_approved_app action.
				String s = intent.getStringExtra("appData");
				String[] split = s.split(":");
				Log.v("app data", split[0] + " " + split[1]);
				
				LauncherAppData app = new LauncherAppData(0, split[0], 0, R.string.btn_help_approved_app, "Launcher2.outer_approved_app:" + split[1], getPackageName());
				
				Intent pickIntent = new Intent();
				pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", app);
				if(launcherIndex != -1)
					pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", launcherIndex);
				if(appReplacement)
					pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", appReplacement);
				// Only this path sets EXTRA_SELECTED_CALL_APP.
				pickIntent.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_CALL_APP", true);
				setResult(101, pickIntent);
				finish();
				
			}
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
