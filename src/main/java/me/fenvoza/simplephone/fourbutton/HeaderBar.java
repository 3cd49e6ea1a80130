/*
 * Wraps the header view of a screen: a title text and up to two image buttons whose visibility
 * follows a mode. A null root is tolerated: the methods then only store the mode, and the getters
 * return null. In landscape the title text is always cleared, and setTitleIcon() places the icon
 * above where the text would be.
 */
package me.fenvoza.simplephone.fourbutton;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.torvenia.app.core.R;

public class HeaderBar {

	private View view;
	private int mode;

	private TextView titleView;
	private ImageButton[] buttons;
	private LinearLayout buttonsRoot;

	public HeaderBar(View headerRoot) {
		view = headerRoot;
		// Starts in mode 0, so the button row stays hidden until setMode() gets 1 or 2.
		this.init(0);
	}

	private void init(int mode) {
		this.mode = mode;
		if (view != null) {
			titleView = (TextView) view.findViewById(R.id.header_textview);
			buttons = new ImageButton[2];
			buttonsRoot = (LinearLayout) view.findViewById(R.id.header_btns_root);
			buttons[0] = (ImageButton) view.findViewById(R.id.header_button_1);
			buttons[1] = (ImageButton) view.findViewById(R.id.header_button_2);
			titleView.setSelected(true);
		}
		this.setMode(mode);
	}

	// 1: one button, 2: two buttons, anything else: no buttons
	public void setMode(int mode) {
		this.mode = mode;
		if (view == null)
			return;
		switch (mode) {
		case 1:
			buttonsRoot.setVisibility(View.VISIBLE);
			buttons[0].setVisibility(View.VISIBLE);
			buttons[1].setVisibility(View.GONE);
			break;
		case 2:
			buttonsRoot.setVisibility(View.VISIBLE);
			buttons[0].setVisibility(View.VISIBLE);
			buttons[1].setVisibility(View.VISIBLE);
			break;
		default:
			buttonsRoot.setVisibility(View.GONE);
			break;
		}
	}

	public ImageButton[] getButtons() {
		return buttons;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * Takes a colour value, not a resource ID.
	 */
	public void setBackgroundColor(int color) {
		if (view != null) {
			view.setBackgroundColor(color);
		}
	}

	public void setTitleIcon(int iconRes) {
		if (titleView != null) {
			if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait places the icon left of the text; landscape places it on top and clears
				// the text.
				titleView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			} else {
				titleView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
				titleView.setText(null);
			}
		}
	}
	
	public void setTitleRes(int titleRes) {
		if (titleView != null) {
			if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				titleView.setText(titleRes);
			} else {
				titleView.setText(null);
			}
		}
	}

	public void setTitle(CharSequence title) {
		if (titleView != null) {
			if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				titleView.setText(title);
			} else {
				titleView.setText(null);
			}
		}
	}

}
