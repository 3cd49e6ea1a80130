/*
 * A TextView that shows today's date and refreshes it once per second while attached to a window.
 * Attaching creates a Handler and a TickerRunnable that holds the view weakly. Each tick formats
 * the date with the system's date format, removes spaces, turns slashes or dashes into dots, sets
 * the text and reposts itself for the next whole second of uptime. Detaching sets mTickerStopped,
 * so the next tick returns without rescheduling. A FormatChangeObserver registered at construction
 * re-reads the DATE_FORMAT setting into mFormat.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class DigitalTime extends TextView {
	Calendar mCalendar;
	String mFormat;
	private FormatChangeObserver mFormatChangeObserver;
	private Handler mHandler;
	private Runnable mTicker;
	private boolean mTickerStopped = false;

	public DigitalTime(Context context) {
		super(context);
        initClock(context);	
	}
	
	
	public DigitalTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock(context);
    }
	
    private void initClock(Context context) {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        
        // Registered on all of Settings.System with descendants included, so a change to any
        // system setting calls setFormat, not only a date format change.
        mFormatChangeObserver = new FormatChangeObserver(this);
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mFormatChangeObserver);

        setFormat();     
    }	
	
	@Override
	protected void onAttachedToWindow() {
	    mTickerStopped = false;
	    super.onAttachedToWindow();
	    mHandler = new Handler();
	
	    /**
	     * requests a tick on the next hard-second boundary
	     */
	    mTicker = new TickerRunnable(this);
	    // Runs the first tick right away so the date shows at once, and that tick schedules the
	    // next one.
	    mTicker.run();
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Only raises the flag. A tick already posted still runs once, sees the flag and stops the
	    // loop. The next attach clears the flag and starts a fresh ticker.
	    mTickerStopped = true;
	}	
    
    private void setFormat() {
        mFormat = Settings.System.getString(getContext().getContentResolver(),
                Settings.System.DATE_FORMAT);

    }
    
    private static class TickerRunnable implements Runnable{
    	
    	private WeakReference<DigitalTime> owner;
    	
    	public TickerRunnable(DigitalTime owner) {
    		this.owner = new WeakReference<DigitalTime>(owner);
    	}

		@Override
		public void run() {
			DigitalTime owner = this.owner.get();
			if (owner != null) {
			    if (owner.mTickerStopped) return;

			    Date now = new Date();
			    
			    String dateString = DateFormat.getDateFormat(owner.getContext()).format(now);
			    dateString = dateString.toString().replace("\\s", "");
			    if (dateString.contains(" "))
			      dateString = dateString.replace(" ", "");
			    // Slash is checked first, so only one kind of separator is turned into dots; a
			    // string holding both slashes and dashes keeps its dashes.
			    if (dateString.contains("/"))
			    	dateString = dateString.replace("/", ".");
			    else if (dateString.contains("-"))
			    	dateString = dateString.replace("-", ".");
			    	
			    owner.setText(dateString);

			    owner.invalidate();

			    // schedule the next tick at the start of the next full second
			    long now2 = SystemClock.uptimeMillis();
			    // Rounds up to the next multiple of 1000 ms of uptime: with now2 = 12345, 12345 %
			    // 1000 = 345, so next = 12345 + 655 = 13000.
			    long next = now2 + (1000 - now2 % 1000);
			    // Uses the handler and ticker created in onAttachedToWindow, so ticks only run
			    // after an attach.
			    owner.mHandler.postAtTime(owner.mTicker, next);
			}
		}
    	
    }
    
    private static class FormatChangeObserver extends ContentObserver {

        private WeakReference<DigitalTime> owner;
        
        public FormatChangeObserver(DigitalTime owner) {
            super(new Handler());
            this.owner = new WeakReference<DigitalTime>(owner);
 
        }

        @Override
        public void onChange(boolean selfChange) {

        	// If the view has been collected, the change is ignored.
        	if (this.owner.get() != null)
        		this.owner.get().setFormat();
        }
    }    

	
	

}
