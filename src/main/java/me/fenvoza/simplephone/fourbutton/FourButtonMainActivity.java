/*
 * Shows a list of items four at a time on four coloured buttons, paging through the list with
 * footer button 0 and wrapping back to the start after the last page. Subclasses supply the items
 * through loadItems(), react to taps in onItemSelected(), and set up extra views in setupViews(),
 * which onCreate calls last. Each resume reloads the list and repaints the current page through
 * showPage(). showPage() binds text and colours to each slot and, when photos are on, a contact
 * photo or launcher icon. pageOffset and selectedIndex are list indexes kept across recreation in
 * the saved-state bundle.
 */
package me.fenvoza.simplephone.fourbutton;

import android.app.Activity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.ImageFetcher;
import me.fenvoza.library.gui.SetTheme;
import si.torvenia.app.core.R;

public abstract class FourButtonMainActivity extends MainPhoneActivity {

	/**
	 * Reloaded by refresh() on every resume and read by showPage() and both click listeners.
	 */
	private ArrayList<SimpleListable> items;

	/**
	 * Parallel arrays indexed by on-screen slot 0 to 3; slot k of each array belongs to the same
	 * button, and list index i is shown in slot i % 4.
	 */
	private Button[] buttons;
	private LinearLayout[] outlines;
	private ImageView[] icons;
	private TextView[] labels;

	/**
	 * pageOffset is the list index of the item in slot 0 and moves in steps of four; selectedIndex
	 * is a list index, -1 when nothing is highlighted.
	 */
	private int pageOffset, selectedIndex;
	/**
	 * When true, taps highlight an item through selectItem() instead of calling onItemSelected().
	 */
	private boolean selectionMode;
	// if true, each button shows the contact's photo or a launcher icon
	// together with the item's label
	private boolean showPhotos;
	/**
	 * Picks the SMS launcher icon instead of the call icon for the no-photo fallbacks.
	 */
	private boolean useSms;

	/**
	 * Only guards enabling the next button in showPage().
	 */
	private boolean showNextButton;

	private Footer footer;
	private HeaderBar header;

	private SharedPreferences prefs;
	private ImageFetcher imageFetcher;

	public FourButtonMainActivity() {
		super();
		pageOffset = 0;
		selectedIndex = -1;
		selectionMode = false;
		showPhotos = false;
		useSms = false;
		showNextButton = true;
	}

	/**
	 * Called at the end of onCreate so that the child class can set up its
	 * views.
	 */
	protected abstract void setupViews();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_main);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		header = new HeaderBar(findViewById(R.id.header_root));
		footer = new Footer(this);
		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new PageNavListener(this));
		buttons = new Button[4];
		outlines = new LinearLayout[buttons.length];
		icons = new ImageView[buttons.length];
		labels = new TextView[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			// Slot views are found by composed resource names, so the layout must define ids
			// layout_four_button_N, ..._outline, ..._iv and ..._tv for N from 0 to 3.
			buttons[i] = ((Button) findViewById(getResources().getIdentifier("layout_four_button_" + i, "id", getPackageName())));
			outlines[i] = (LinearLayout) findViewById(getResources().getIdentifier("layout_four_button_" + i + "_outline", "id", getPackageName()));
			icons[i] = (ImageView) findViewById(getResources().getIdentifier("layout_four_button_" + i + "_iv", "id", getPackageName()));
			labels[i] = (TextView) findViewById(getResources().getIdentifier("layout_four_button_" + i + "_tv", "id", getPackageName()));
			buttons[i].setSelected(true);
		}
		// The keys match those written in onSaveInstanceState(); nothing is painted here, since
		// refresh() in onResume repaints with the restored offset.
		if (savedInstanceState != null) {
			pageOffset = savedInstanceState.getInt("currentPageOffset", 0);
			selectedIndex = savedInstanceState.getInt("currentlySelectedIndex", -1);
		}

		imageFetcher = new ImageFetcher(getApplicationContext(), 210);
		imageFetcher.setImageFadeIn(false);
		// Runs last so the subclass sees the buttons, footer, header, preferences and image
		// fetcher already set up.
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPageOffset", pageOffset);
		outState.putInt("currentlySelectedIndex", selectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_main_root));
		// Items are reloaded on every resume, so changes made in other screens appear. The current
		// pageOffset is kept while it still lies inside the list.
		refresh();
	}

	protected void refresh() {
		items = loadItems();
		// Also covers an empty list: 0 >= 0 resets the offset to 0, and showPage() then clears all
		// four slots.
		if (pageOffset >= items.size())
			pageOffset = 0;
		Log.i("list", "" + items.size());
		showPage(pageOffset);
	}

	/**
	 * Loads the items used to populate the buttons. This method is called from
	 * refresh(), which repaints the buttons.
	 */
	protected abstract ArrayList<SimpleListable> loadItems();

	/**
	 * Called when an item is selected in non-select mode.
	 */
	protected abstract void onItemSelected(View v, int index);

	public ArrayList<SimpleListable> getItems() {
		return items;
	}

	protected Footer getFooter() {
		return footer;
	}

	protected HeaderBar getHeader() {
		return header;
	}

	protected Button[] getButtons() {
		return buttons;
	}

	protected void setShowPhotos(boolean s) {
		showPhotos = s;
	}

	protected void setUseSms(boolean s) {
		useSms = s;
	}

	/**
	 * Returns the themed background of the button at the given position.
	 * 
	 * @param pos
	 *            the position on the screen
	 * @return the resource color "id" that was used to color this btn red, blue
	 *         etc.
	 */
	public int getButtonColor(int pos) {
		// Slots 0 to 3 map to the theme's green, yellow, blue and red button attributes; any other
		// value gets the placeholder background.
		if (pos == 0) {
			Log.e("index", "" + pos + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		} else if (pos == 1) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		} else if (pos == 2) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		} else if (pos == 3) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		} else {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
		}
	}

	/**
	 * Repaints slots 0 to 3 with the items from offset up to offset + 3, updates the next button,
	 * and clears slots left over past the end of the list.
	 */
	private void showPage(int offset) {
		// show next page button when enough items, disable this button on the
		// first page when there are not enough items

		if ((offset + buttons.length) < items.size()) {
			if (showNextButton) {
				footer.enableButton(0, false);
				footer.getButton(0).setText(R.string.next);
			}
		} else if (offset < buttons.length) {
			// Example with 10 items: offsets 0 and 4 enable next; at offset 8 neither branch runs,
			// so the button stays enabled and PageNavListener wraps to 0. With 3 items at offset 0
			// the button is disabled.
			footer.disableButton(0, false);
		}

		// bind the items to the buttons
		clearOutlines();
		// i lives outside the loop so its final value, one past the last bound item, can be
		// checked after it.
		int i = offset;
		for (i = offset; (i < (offset + buttons.length)) && (i < items.size()); i++) {
			clearButton(i % buttons.length);
			buttons[i % buttons.length].setClickable(true);
			buttons[i % buttons.length].setBackgroundResource(getButtonColor(i % buttons.length));
			// For an offset that is a multiple of four, as PageNavListener produces, i % 4 +
			// offset equals i; e.g. offset 4 and i 6 give slot 2 and item 6.
			buttons[i % buttons.length].setText(items.get(i % buttons.length + offset).list());
			// The listener keeps the absolute list index i, not the slot.
			buttons[i % buttons.length].setOnClickListener(new ItemClickListener(this, i));

			if (showPhotos) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				// Both photo branches skip the last item in the list, which keeps only its text;
				// every other item is cast to Contact here, so with photos shown all items but the
				// last must be Contacts.
				if (prefs.getBoolean("show_carers_photo", true) && i % buttons.length + offset != items.size() - 1) {
					Contact c= (Contact)items.get(i % buttons.length + offset);
					String path = c.getPicPath();
					// A blank or single-space path goes to the else branch, which shows the call
					// launcher icon instead of a photo.
					if (path != null && !path.equals("") && !path.equals(" ")) {
						Log.i("SimplePhone", "path : " + path + " / " + c.getContactID());
						icons[i % buttons.length].setScaleType(ImageView.ScaleType.FIT_XY);
						params.setMargins(7, 4, 4, 5); // left top right bottom
						params.gravity = Gravity.CENTER;
						icons[i % buttons.length].setLayoutParams(params);
						// On failure the call icon and button text are bound; on success the label
						// is drawn over the photo as a scrolling marquee, the button text is
						// cleared and its background turns to the placeholder.
						if (loadContactPhoto(icons[i % buttons.length], path, c.getContactID()) == false) {
							bindButton(buttons[i % buttons.length], icons[i % buttons.length], labels[i % buttons.length], items.get(i % buttons.length + offset).list(), i % buttons.length, R.drawable.call_launcher);
						} else {
							labels[i % buttons.length].setText(items.get(i % buttons.length + offset).list());
							labels[i % buttons.length].setVisibility(View.VISIBLE);
							labels[i % buttons.length].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
							icons[i % buttons.length].setVisibility(View.VISIBLE);
							layoutLabel(labels[i % buttons.length], icons[i % buttons.length]);
							labels[i % buttons.length].setSelected(true);
							labels[i % buttons.length].setEllipsize(TextUtils.TruncateAt.MARQUEE);
							labels[i % buttons.length].setMarqueeRepeatLimit(-1);
							labels[i % buttons.length].setHorizontallyScrolling(true);
							labels[i % buttons.length].setSingleLine();
							buttons[i % buttons.length].setText("");
							buttons[i % buttons.length].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
						}
					} else {
						Log.i("SimplePhone", "no img on path : " + path + " / " + c.getContactID());
						params.gravity = Gravity.CENTER;
						icons[i % buttons.length].setLayoutParams(params);
						bindButton(buttons[i % buttons.length], icons[i % buttons.length], labels[i % buttons.length], items.get(i % buttons.length + offset).list(), i % buttons.length, R.drawable.call_launcher);
					}
				} else if (!prefs.getBoolean("show_carers_photo", true) && i % buttons.length + offset != items.size() - 1) {
					// With the photo preference off, the slot shows the SMS or call launcher icon
					// depending on useSms.
					if (useSms) {
						bindButton(buttons[i % buttons.length], icons[i % buttons.length], labels[i % buttons.length], items.get(i % buttons.length + offset).list(), i % buttons.length, R.drawable.sms_launcher);
					} else {
						bindButton(buttons[i % buttons.length], icons[i % buttons.length], labels[i % buttons.length], items.get(i % buttons.length + offset).list(), i % buttons.length, R.drawable.call_launcher);
					}
				}
			}
			// Reapplies the highlight that clearOutlines() removed when the selected item lies on
			// this page.
			if (i == selectedIndex) {
				outlines[i % buttons.length].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
			}
		}

		// clears the remaining buttons when the last page has fewer items
		// than buttons, or all of them when there are no items
		if (i == items.size()) {
			// Example: 6 items at offset 4 end the loop with i = 6, so slots 2 and 3 are cleared;
			// 8 items at offset 4 end with firstEmpty 0 and nothing is cleared; an empty list ends
			// with i = 0 and clears all four.
			int firstEmpty = i % buttons.length;
			if (firstEmpty != 0 || items.isEmpty()) {
				for (int j = 0; j < buttons.length - firstEmpty; j++) {
					clearButton(j + firstEmpty);
				}
			}
		}

	}

	/**
	 * Binds an image resource to the given button/image view/text view trio.
	 * The image is a square sized by sizeImage and the text is shown on the
	 * button below it.
	 */
	private void bindButton(Button button, ImageView icon, TextView label, String text, int slot, int image) {
		button.setEnabled(true);
		icon.setImageResource(image);
		icon.setVisibility(View.VISIBLE);

		// The icon is sized as a square; the label is hidden because the text goes on the button
		// itself, aligned to the bottom.
		sizeImage(button, icon);
		label.setVisibility(View.GONE);
		button.setText(text);
		button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		// Only slots 1 to 3 get their colour reapplied; slot 0 keeps the background showPage()
		// already set.
		if (slot != 0) {
			button.setBackgroundResource(getButtonColor(slot));
		}
	}

	/**
	 * Makes the icon a square whose side is 20% of the display width in portrait or of its height
	 * in landscape; e.g. a 1080-pixel-wide portrait display gives 216 pixels.
	 */
	private void sizeImage(Button button, ImageView icon) {
		Display display = ((Activity) button.getContext()).getWindowManager().getDefaultDisplay();

		int size;
		if (button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			size = (int) (display.getWidth() * 0.2f);
		} else {
			size = (int) (display.getHeight() * 0.2f);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		params.width = size;
		params.height = size;
		params.gravity = Gravity.CENTER;

		icon.setLayoutParams(params);
	}

	/**
	 * Pins the label to the bottom of its RelativeLayout parent, with margins 5, 0, 5, 15 in
	 * either orientation.
	 */
	private void layoutLabel(TextView textView, ImageView icon) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.setMargins(5, 0, 5, 15); // left top right bottom
		} else {
			params.setMargins(5, 0, 5, 15); // left top right bottom
		}
		textView.setLayoutParams(params);
	}

	/**
	 * Empties slot indx: no text, placeholder background, not clickable, label and icon hidden.
	 */
	private void clearButton(int indx) {
		buttons[indx].setText("");
		buttons[indx].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
		buttons[indx].setClickable(false);

		labels[indx].setVisibility(View.GONE);

		icons[indx].setImageResource(0);
		icons[indx].setImageDrawable(null);
		icons[indx].setVisibility(View.GONE);
	}

	/**
	 * Returns true when imageFetcher accepted the file at path or the contact's photo stream
	 * without throwing. Returns false in three cases: the file is missing and contactid is 0
	 * (after the SMS or call icon is set), the contact has no photo stream, or loading throws.
	 */
	public boolean loadContactPhoto(ImageView imageview, String path, long contactid) {
		boolean result = true;
		File file = new File(path);
		if (path.trim().equals("") || !file.exists()) {
			if (contactid == 0) {
				Log.i("SimplePhone", "no cutsom image");
				if (useSms) {
					imageview.setImageResource(R.drawable.sms_launcher);
				} else {
					imageview.setImageResource(R.drawable.call_launcher);
				}
				return false;
			} else {
				Log.i("SimplePhone", "image doesn't exist, but have contactID");
				// Falls back to the photo stored in the device contacts for this id, read through
				// the contacts provider.
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
				if (input != null) {
					try {
						imageFetcher.loadImage(input, imageview);

					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
				} else {
					result = false;
				}
			}
		} else {
			Log.i("SimplePhone", "image exists");
			imageview.setVisibility(View.VISIBLE);
			try {
				imageFetcher.loadImage(path, imageview);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
		return result;
	}

	/**
	 * Moves the highlight to the slot of itemIndex and clears the previous one; choosing the
	 * already selected index does nothing.
	 */
	public void selectItem(int itemIndex) {
		if (itemIndex != selectedIndex) {
			if (selectedIndex != -1) {
				outlines[selectedIndex % buttons.length].setBackgroundResource(0);
			}
			selectedIndex = itemIndex;
			outlines[itemIndex % buttons.length].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
		}
	}

	private void clearOutlines() {
		for (LinearLayout outline : outlines) {
			outline.setBackgroundResource(0);
		}
	}

	private static class PageNavListener implements View.OnClickListener {

		/**
		 * Held weakly; once the activity is collected, clicks are ignored.
		 */
		private WeakReference<FourButtonMainActivity> owner;

		public PageNavListener(FourButtonMainActivity owner) {
			this.owner = new WeakReference<FourButtonMainActivity>(owner);
		}

		@Override
		public void onClick(View v) {
			FourButtonMainActivity activity = owner.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Advances four items while more remain past this page, otherwise wraps to the
				// first page; e.g. 10 items go 0, 4, 8, then back to 0.
				if ((activity.pageOffset + activity.buttons.length) < activity.items.size()) {
					activity.pageOffset += activity.buttons.length;
					activity.showPage(activity.pageOffset);
				} else {
					activity.pageOffset = 0;
					activity.showPage(activity.pageOffset);
				}
			}
		}

	}

	private static class ItemClickListener implements View.OnClickListener {

		private WeakReference<FourButtonMainActivity> owner;
		private int position = -1;

		public ItemClickListener(FourButtonMainActivity owner, int position) {
			this.owner = new WeakReference<FourButtonMainActivity>(owner);
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			FourButtonMainActivity activity = owner.get();
			if (activity != null) {
				// position is the absolute list index captured in showPage().
				if (!activity.selectionMode) {
					activity.onItemSelected(v, position);
				} else {
					activity.selectItem(position);
				}
			}
		}

	}

}
