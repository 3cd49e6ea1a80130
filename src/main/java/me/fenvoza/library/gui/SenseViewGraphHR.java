/*
 * Shows a live chart of one fixed heart-rate channel over a 7-day span, read from the SeniorsPhone
 * folder on external storage. onCreate builds and starts a single SenseManager and adds its chart
 * views. onResume wires the footer buttons to jump to now and to call setLive, and sets up the
 * header. onDestroy stops the manager and removes its views. The manager is never rebuilt, so the
 * listeners can capture svS once.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;

import si.torvenia.phone.library.R;
import si.torvenia.senseview.library.chart.ViewStyle;
import si.torvenia.senseview.library.chart.SenseManager;

public class SenseViewGraphHR extends MainPhoneActivity {
	
	private static final String TAG = "SeniorsPhone_SenseViewGraph";
	private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;
	
    /**
     * Set once in onCreate and never replaced; the listeners created in onResume and the teardown
     * in onDestroy all use this one instance.
     */
    SenseManager svS;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_senseview_graph);
        
        ViewStyle vStyle = new ViewStyle(0xFF7F7FFF, 0xFFBBBBBB, 0xFF555555, 0xFFFFFFFF, 0xFF4DA8E5, 0xFF1471BD, 6, false, 2.5f, true);
        // A single channel name, so the loop below normally adds one chart view filling
        // content_holder.
        svS = new SenseManager(this, new String[]{"LEHHRMHR"}, false, true, vStyle);
        svS.setDataDir(new File(Environment.getExternalStorageDirectory().toString()+"/SeniorsPhone"));
	    
        // 7 × 86,400,000 = 604,800,000 ms; MILLIS_DAY is a long, so the product is a long.
        svS.setSpan(MILLIS_DAY*7);
        svS.setLive(true);
        svS.startAll();
        
        for (int i=0; i<svS.getChannelCount(); i++) {
            svS.getChannel(i).setRecording(true);
            ((LinearLayout) findViewById(R.id.content_holder)).addView(svS.getChannel(i).getChartView().getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Same call the Now button makes, so the chart opens where Now would put it.
        svS.setTime(new Date().getTime());

    }

    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The footer and all three listeners are rebuilt on every resume, each capturing the
    	// current svS.
    	Footer footer = new Footer(this);
    	footer.updateHelpListener(true);
    	
		Button dayBtn = footer.getButton(0);
		Button timeSpanBtn = footer.getButton(1);
		Button liveBtn = footer.getButton(2);
		
	    dayBtn.setOnClickListener(new SetTimeListener(svS));
	    dayBtn.setText("Now");
	    timeSpanBtn.setOnClickListener(new LiveHistoryListener(svS, false));
	    timeSpanBtn.setText("History");
	    liveBtn.setOnClickListener(new LiveHistoryListener(svS, true));
	    liveBtn.setText("Live");
	    
	    /* HEADER */
	    HeaderBar headerBar = new HeaderBar(findViewById(R.id.header_root));
	    headerBar.setBackgroundColor(getResources().getColor(R.color.sc_light_blue));
	    ImageButton[] headerBarButtons = headerBar.getButtons();
	    // All header image buttons are hidden, leaving only the title.
	    for (ImageButton v : headerBarButtons) {
	    	v.setVisibility(View.GONE);
	    }
	    
		TextView title = headerBar.getTitleView();
		// Portrait sets the title text with the icon on the left; landscape leaves the text
		// untouched and puts the icon above it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			title.setText(getString(R.string.heart_rate));
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_heart_rate, 0, 0, 0);
        } else {
        	title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_heart_rate, 0, 0);
        }
		
	    final int LARGE = 30;
        final int NORMAL = 22;
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing key reads as true, so 30 dip text is the default and 22 dip is used only when
		// the preference is explicitly false.
		final boolean LARGE_FONT = prefs.getBoolean("use_big_small_font", true);
	    if (LARGE_FONT) {
	        // Use large Font
		    dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE);
		    timeSpanBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE);
		    liveBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE);
		    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE);
	   } else {
	        // Use small font
		    dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
		    timeSpanBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
		    liveBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
		    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
	   }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops the manager, then removes each channel's chart view from content_holder, then
    	// resets the manager, undoing the setup done in onCreate.
    	svS.stopAll();
        for (int i=0; i<svS.getChannelCount(); i++) {
        	((LinearLayout) findViewById(R.id.content_holder)).removeView(svS.getChannel(i).getChartView().getView());
        }
        svS.resetAll();
    }
    
    /**
     * Holds the manager weakly; a click passes the current epoch milliseconds to setTime.
     */
    private class SetTimeListener implements View.OnClickListener {
    	
    	private WeakReference<SenseManager> svsRef;
    	
    	public SetTimeListener(SenseManager ref) {
    		svsRef = new WeakReference<SenseManager>(ref);
    	}
    	
		@Override
		public void onClick(View v) {
        	svsRef.get().setTime(new Date().getTime());
		}
    	
    }
    
    /**
     * isLive is fixed at construction and never changed, so every click on the same button sends
     * the same value to setLive: the negation of that flag.
     */
    private class LiveHistoryListener implements View.OnClickListener {
    	
    	private WeakReference<SenseManager> svsRef;
    	private boolean isLive;
    	
    	public LiveHistoryListener(SenseManager ref, boolean isLive) {
    		svsRef = new WeakReference<SenseManager>(ref);
    		this.isLive = isLive;
    	}

		@Override
		public void onClick(View v) {
        	svsRef.get().setLive(!isLive);
		}
    	
    }
	
}
