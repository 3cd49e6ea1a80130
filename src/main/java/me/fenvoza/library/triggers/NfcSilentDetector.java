/*
 * Starts the in-car mode when an NFC trigger fires, but only after asking the running trigger
 * service whether the NFC detector is enabled. onCreate registers NfcStatusReceiver for the
 * package-specific ACTION_NFC_DETECTOR_COMMAND action and then broadcasts a request for the NFC
 * trigger status. If InCarTriggerService is not running, it finishes at once. The receiver handles
 * the reply: it calls startInCarMode when NFC is enabled and the app is not in the foreground, and
 * otherwise closes the activity. onDestroy unregisters the receiver, so the activity itself is the
 * only owner of that registration.
 */
package me.fenvoza.library.triggers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

import me.fenvoza.library.core.LibConstants;

public class NfcSilentDetector extends Activity{

	private NfcStatusReceiver nfcStatusReceiver;
	
	private SharedPreferences sharedPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("SimplePhone", "NfcSilentDetector onCreate called!");

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// register a receiver
		if (nfcStatusReceiver == null)
		{
			nfcStatusReceiver = new NfcStatusReceiver(this);
			// The receiver is registered before the request is broadcast, so a reply that arrives
			// quickly is not lost.
			registerReceiver(nfcStatusReceiver, new IntentFilter(getApplicationContext().getPackageName()+".ACTION_NFC_DETECTOR_COMMAND"));
		}

		// ask the running trigger service to publish the NFC trigger status
		if (isTriggerServiceWorking())
		{
			Intent commandTriggerService = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE"); 
			commandTriggerService.putExtra(getApplicationContext().getPackageName()+".EXTRA_PUBLISH_NFC_TRIGGER_STATUS", true);
			sendBroadcast(commandTriggerService);

			Log.d("SimplePhone", "broadcast for NFC status sent!");
		} else
		{
			// no trigger service running; nothing to do
			finish();
		}
	}

	private void startInCarMode()
	{
		Log.e("SimplePhone", "starting in-car mode from NFC trigger...");

		// Each preference is written and committed synchronously before startActivity, so the
		// launched screen already sees driver mode and the in-car flag.
		sharedPrefs.edit().putInt("toggle_application_mode", LibConstants.APPLICATION_MODE_DRIVERS).commit();
		sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
		Intent startMain = new Intent(getApplicationContext().getPackageName()+".START");
		startMain.putExtra(".Extra.FromExternalSrc", TriggerConstants.SOURCE_TYPE_NFC);
		// NEW_TASK with CLEAR_TASK starts the main screen in a fresh task and discards whatever
		// task it had before.
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(startMain);

		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// unregister the status receiver
		if (nfcStatusReceiver != null)
		{
			unregisterReceiver(nfcStatusReceiver);
			nfcStatusReceiver = null;
		}
	}
	
	private boolean isTriggerServiceWorking(){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on the returned list, and the service is matched by its
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InCarTriggerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	private static class NfcStatusReceiver extends BroadcastReceiver
	{
		/**
		 * The weak reference keeps the registered receiver from holding the activity alive, and
		 * once it is cleared onReceive does nothing.
		 */
		private WeakReference<NfcSilentDetector> detector;
		
		public NfcStatusReceiver(NfcSilentDetector detector)
		{
			this.detector = new WeakReference<NfcSilentDetector>(detector);
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (detector.get() != null)
			{
				NfcSilentDetector nfcsd = detector.get();
					
				Log.e("SimplePhone", "got NFC status(in receiver)!");
				if (intent.hasExtra(context.getPackageName()+".EXTRA_NFC_DETECTOR_ENABLED"))
				{
					Log.d("SimplePhone", "nfc: "+intent.getBooleanExtra(context.getPackageName()+".EXTRA_NFC_DETECTOR_ENABLED", false)+", in launcher? "+intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false));
					
					// EXTRA_IN_APP defaults to true here, so a reply without that extra counts as
					// "in app" and in-car mode starts only when it is explicitly false.
					if (intent.getBooleanExtra(context.getPackageName()+".EXTRA_NFC_DETECTOR_ENABLED", false) && !intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true))
					{
						nfcsd.startInCarMode();
						return; // startInCarMode() finishes the activity itself
					}
				}

				// in-car mode is not started, so just close
				nfcsd.finish();
			}
		}
	}
}
