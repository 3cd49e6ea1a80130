/*
 * Drives one launcher slot made of a button, an image view and a title view, switching it between
 * an empty placeholder state, a resource icon with title, an app drawable, and a speed-dial
 * contact that may show the contact's photo. bindApp chooses among these: call-launcher entries
 * with a title go through contact lookup and the show-contacts-images preference, and everything
 * else falls to setResourceContent. Sizes and margins are computed from the display at call time,
 * so they follow the current orientation. Each constructor replaces the static imageFetcher shared
 * by all holders.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.ImageFetcher;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.launcher.library.R;

/**
 * Holds the button, image and title views of a launcher slot
 */
public class LauncherButtonHolder
{
	public static final String testImagePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/test.jpg";

	/**
	 * Static, so every holder uses the fetcher created by the most recently constructed holder,
	 * including its size cap.
	 */
	public static ImageFetcher imageFetcher;

	private TextView titleView;
	private ImageView imageView;
	private Button button;
	/**
	 * Set by setAppWithDrawable and bindApp and kept until replaced; reset does not clear it.
	 */
	private LauncherAppData launcherAppData;
	private SharedPreferences preferences;

	/**
	 * The button's context must be an Activity, since the display is read through its window
	 * manager; any other context fails the cast.
	 */
	public LauncherButtonHolder(Button button, ImageView imageView, TextView titleView)
	{
		this.button = button;
		this.imageView = imageView;
		this.titleView = titleView;
		preferences = PreferenceManager.getDefaultSharedPreferences(button.getContext());

		Display display = ((Activity) button.getContext()).getWindowManager().getDefaultDisplay();
		// calc max image size for image fetcher
		int maxImageSize;
		// The cap is 42% of the width in portrait and of the height in landscape, e.g. a
		// 720-pixel-wide portrait screen gives (int)(720*0.42)=302 pixels.
		if (button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			maxImageSize = (int) (display.getWidth() * 0.42F);
		} else
		{
			maxImageSize = (int) (display.getHeight() * 0.42F);
		}

		imageFetcher = new ImageFetcher(button.getContext(), maxImageSize);
		imageFetcher.setImageFadeIn(false);
	}

	public TextView getTitleView()
	{
		return titleView;
	}

	/**
	 * Returns the slot to a disabled placeholder: the title is removed from layout with GONE,
	 * while the image stays INVISIBLE so it still takes up its space.
	 */
	@SuppressLint("NewApi")
	public void reset()
	{
		button.setBackgroundDrawable(button.getContext().getResources().getDrawable(R.drawable.btn_placeholder));

		button.setEnabled(false);
		button.setText(null);
		button.setPadding(5, 0, 5, 0);
		titleView.setText(null);
		titleView.setVisibility(View.GONE);
		// Clears the image whether it was last set from a resource id or from a drawable.
		imageView.setImageResource(0);
		imageView.setImageDrawable(null);
		imageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Enables the slot with a resource icon and a title upper-cased in the default locale; a title
	 * or background id of 0 leaves the previous title text or background in place.
	 */
	public void setResourceContent(int resBtnBackground, int resImage, int resTitle)
	{
		button.setEnabled(true);
		imageView.setImageResource(resImage);
		imageView.setVisibility(View.VISIBLE);
		resizeImage();
		titleView.setVisibility(View.VISIBLE);
		// If the title view uses marquee ellipsizing, it only scrolls while selected.
		titleView.setSelected(true);
		layoutTitleView(titleView, imageView);
		if (resTitle != 0)
		{
			String btnTitle = button.getContext().getString(resTitle).toUpperCase(Locale.getDefault());
			titleView.setText(btnTitle);
		}
		button.setText("");
		if (resBtnBackground != 0)
		{
			button.setBackgroundDrawable(button.getContext().getResources().getDrawable(resBtnBackground));
		}
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	/**
	 * Same steps as setResourceContent but with a ready drawable; it also records launcherAppData,
	 * whose titleString must be non-null because it is upper-cased.
	 */
	public void setAppWithDrawable(LauncherAppData launcherAppData, int resBtnBackground, Drawable image)
	{
		button.setEnabled(true);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageDrawable(image);
		resizeImage();
		titleView.setVisibility(View.VISIBLE);
		titleView.setSelected(true);

		String btnTitle = launcherAppData.titleString.toUpperCase(Locale.getDefault());

		titleView.setText(btnTitle);
		this.launcherAppData = launcherAppData;
		layoutTitleView(titleView, imageView);
		button.setText("");
		if (resBtnBackground != 0)
		{
			button.setBackgroundDrawable(button.getContext().getResources().getDrawable(resBtnBackground));
		}
	}

	/**
	 * Fit image view
	 */
	private void resizeImage()
	{
		Display display = ((Activity) button.getContext()).getWindowManager().getDefaultDisplay();
		// The square side is 20% of the width in portrait or the height in landscape, e.g. 720
		// pixels wide gives 144 by 144, centred.
		int scale;
		if (button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			scale = (int) (display.getWidth() * 0.2F);
		} else
		{
			scale = (int) (display.getHeight() * 0.2F);
		}

		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		params.width = scale;
		params.height = scale;
		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
	}

	/**
	 * Only the background (when non-zero) and the button text change; image, title and enabled
	 * state stay as they were.
	 */
	public void clearWithBackground(int resBtnBackground)
	{
		if (resBtnBackground != 0)
		{
			button.setBackgroundDrawable(button.getContext().getResources().getDrawable(resBtnBackground));
		}
		button.setText("");
	}

	public Button getButton()
	{
		return button;
	}

	public void setLabelResource(int id)
	{
		button.setText(id);
	}

	public void setLabel(String label)
	{
		button.setText(label);
	}

	public LauncherAppData getLauncherAppData()
	{
		return launcherAppData;
	}

	/**
	 * Resets the image params to match-parent with fixed margins and FIT_XY scaling first; the
	 * text-only branches and setResourceContent then override the size again through resizeImage,
	 * so only photo mode keeps these margins.
	 */
	public void bindApp(LauncherAppData launcherAppData, int resBtnBackground)
	{
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		imageView.setScaleType(ScaleType.FIT_XY);
		params.setMargins(18, 15, 15, 18);

		imageView.setLayoutParams(params);

		this.launcherAppData = launcherAppData;

		// Only call-launcher entries with a non-empty title are treated as contacts; anything else
		// uses the entry's own icon and btnTitle.
		if (launcherAppData.drawableResId == R.drawable.call_launcher && !launcherAppData.titleString.equals(""))
		{
			//get image path if available
			String phoneNumber = launcherAppData.intentAction.split(":")[1];

			// The number is the text after the first colon of intentAction, e.g. "tel:5551234"
			// yields "5551234"; when no stored contact matches number and name, a bare Contact is
			// built from them.
			Contact contact = PhoneDataHelper.getContactByNumberAndName(button.getContext(), phoneNumber, launcherAppData.titleString);
			if (contact == null)
				contact = new Contact(launcherAppData.titleString, phoneNumber);

			String imagePath = contact.getPicPath();
			//settings say to show contact images
			if (preferences.getBoolean(button.getContext().getString(R.string.preference_key_settings_show_contacts_images), true))
			{
				// The preference defaults to true, so photos show unless turned off; an empty
				// picture path falls back to the phone icon with the name as button text.
				if (!imagePath.equals(""))
				{
					long contactId = contact.getID();

					//there is an image path available and we are supposed to load images
					button.setEnabled(true);

					loadPicture(imageView, imagePath, contactId);

					titleView.setText(launcherAppData.titleString);
					titleView.setVisibility(View.VISIBLE);
					titleView.setGravity(Gravity.CENTER_HORIZONTAL);
					imageView.setVisibility(View.VISIBLE);

					layoutTitleView(titleView, imageView);
					button.setText("");
					// Photo mode always uses the placeholder background and ignores
					// resBtnBackground; the name goes in the title view instead of the button
					// text.
					button.setBackgroundResource(R.drawable.btn_placeholder);
				} else
				{
					//there is no image, just set text
					button.setEnabled(true);
					imageView.setImageResource(R.drawable.call_launcher);
					imageView.setVisibility(View.VISIBLE);
					resizeImage();
					titleView.setVisibility(View.GONE);
					button.setText(launcherAppData.titleString);
					// Left padding of 15 here versus 5 when images are disabled is the only layout
					// difference between the two text-only branches.
					button.setPadding(15, 0, 5, 0);
					if (resBtnBackground != 0)
					{
						button.setBackgroundResource(resBtnBackground);
					}
				}
			} else
			{
				Log.i("path", "no path");
				//contact images are disabled, just set text
				button.setEnabled(true);
				imageView.setImageResource(R.drawable.call_launcher);
				imageView.setVisibility(View.VISIBLE);
				resizeImage();
				titleView.setVisibility(View.GONE);
				button.setPadding(5, 0, 5, 0);
				button.setText(launcherAppData.titleString);
				if (resBtnBackground != 0)
				{
					button.setBackgroundResource(resBtnBackground);
				}
			}
		} else
		//Less specific, just set the image
		{
			setResourceContent(resBtnBackground, launcherAppData.drawableResId, launcherAppData.btnTitle);
		}
	}

	/**
	 * Layout the bottom title view
	 */
	private void layoutTitleView(TextView titleView, ImageView imageView)
	{
		Display display = ((Activity) button.getContext()).getWindowManager().getDefaultDisplay();

		// The title view must sit in a RelativeLayout or this cast throws; the rules pin it to the
		// bottom centre.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		// The margin is 2.5% of the height in portrait and of the width in landscape, the opposite
		// axis to resizeImage, e.g. a 1280-pixel-tall portrait screen gives 32 pixels left, right
		// and bottom.
		if (button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			int sideMargin = (int) (display.getHeight() * 0.025);
			params.setMargins(sideMargin, 0, sideMargin, sideMargin);
		} else
		{
			int sideMargin = (int) (display.getWidth() * 0.025);
			params.setMargins(sideMargin, 0, sideMargin, sideMargin);
		}

		titleView.setLayoutParams(params);
		titleView.setPadding(5, 0, 5, 0);

	}

	public void setClickListener(OnClickListener onClickListener)
	{
		button.setOnClickListener(onClickListener);
	}

	public void setLongClickListener(OnLongClickListener onLongClickListener)
	{
		button.setOnLongClickListener(onLongClickListener);
	}

	/**
	 * Load the picture in an imageview. If a path exists, prefer that, if id is different from 0, use id, otherwise use a default image
	 *
	 * @param imageView target view
	 * @param imagePath path of the image, may be empty
	 * @param id contact id, 0 if unknown
	 */
	public void loadPicture(ImageView imageView, String imagePath, long id)
	{
		// Order of choice: a non-blank path, then the contact's photo stream when the id is
		// non-zero, then the default phone icon; exceptions from the fetcher are printed and not
		// rethrown.
		if (!imagePath.trim().equals(""))
		{
			imageView.setVisibility(View.VISIBLE);
			try
			{
				imageFetcher.loadImage(imagePath, imageView);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			if (id != 0)
			{
				InputStream input = PhoneDataHelper.openDisplayPhotoStream(id, button.getContext());
				try
				{
					imageFetcher.loadImage(input, imageView);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			{
				imageView.setImageResource(R.drawable.call_launcher);
			}
		}
	}

}
