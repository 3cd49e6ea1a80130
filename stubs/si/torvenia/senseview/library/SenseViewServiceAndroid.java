// Stand-in for SenseViewServiceAndroid of the separate SenseView product (the phone's own sensor
// collector, not part of this project). It takes the start extras its callers give and stops on the
// ConnectServiceCommand stop broadcast; it collects nothing.
package si.torvenia.senseview.library;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class SenseViewServiceAndroid extends Service {

	private static final String TAG = "SenseViewServiceAndroid";

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("si.torvenia.senseview.CommandStopServices".equals(intent
					.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType"))) {
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(commandReceiver, new IntentFilter("si.torvenia.senseview.ConnectServiceCommand"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			Log.i(TAG, "Started for " + intent.getStringExtra("si.torvenia.senseview.FileDirExtra") + ": "
					+ intent.getExtras().keySet());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
