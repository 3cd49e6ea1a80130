/*
 * Settings screen for inactivity detection built on FourButtonSettingsActivity. getList supplies
 * three entries: a toggle stored under PREFS_KEY_INACTIVITY_DETECTION_ONOFF that starts or stops
 * InactivityDetectionService, and two entries that open the interval screens. setHelp attaches
 * long-click help texts to the buttons. Action gives each entry access to this activity through a
 * weak reference.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.FourButtonSettingsActivity;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MenuItem;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.app.res.R;

public class DetectInactivity extends FourButtonSettingsActivity{
	private boolean 						showHelp = true;
	private SharedPreferences				defaultSharedPreferences;
	
	public static final String
		PREFS_KEY_INACTIVITY_DETECTION_ONOFF = "inactivity_detection_onoff"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the preferences are already non-null while the base class
		// runs its own onCreate.
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		super.onCreate(savedInstanceState);
	
		// Passed to every help long-click listener in setHelp. It defaults to true when the key
		// was never stored.
		this.showHelp = defaultSharedPreferences.getBoolean("show_help", true);
		
		HeaderBar header = getHeader();
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.settings);
		
		Footer footer =  getFooter();
		// Button 2 is disabled and relabelled as help. updateHelpListener(false) is called on the
		// footer as well.
		footer.disableButton(2, true);		
		footer.getButton(2).setText(R.string.help);
		footer.updateHelpListener(false);
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		getList();
	}
	
	
	@Override
	protected ArrayList<MenuItem> getList() {
		ArrayList<MenuItem> list = new ArrayList<MenuItem>();
		
		
		// List order must match setHelp, which assigns help texts to buttons 0, 1 and 2 in this
		// same order. The last argument is the toggle's stored state, and true for the entries that
		// open another screen.
		list.add(new Action<DetectInactivity>(this, 1, getString(R.string.inactivity_onoff), defaultSharedPreferences.getBoolean(PREFS_KEY_INACTIVITY_DETECTION_ONOFF, false)) {

			@Override
			protected void run(DetectInactivity owner, boolean checked) {
				// The new state is committed before the service is started or stopped, so the
				// stored flag matches the requested service state.
				owner.defaultSharedPreferences.edit().putBoolean(PREFS_KEY_INACTIVITY_DETECTION_ONOFF, checked).commit();
				Intent service = new Intent(owner.getApplicationContext(), InactivityDetectionService.class);
				if (checked) owner.startService(service); else owner.stopService(service);
			}
		});
		
		list.add(new Action<DetectInactivity>(this, 0, getString(R.string.inactivity_interval), true) {

			@Override
			protected void run(DetectInactivity owner, boolean checked) {
				owner.startActivity(new Intent(owner.getApplicationContext(), DetectInactivityInterval2.class));
			}
		});
		
		list.add(new Action<DetectInactivity>(this, 0, getString(R.string.inactivity_not_detect), true) {

			@Override
			protected void run(DetectInactivity owner, boolean checked) {
				owner.startActivity(new Intent(owner.getApplicationContext(), EnterIntervalOfNotDetectingInactivity2.class));
				
			}
		});
		return list;
	}


	@Override
	protected void setHelp() {
		MainButton[] buttons = getButtons();
		
		buttons[0].setLongClickListeners(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_inactivity_onoff, showHelp));
		buttons[1].setLongClickListeners(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_inactivity_interval, showHelp));
		buttons[2].setLongClickListeners(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_inactivity_not_detect, showHelp));
	}
	
	
	/**
	 * Holds its owner only weakly, so a menu item cannot keep a finished activity alive. execute
	 * silently does nothing once the owner is collected.
	 */
	public static abstract class Action<T> extends MenuItem{
		private WeakReference<T> owner;
		
		public Action(T owner, int icon, String title, boolean startNextActivity) {
			super(icon, title, startNextActivity);
			
			this.owner = new WeakReference<T>(owner);
		}
		
		@Override
		public void execute(boolean checked){
			T owner = this.owner.get();
			
			if (owner != null) {
				run(owner, checked);
			}
		}
		
		protected abstract void run(T owner, boolean checked);
	}
}
