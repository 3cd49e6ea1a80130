/*
 * Shows a subclass-supplied list of MenuItem settings four at a time, each on a MainButton that
 * pairs a text button with a check-mark image button showing the item's on/off state. Footer
 * button 0 pages forward and button 1 pages back in steps of four through listIndex. listIndex is
 * saved across recreation and used by fillPage() on each resume after the list is reloaded.
 * Tapping a MainButton flips its state unless noToggle is set, stores it in the item and runs the
 * item with it. Subclasses refresh help in setHelp() after each footer tap and can react to page
 * changes in onPageUpdated().
 */
package me.fenvoza.simplephone.fourbutton;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import si.torvenia.app.core.R;

public abstract class FourButtonSettingsActivity extends MainPhoneActivity {

	protected MainButton[] mainButtons;
	/**
	 * List index of the item on the first button; moves in steps of four.
	 */
	public int listIndex = 0;
	/**
	 * Static, so FooterClickListener reads it directly; reassigned from getList() in onCreate and
	 * every onResume.
	 */
	public static ArrayList<MenuItem> list;
	private Footer footer;
	private HeaderBar header;
	private boolean showHelp = true;
	private SharedPreferences defaultPreferences;

	protected abstract ArrayList<MenuItem> getList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layout_four_button_settings);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);
		header = new HeaderBar(findViewById(R.id.header_root));
		footer = new Footer(this);
		footer.updateHelpListener(false);
		final FooterClickListener listener = new FooterClickListener(this);
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.getButton(i).setOnClickListener(listener);
		}
		// Connect main buttons
		mainButtons = new MainButton[4];
		for (int i = 0; i < mainButtons.length; i++) {
			Button button = ((Button) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i, "id", getPackageName())));
			button.setSelected(true);
			ImageButton imageButton = ((ImageButton) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i + "_ib", "id", getPackageName())));
			// The first argument becomes the initial checked state, not the enabled field, which
			// stays true.
			mainButtons[i] = new MainButton(true, button, imageButton, this);
		}
		Log.d("SimplePhone", "savedInstanceState null?: " + (savedInstanceState == null));
		if(savedInstanceState != null) {
			listIndex = savedInstanceState.getInt("listIndex");
		}
		list = getList();
		// If there are more menu items than main buttons, show next
		if (list.size() > mainButtons.length) {
			footer.setLineVisible(0);
			footer.getButton(0).setText(R.string.next);
			footer.getButton(1).setText(R.string.back);
		} else {
			footer.setLineInvisible(0);
		}
		// Each footer button gets a long-press help text built with the stored show_help
		// preference.
		footer.getButton(0).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_next_setts, showHelp));
		footer.getButton(1).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_back_setts, showHelp));
		footer.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_help_setts, showHelp));
		setHelp();
	}

	@Override
	public void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
		// The list is reloaded before the page at the saved listIndex is repainted.
		list = getList();
		fillPage(listIndex);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("SimplePhone", "callin' onSaveInstanceState");
		outState.putInt("listIndex", listIndex);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the items from offset up to offset + 3 to the four buttons, hides buttons past the end
	 * of the list, then sets the footer arrows from listIndex rather than offset, so callers pass
	 * listIndex.
	 */
	public void fillPage(int offset) {
		// Enable both arrows and disable them later if needed
		footer.enableButton(0, false);
		footer.enableButton(1, false);
		int i = offset;
		for (i = offset; (i < (offset + mainButtons.length)) && (i < list.size()); i++) {
			// For offsets that are multiples of four, i % 4 + offset equals i.
			MenuItem item = list.get(i % mainButtons.length + offset);
			// Show the buttons only if they are enabled
			if (mainButtons[i % mainButtons.length].enabled) {
				mainButtons[i % mainButtons.length].setVisibility(View.VISIBLE);
			} else {
				mainButtons[i % mainButtons.length].setVisibility(View.INVISIBLE);
			}
			mainButtons[i % mainButtons.length].setItem(item);
		}
		// Hides the remaining buttons when the last page has fewer items than
		// buttons
		if (i == list.size()) {
			// Example: 6 items at offset 4 end with i = 6, so buttons 2 and 3 are hidden.
			int firstEmpty = i % mainButtons.length;
			if (firstEmpty != 0) {
				for (int j = 0; j < mainButtons.length - firstEmpty; j++) {
					mainButtons[j + firstEmpty].setVisibility(View.INVISIBLE);
				}
			}
		}
		// Disable next or back button depending on scroll position
		if (listIndex < mainButtons.length) {
			// Example with 10 items: at 0 back is disabled; at 4 neither; at 8, 8 >= 6 disables
			// next. At index 0 only back is checked, so with four or fewer items next stays
			// enabled and its click guard does nothing.
			footer.disableButton(1, false);
		} else if (listIndex >= (list.size() - mainButtons.length)) {
			footer.disableButton(0, false);
		}
		// Hook for subclasses
		this.onPageUpdated();
	}

	protected void onPageUpdated() {
	}

	protected int getListIndex() {
		return listIndex;
	}

	protected ArrayList<MenuItem> getListInstance() {
		return list;
	}

	protected HeaderBar getHeader() {
		return header;
	}

	protected Footer getFooter() {
		return footer;
	}

	protected MainButton[] getButtons() {
		return mainButtons;
	}

	protected abstract void setHelp();
	
	public static class MainButton implements View.OnClickListener {

		private MenuItem item;
		private WeakReference<FourButtonSettingsActivity> owner;
		private Button button;
		private ImageButton imageButton;
		private boolean hideImage = false;
		private boolean selected = false;
		private boolean enabled = true;
		private boolean noToggle = false;

		public MainButton(boolean enabled, Button button, ImageButton image, FourButtonSettingsActivity owner) {
			this.owner = new WeakReference<FourButtonSettingsActivity>(owner);
			this.button = button;
			this.imageButton = image;
			this.selected = enabled;
			this.setSelected(selected);
			setClickListeners(this);
		}

		public void setItem(MenuItem item) {
			this.item = item;
			this.updateView();
		}

		public void setNoToggle(boolean noToggle) {
			this.noToggle = noToggle;
		}

		/**
		 * Type 1 shows the check image; any other type hides it, and setHideImage() then writes
		 * type 0 back into the item.
		 */
		private void updateView() {
			button.setText(item.getTitle().toUpperCase(Locale.getDefault()));
			if (item.getType() == 1) {
				this.setHideImage(false);
			} else {
				this.setHideImage(true);
			}
			this.setSelected(item.getState());
		}

		/**
		 * The image follows the visibility only while it is not hidden, so a hidden image keeps
		 * the state setHideImage() gave it.
		 */
		public void setVisibility(int visibility) {
			button.setVisibility(visibility);
			if (!hideImage) {
				imageButton.setVisibility(visibility);
			}
		}

		public void setHideImage(boolean hide) {
			hideImage = hide;
			if (hideImage && imageButton.getVisibility() == View.VISIBLE) {
				imageButton.setVisibility(View.GONE);
			} else if (!hideImage && (imageButton.getVisibility() == View.INVISIBLE || imageButton.getVisibility() == View.GONE)) {
				imageButton.setVisibility(View.VISIBLE);
			}
			if (item != null) {
				if (hide) {
					this.item.setType(0);
				} else {
					this.item.setType(1);
				}
			}
		}

		public void setClickListeners(View.OnClickListener listener) {
			button.setOnClickListener(listener);
			imageButton.setOnClickListener(listener);
		}

		public void setLongClickListeners(View.OnLongClickListener listener) {
			button.setOnLongClickListener(listener);
			imageButton.setOnLongClickListener(listener);
		}

		/**
		 * The look changes only while the image button is enabled, but the state is always kept
		 * and copied into the item; the owner must still be reachable, since its theme supplies
		 * the green background.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
			if (imageButton.isEnabled()) {
				if (selected) {
					imageButton.setBackgroundResource(SetTheme.getAttributeID(owner.get().getTheme(), R.attr.btngreen));
					imageButton.setImageResource(R.drawable.check_yes);
				} else {
					imageButton.setBackgroundResource(R.drawable.btn_red);
					imageButton.setImageResource(R.drawable.check_no);
				}
			}
			if (item != null) {
				item.setState(selected);
			}
		}

		public void toggle() {
			this.setSelected(!selected);
		}

		public ImageButton getImageButton() {
			return imageButton;
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// The item runs with the state after the toggle, or the unchanged state when noToggle
			// is set.
			if (!noToggle) {
				this.toggle();
			}
			if (item != null) {
				item.execute(selected);
			}
		}
	}

	private static class FooterClickListener implements android.view.View.OnClickListener {

		private WeakReference<FourButtonSettingsActivity> owner;

		public FooterClickListener(FourButtonSettingsActivity owner) {
			this.owner = new WeakReference<FourButtonSettingsActivity>(owner);
		}

		@Override
		public void onClick(View v) {
			FourButtonSettingsActivity mainActivity = owner.get();
			if (mainActivity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Each arrow moves only when a full step of four stays inside the list; e.g. with
				// 6 items next goes from 0 to 4 and then stops, and back returns to 0.
				if (v.getId() == R.id.footer_btn_0) {
					Log.e("SimplePhone", "soffset+mainlength: " + (mainActivity.listIndex + mainActivity.mainButtons.length) + ", list.size(): " + list.size());
					if (mainActivity.listIndex + mainActivity.mainButtons.length < list.size()) {
						mainActivity.listIndex += mainActivity.mainButtons.length;
						mainActivity.fillPage(mainActivity.listIndex);
					}
				} else if (v.getId() == R.id.footer_btn_1) {
					Log.e("SimplePhone", "soffset-mainlength: " + (mainActivity.listIndex - mainActivity.mainButtons.length) + ", list.size(): " + list.size());
					if (mainActivity.listIndex - mainActivity.mainButtons.length >= 0) {
						mainActivity.listIndex -= mainActivity.mainButtons.length;
						mainActivity.fillPage(mainActivity.listIndex);
					}
				}
				// Runs after every footer tap, including button 2 and taps that did not move the
				// page.
				mainActivity.setHelp();
			}
		}
	}
}
