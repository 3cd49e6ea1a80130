/*
 * Shows a full-screen help text passed in through the launching intent, upper-cased for the
 * current locale, under a header with a settings icon and the help title. onCreate reads both
 * extras before building any views, and setHelpText then shows the text either parsed as HTML,
 * when the settings flag is set, or as plain text.
 */
package me.fenvoza.library.gui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Locale;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.simplephone.library.R;

public class LongClickHelp extends MainPhoneActivity
{

	/**
	 * Intent extra key for the help text, read in onCreate and shown through setHelpText.
	 */
	public static final String EXTRA_LONGCLICK_HELP = "me.fenvoza.simplephone.LongClickHelp";
	/**
	 * Boolean extra key, default false; when true the help text is parsed as HTML instead of shown
	 * as plain text.
	 */
	public static final String EXTRA_LONGCLICK_HELP_FROM_SETTINGS = "me.fenvoza.simplephone.LongClickHelp.FromSettings";
	private TextView helpTxt;
	private String helpMessage;
	private HeaderBar header;
	private Footer footer;
	private boolean fromSettings = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_blue_bg);
		helpMessage = getIntent().getStringExtra(EXTRA_LONGCLICK_HELP);
		fromSettings = getIntent().getBooleanExtra(EXTRA_LONGCLICK_HELP_FROM_SETTINGS,false);
		
		header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.help);
		
		helpTxt = (TextView) findViewById(R.id.helpText);
		
		
		//footer
		footer = new Footer(LongClickHelp.this);
		// An orientation other than these two leaves the footer line untouched.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.setLineGone(0);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			footer.setLineInvisible(0);
		footer.disableButton(2, true);
		footer.updateHelpListener(false);

		// Must run after helpTxt is found and fromSettings is read, because setHelpText uses both.
		setHelpText(helpMessage);
		adjustTextSizes(findViewById(R.id.activity_layout_blue_bg_root));
	}
	
	
	public void setHelpText(String txt)
	{
		if(fromSettings)
		{
			// The whole string, markup included, is upper-cased before parsing, so every character
			// shown is a capital.
			Spanned sP = Html.fromHtml(txt.toUpperCase(Locale.getDefault()));
			CharSequence charSequence  = TextUtils.concat(sP);
			helpTxt.setText(charSequence);
		}
		else
			helpTxt.setText(txt.toUpperCase(Locale.getDefault()));
	}

}
