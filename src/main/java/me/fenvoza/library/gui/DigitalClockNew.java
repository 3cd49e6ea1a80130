/*
 * Text view that shows the current time and refreshes every second. A TickerRunnable, started when
 * the view is attached, formats the time with "k:mm" in 24-hour mode or "h:mm aa" otherwise. It
 * reposts itself on the view's Handler at the next whole second of uptime until detaching sets
 * mTickerStopped. A FormatChangeObserver registered on Settings.System picks the format again
 * whenever those settings change.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import me.fenvoza.library.core.AutoResizeTextView;

public class DigitalClockNew extends AutoResizeTextView{
	Calendar mCalendar;

	String mFormat;
	private FormatChangeObserver mFormatChangeObserver;

	private static final String format12Hour = "h:mm aa";
	private static final String format24Hour = "k:mm";
	private  Handler 		mHandler;
	private  TickerRunnable mTicker;

	private boolean mTickerStopped = false;
	private String currentText;
	private boolean showColon = true;

	public DigitalClockNew(Context context) {
        super(context);
        initClock(context);
    }

    public DigitalClockNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock(context);
    }
	
	private void initClock(Context context) {
        // The same Calendar is reused on every tick, with only its time reset.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        
        mFormatChangeObserver = new FormatChangeObserver(this);
        // notifyForDescendants is true, so a change to any system setting triggers a format
        // recheck.
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        
        setFormat();
    }
	
	@Override
    protected void onAttachedToWindow() {
		// Cleared before ticking restarts, because detaching set it and a set flag makes the
		// ticker return without reposting.
		mTickerStopped = false;
        super.onAttachedToWindow();

        mHandler  = new Handler();
        mTicker = new TickerRunnable(this);
        // The first tick runs synchronously, so the time shows at once. Later ticks come from the
        // Handler created here on the attaching thread.
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Any tick already posted still runs once, sees this flag and returns without reposting,
        // which ends the loop.
        mTickerStopped = true;
    }
    
    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }
    
    private void setFormat(){
    	if (get24HourMode())
    		mFormat = format24Hour;
    	else 
    		mFormat = format12Hour;
    }
    
    private static class TickerRunnable implements Runnable{
    	private WeakReference<DigitalClockNew> owner;
    	
    	public TickerRunnable(DigitalClockNew owner){
    		this.owner = new WeakReference<DigitalClockNew>(owner);
    	}
    	
    	public void run(){
    		
    		// Once the view has been collected, the tick does nothing and is not reposted.
    		if (owner.get() != null){
    			DigitalClockNew owner = this.owner.get();
    			
    			if (owner.mTickerStopped) return;
	            owner.mCalendar.setTimeInMillis(System.currentTimeMillis());
	            owner.currentText = DateFormat.format(owner.mFormat, owner.mCalendar).toString();
	            
	            if (owner.showColon) {
	            	owner.showColon = false;
	            } else {
	            	owner.showColon = true;
	            }
	            
	            owner.setText(owner.currentText);
	            owner.invalidate();
	            // schedule the next tick at the start of the next second
	            long now = SystemClock.uptimeMillis();
	            // Rounds up to the next whole second of uptime: at now = 12345 it adds 1000 - 345
	            // to get 13000, and at exactly 13000 it gets 14000.
	            long next = now + (1000 - now % 1000); 
	            owner.mHandler.postAtTime(owner.mTicker, next);
    		}
            
        }
    }
	   
    private static class FormatChangeObserver extends ContentObserver {

    	private WeakReference<DigitalClockNew> owner;
    	
        public FormatChangeObserver(DigitalClockNew owner) {
            super(new Handler());
            this.owner = new WeakReference<DigitalClockNew>(owner);
        }

        @Override
        public void onChange(boolean selfChange) {
        	
        	// Only picks the format again, so the new pattern shows on the next tick.
        	if (owner.get() != null)
        		owner.get().setFormat();
        }
    }
}
