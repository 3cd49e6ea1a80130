/*
 * Shows one live chart of a single sensor channel, read from the SeniorsPhone folder on external
 * storage. The footer buttons jump to now, cycle the time span and cycle the sensor. setupGraph
 * tears down any previous SenseManager and builds a new one for a span and sensor pair, so every
 * span or sensor change rebuilds the chart from scratch. The two cycling listeners each keep their
 * own copy of the current span and sensor and push changes to each other, while SetTimeListener is
 * repointed at each new manager. onResume builds the footer and header and must run before any
 * click, since the listeners reach the footer through the activity.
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

public class SenseViewGraphBH3 extends MainPhoneActivity {
	
	private static final String TAG = "SeniorsPhone_SenseViewGraph";
	private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Replaced on each setupGraph call; it stays null until the first call, which lets
	 * clearSenseViewSynchronizer skip teardown that time.
	 */
	private SenseManager svS = null;
	private SetTimeListener setTimeListener;
	private ChangeTimeSpanListener changeTimeSpanListener;
	private ChangeSensorListener changeSensorListener;
	
	/**
	 * Assigned in onResume; both cycling listeners read it to relabel buttons 1 and 2.
	 */
	private Footer footer;
	
	/**
	 * Constants are listed in cycling order; the names and labels arrays are indexed by ordinal,
	 * so a constant, its name and its label must sit at the same position.
	 */
	private enum Sensor {
		GPAHR,
		GPARR,
		GPAST,
		GPAPO,
		GPAAC,
		GPABS,
		GPAOK,
		ECG,
		ACCX,
		ACCY,
		ACCZ,
		ACCA,
		ACCPM,
		RTR,
		RTRA,
		RTRAD,
		PSDPDT,
		/**
		 * The last constant overrides next to wrap to the first, since ordinal + 1 would run past
		 * the end of values().
		 */
		PSDPET {

			@Override
			public Sensor next() {
				return this.values()[0];
			}
			
		};
		
		/**
		 * Channel names handed to SenseManager and stored in preferences; every constant carries
		 * its own copy of both arrays.
		 */
		final String[] names = {"ZEPGPAHR", "ZEPGPARR", "ZEPGPAST", "ZEPGPAPO", "ZEPGPAAC", "ZEPGPABS", "ZEPGPAOK",
				"ZEPECG", "ZEPACCX", "ZEPACCY", "ZEPACCZ", "ZEPACCA", "ZEPACCPM", "ZEPRTR", "ZEPRTRA", "ZEPRTRAD",
				"ZEPPSDPDT", "ZEPPSDPET"};
		final String[] labels = {"Zephyr Heart Rate", "Zephyr Respiration Rate", "Zephyr Skin Temperature",
				"Zephyr Posture", "Zephyr Activity", "Zephyr Battery Status", "Zephyr HR Data OK", "Zephyr ECG",
				"Zephyr Accelerometer X", "Zephyr Accelerometer Y", "Zephyr Accelerometer Z",
				"Zephyr Accelerometer Absolute Value", "Zephyr Pedometer (calculated from accelerometer)",
				"Zephyr R to R", "Zephyr R to R (absolute)", "Zephyr R to R (absolute, distinct)",
				"Zephyr Device Internal Temperature", "Zephyr Estimated Core Temperature"};
	
		/**
		 * Default successor by ordinal, e.g. GPAHR (0) gives GPARR (1); only the last constant
		 * needs the override above.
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
        
        // Listeners are created before setupGraph because its last step calls
        // setTimeListener.setSvsRef; SetTimeListener is built while svS is still null and only
        // gets the real manager there. An exception from setupGraph's default case is printed here
        // rather than rethrown.
        try {
			changeTimeSpanListener = new ChangeTimeSpanListener(this, TimeSpan.DAY, Sensor.GPAHR);
			setTimeListener = new SetTimeListener(svS);
	        changeSensorListener = new ChangeSensorListener(this, TimeSpan.DAY, Sensor.GPAHR);
	        
	        // Both listeners and this call start from DAY and GPAHR; they must agree, since each
	        // listener only learns the other's value after a click.
	        setupGraph(TimeSpan.DAY, Sensor.GPAHR);
        } catch (InvalidParameterException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Tears down the old manager, picks the span, creates a manager for the one channel, starts
     * it, adds its chart views and sets it to the current time.
     */
    private void setupGraph(TimeSpan time, Sensor sen) {
        clearSenseViewSynchronizer();
        
        String dbSensorName = sen.getName();
        double durationMillis;
        
        // MILLIS_DAY is 86,400,000 and a long, so the products stay long: DAY gives 604,800,000 ms
        // (7 days), WEEK 1,814,400,000 ms (21 days), MONTH 7,948,800,000 ms (92 days), which would
        // not fit in an int.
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
        	// Reached only if a TimeSpan constant is added without a case here; onCreate catches
        	// this, but the click listeners do not.
        	throw new InvalidParameterException("Wrong value of selectedTime");
        }

        ViewStyle vStyle = new ViewStyle(0xFF7F7FFF, 0xFFBBBBBB, 0xFF555555, 0xFFFFFFFF, 0xFF4DA8E5, 0xFF1471BD, 6, false, 2.5f, true);
        // Built with a single-element channel array, so the loop below normally adds one chart
        // view filling content_holder.
        svS = new SenseManager(this, new String[] {dbSensorName}, false, true, vStyle);
        svS.setDataDir(new File(Environment.getExternalStorageDirectory().toString()+"/SeniorsPhone"));
        svS.setSpan(durationMillis);
        svS.setLive(true);
        svS.startAll();
        for (int i = 0; i < svS.getChannelCount(); i++) {
        	svS.getChannel(i).setRecording(true);
        	((LinearLayout) findViewById(R.id.content_holder)).addView(svS.getChannel(i).getChartView().getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        
        // Same call the Now button makes, so a fresh chart starts where Now would put it.
        svS.setTime(new Date().getTime());
        
        // Repoints the Now button's listener at the new manager; without this, Now would keep
        // calling the torn-down one, or null after onCreate.
        setTimeListener.setSvsRef(svS);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// A new footer on each resume; the field is overwritten so the listeners relabel the
    	// buttons of the current footer.
    	footer = new Footer(this);
    	footer.updateHelpListener(true);
    	
		Button dayBtn = footer.getButton(0);
		Button timeSpanBtn = footer.getButton(1);
		Button changeSensorBtn = footer.getButton(2);
		
	    // Labels name the target of the next click: the span after the current one, and the sensor
	    // button shows currSen.next().
	    dayBtn.setOnClickListener(setTimeListener);
	    dayBtn.setText(this.getString(R.string.string_now));
	    timeSpanBtn.setOnClickListener(changeTimeSpanListener);
	    timeSpanBtn.setText(this.getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
	    		: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
	    changeSensorBtn.setOnClickListener(changeSensorListener);
	    // On the first resume the current sensor is GPAHR, so the button shows GPARR's label.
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
		// Portrait sets the title text with the icon on the left; landscape leaves the text as it
		// is and puts the icon above it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			title.setText(getString(R.string.bh3));
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_bh3, 0, 0, 0);
        } else {
        	title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_bh3, 0, 0);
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
     * Does nothing while svS is null. Otherwise it stops the manager and removes every channel's
     * chart view from content_holder, so the next setupGraph does not leave old charts beside the
     * new one, then resets the manager.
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
     * Holds the manager weakly; setupGraph swaps in each new manager through setSvsRef.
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
     * Owns the current span; its copy of the sensor is kept current by ChangeSensorListener
     * through updateCurrSen.
     */
    private class ChangeTimeSpanListener implements View.OnClickListener {
    	
    	private WeakReference<SenseViewGraphBH3> actRef;
    	private TimeSpan currTime;
    	private Sensor currSen;
    	
        public ChangeTimeSpanListener(SenseViewGraphBH3 ref, TimeSpan currTime, Sensor currSen) {
    		actRef = new WeakReference<SenseViewGraphBH3>(ref);
    		this.currTime = currTime;
    		this.currSen = currSen;
    	}
    	
        public void updateCurrSen(Sensor currSen) {
    		this.currSen = currSen;
    	}
        
		@Override
		public void onClick(View v) {
			// These defaults are overwritten by every case of the switch below.
			TimeSpan newTimeSpan = TimeSpan.DAY;
			String btnLabel = actRef.get().getResources().getString(R.string.string_week);
			
			// Trace: DAY goes to WEEK with label month, WEEK to MONTH with label day, MONTH to DAY
			// with label week; the label always names the span the next click will select.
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
			// Keeps ChangeSensorListener's copy in step; otherwise a later sensor change would
			// rebuild with the old span.
			actRef.get().changeSensorListener.updateCurrTime(newTimeSpan);
			
			actRef.get().footer.getButton(1).setText(btnLabel);
			// The rebuild comes last, after the state and label are updated.
			actRef.get().setupGraph(newTimeSpan, this.currSen);
		}

    }
    
    /**
     * Owns the current sensor; its copy of the span is kept current by ChangeTimeSpanListener
     * through updateCurrTime.
     */
    private class ChangeSensorListener implements View.OnClickListener {
    	
    	private WeakReference<SenseViewGraphBH3> actRef;
    	private Sensor currSen;
    	private TimeSpan currTime;
    	
        public ChangeSensorListener(SenseViewGraphBH3 ref, TimeSpan currTime, Sensor currSen) {
    		actRef = new WeakReference<SenseViewGraphBH3>(ref);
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
			// Trace: from GPAHR the chart switches to GPARR and the button shows GPAST's label;
			// from PSDPDT it goes to PSDPET and the label wraps to GPAHR's.
			Sensor sensor = currSen.next();
			String btnLabel = sensor.next().getLabel();
			
			currSen = sensor;
			// The counterpart of updateCurrTime, so a later span change rebuilds with this sensor.
			actRef.get().changeTimeSpanListener.updateCurrSen(sensor);
			
			actRef.get().footer.getButton(2).setText(btnLabel);
			actRef.get().setupGraph(currTime, sensor);
			
			/* store the selected sensor in the preferences */
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			prefs.putString(getString(R.string.preference_key_current_bh3_graph), sensor.getName());
			prefs.commit();
		}
    	
    }
	
}
