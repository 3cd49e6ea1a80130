/*
 * Shows one live chart of a single blood-pressure channel, read from the SeniorsPhone folder on
 * external storage. The footer buttons jump to now, cycle the time span and cycle the channel.
 * setupGraph discards the previous SenseManager and builds a new one for each span and channel
 * pair. The span and channel listeners each hold a copy of the other's current value and update it
 * on every click, while SetTimeListener is repointed at each new manager. onResume builds the
 * footer that the listeners relabel, so it has to run before any click is handled.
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
import java.security.InvalidParameterException;
import java.util.Date;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;

import si.torvenia.phone.library.R;
import si.torvenia.senseview.library.chart.ViewStyle;
import si.torvenia.senseview.library.chart.SenseManager;

public class SenseViewGraphMyTech extends MainPhoneActivity {
	
	private static final String TAG = "SeniorsPhone_SenseViewGraph";
	private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Null until the first setupGraph call and replaced on each later one.
	 */
	private SenseManager svS = null;
	private SetTimeListener setTimeListener;
	private ChangeTimeSpanListener changeTimeSpanListener;
	private ChangeSensorListener changeSensorListener;
	
	/**
	 * Set in onResume; the cycling listeners reach it through the activity to change button texts.
	 */
	private Footer footer;
	
	/**
	 * Cycling order is SYS, DIA, HRA; names and labels are looked up by ordinal, so their order
	 * must match the constants.
	 */
	private enum Sensor {
		SYS,
		DIA,
		/**
		 * HRA overrides next to return the first constant, since ordinal + 1 would run past the
		 * end of values().
		 */
		HRA {

			@Override
			public Sensor next() {
				return this.values()[0];
			}
			
		};
		
		/**
		 * Channel names passed to SenseManager and written to preferences.
		 */
		final String[] names = {"MYTSYS", "MYTDIA", "MYTHRA"};
		final String[] labels = {"Mytech systolic blood pressure", "Mytech diastolic blood pressure",
				"Mytech heart rate"};
	
		/**
		 * The default successor is the next ordinal, e.g. SYS gives DIA.
		 */
		public Sensor next() {
			return this.values()[this.ordinal() + 1];
		}
		
		public String getName() {
			return names[this.ordinal()];
		}
		
		public String getLabel() {
			return labels[this.ordinal()];
		}
	
	}
	
	private enum TimeSpan {
		DAY,
		WEEK,
		MONTH
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_senseview_graph);
        
        // The listeners are built first because setupGraph ends by calling
        // setTimeListener.setSvsRef; until then SetTimeListener holds a reference to null. An
        // exception from setupGraph's default case is only printed here.
        try {
			changeTimeSpanListener = new ChangeTimeSpanListener(this, TimeSpan.DAY, Sensor.SYS);
			setTimeListener = new SetTimeListener(svS);
	        changeSensorListener = new ChangeSensorListener(this, TimeSpan.DAY, Sensor.SYS);
	        
	        // Starts with DAY and SYS, matching the values both listeners were given.
	        setupGraph(TimeSpan.DAY, Sensor.SYS);
        } catch (InvalidParameterException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Stops and removes the old chart, maps the span to milliseconds, creates and starts a manager
     * for one channel, adds its chart views and moves it to the current time.
     */
    private void setupGraph(TimeSpan time, Sensor sen) {
        clearSenseViewSynchronizer();
        
        String dbSensorName = sen.getName();
        double durationMillis;
        
        // MILLIS_DAY is a long, so DAY gives 604,800,000 ms (7 days), WEEK 1,814,400,000 ms (21
        // days) and MONTH 7,948,800,000 ms (92 days) without int overflow.
        switch (time) {
        case DAY:
        	durationMillis = MILLIS_DAY * 7;
        	break;
        case WEEK:
        	durationMillis = MILLIS_DAY * 7 * 3;
        	break;
        case MONTH:
        	durationMillis = MILLIS_DAY * 92;
        	break;
        default:
        	// Only reachable if TimeSpan gains a constant without a case here; onCreate catches
        	// it, but the click listeners do not.
        	throw new InvalidParameterException("Wrong value of selectedTime");
        }

        ViewStyle vStyle = new ViewStyle(0xFF7F7FFF, 0xFFBBBBBB, 0xFF555555, 0xFFFFFFFF, 0xFF4DA8E5, 0xFF1471BD, 6, false, 2.5f, true);
        // One channel name per manager, so the loop below normally adds a single full-size chart
        // view.
        svS = new SenseManager(this, new String[] {dbSensorName}, false, true, vStyle);
        svS.setDataDir(new File(Environment.getExternalStorageDirectory().toString()+"/SeniorsPhone"));
        svS.setSpan(durationMillis);
        svS.setLive(true);
        svS.startAll();
        for (int i = 0; i < svS.getChannelCount(); i++) {
        	svS.getChannel(i).setRecording(true);
        	((LinearLayout) findViewById(R.id.content_holder)).addView(svS.getChannel(i).getChartView().getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        
        svS.setTime(new Date().getTime());
        
        // Without this the Now button would keep calling the previous manager, or null after
        // onCreate.
        setTimeListener.setSvsRef(svS);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Each resume creates a fresh footer and stores it, so later clicks relabel the footer
    	// that is shown.
    	footer = new Footer(this);
    	footer.updateHelpListener(true);
    	
		Button dayBtn = footer.getButton(0);
		Button timeSpanBtn = footer.getButton(1);
		Button changeSensorBtn = footer.getButton(2);
		
	    // Labels name the target of the next click: the span after the current one, and
	    // currSen.next() for the channel button.
	    dayBtn.setOnClickListener(setTimeListener);
	    dayBtn.setText(this.getString(R.string.string_now));
	    timeSpanBtn.setOnClickListener(changeTimeSpanListener);
	    timeSpanBtn.setText(this.getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
	    		: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
	    changeSensorBtn.setOnClickListener(changeSensorListener);
	    // With SYS current this shows DIA's label, the channel the next click selects.
	    changeSensorBtn.setText(changeSensorListener.getCurrSensor().next().getLabel());
	    
	    /* HEADER */
	    HeaderBar headerBar = new HeaderBar(findViewById(R.id.header_root));
	    headerBar.setBackgroundColor(getResources().getColor(R.color.sc_light_blue));
	    ImageButton[] headerBarButtons = headerBar.getButtons();
	    // All header image buttons are hidden, leaving only the title.
	    for (ImageButton v : headerBarButtons) {
	    	v.setVisibility(View.GONE);
	    }
	    
		TextView title = headerBar.getTitleView();
		// Portrait gets the title text with the icon on the left; landscape leaves the text
		// untouched and puts the icon on top.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			title.setText(getString(R.string.blood_pressure));
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_mytech, 0, 0, 0);
        } else {
        	title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_mytech, 0, 0);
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
		    changeSensorBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE);
		    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE);
	   } else {
	        // Use small font
		    dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
		    timeSpanBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
		    changeSensorBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NORMAL);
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
    	
    	/* when leaving activity stop the graphs and remove their views */
    	clearSenseViewSynchronizer();
    }
    
    /**
     * Skips everything when no manager exists yet. Otherwise it stops the manager and removes its
     * chart views from content_holder before resetting it, so a rebuild shows only the new chart.
     */
    private void clearSenseViewSynchronizer() {
        if (svS != null) {
            svS.stopAll();
            for (int i=0; i<svS.getChannelCount(); i++) {
            	((LinearLayout) findViewById(R.id.content_holder)).removeView(svS.getChannel(i).getChartView().getView());
            }
            svS.resetAll();
        }
    }
    
    /**
     * Weak reference to the current manager, replaced by setupGraph after every rebuild.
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
		
		public void setSvsRef(SenseManager ref) {
			svsRef = new WeakReference<SenseManager>(ref);
		}
    	
    }
    
    /**
     * Holds the span that is shown and a copy of the channel, updated by ChangeSensorListener.
     */
    private class ChangeTimeSpanListener implements View.OnClickListener {
    	
    	private WeakReference<SenseViewGraphMyTech> actRef;
    	private TimeSpan currTime;
    	private Sensor currSen;
    	
        public ChangeTimeSpanListener(SenseViewGraphMyTech ref, TimeSpan currTime, Sensor currSen) {
    		actRef = new WeakReference<SenseViewGraphMyTech>(ref);
    		this.currTime = currTime;
    		this.currSen = currSen;
    	}
    	
        public void updateCurrSen(Sensor currSen) {
    		this.currSen = currSen;
    	}
        
		@Override
		public void onClick(View v) {
			TimeSpan newTimeSpan = TimeSpan.DAY;
			String btnLabel = actRef.get().getResources().getString(R.string.string_week);
			
			// DAY moves to WEEK and shows month, WEEK moves to MONTH and shows day, MONTH moves
			// back to DAY and shows week; the label names the span the following click will pick.
			switch (currTime) {
			case DAY:
				newTimeSpan = TimeSpan.WEEK;
				btnLabel = actRef.get().getResources().getString(R.string.string_month );
				
				break;
			case WEEK:
				newTimeSpan = TimeSpan.MONTH;
				btnLabel = actRef.get().getResources().getString(R.string.string_day);
				break;
			case MONTH:
				newTimeSpan = TimeSpan.DAY;
				btnLabel = actRef.get().getResources().getString(R.string.string_week);
				break;
			default:
				throw new InvalidParameterException("Wrong value of selectedTime in ChangeTimeSpanListener");
			}
			
			currTime = newTimeSpan;
			// Passes the new span to the channel listener, so a later channel change keeps it.
			actRef.get().changeSensorListener.updateCurrTime(newTimeSpan);
			
			actRef.get().footer.getButton(1).setText(btnLabel);
			// Rebuilds only after the state and the label are updated.
			actRef.get().setupGraph(newTimeSpan, this.currSen);
		}

    }
    
    /**
     * Holds the channel that is shown and a copy of the span, updated by ChangeTimeSpanListener.
     */
    private class ChangeSensorListener implements View.OnClickListener {
    	
    	private WeakReference<SenseViewGraphMyTech> actRef;
    	private Sensor currSen;
    	private TimeSpan currTime;
    	
        public ChangeSensorListener(SenseViewGraphMyTech ref, TimeSpan currTime, Sensor currSen) {
    		actRef = new WeakReference<SenseViewGraphMyTech>(ref);
    		this.currSen = currSen;
    		this.currTime = currTime;
    	}
    	
    	public Sensor getCurrSensor() {
    		return currSen;
    	}
    	
        public void updateCurrTime(TimeSpan currTime) {
    		this.currTime = currTime;
    	}
        
		@Override
		public void onClick(View v) {
			// Trace: SYS switches to DIA and the label shows HRA; DIA switches to HRA and the
			// label wraps to SYS; HRA wraps to SYS and the label shows DIA.
			Sensor sensor = currSen.next();
			String btnLabel = sensor.next().getLabel();
			
			currSen = sensor;
			// Passes the new channel to the span listener, so a later span change rebuilds this
			// channel.
			actRef.get().changeTimeSpanListener.updateCurrSen(sensor);
			
			actRef.get().footer.getButton(2).setText(btnLabel);
			actRef.get().setupGraph(currTime, sensor);
			
			/* store the selected sensor in the preferences */
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			prefs.putString(getString(R.string.preference_key_current_mytech_graph), sensor.getName());
			prefs.commit();
		}
    	
    }
	
}
