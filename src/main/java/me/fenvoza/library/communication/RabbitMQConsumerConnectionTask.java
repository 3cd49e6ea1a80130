/*
 * An AsyncTask that, on its background thread, makes sure a ReceiverConnection exists and is
 * connected, then optionally binds it to the key given as the first argument. The routing key for
 * a newly created connection comes from the installation id, or from the caller when the
 * four-argument constructor is used.
 */
package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.messaging.ReceiverConnection;
import me.fenvoza.simplephone.util.InstallationId;

public class RabbitMQConsumerConnectionTask extends AsyncTask<String, Object, Object>{

	private ReceiverConnection mConsumer = null;
	private String server = null;
	private WeakReference<Context> ref;
	private String TAG = "RabbitMQConnection";
	private String routingKey;

    public RabbitMQConsumerConnectionTask(Context context, ReceiverConnection connection, String server) {
    	super();
    	ref = new WeakReference<Context>(context);
    	this.mConsumer = connection;
    	this.server = server;
    	routingKey = InstallationId.getInstallationId(ref.get());
    }
    public RabbitMQConsumerConnectionTask(Context context, ReceiverConnection connection, String server, String routingKey) {
    	super();
    	ref = new WeakReference<Context>(context);
    	this.mConsumer = connection;
    	this.server = server;
    	this.routingKey = routingKey;
    }
	@Override
	protected Object doInBackground(String... args) {
		Log.i(TAG, "start doInBack Conn");
		// A new connection is created only when the constructor got null, and it uses the routing
		// key chosen there; a connection that was passed in is reused and connected only if it is
		// not connected yet.
		if(mConsumer == null) 
			mConsumer = new ReceiverConnection(server, "test-10", "direct", routingKey);
		if(!mConsumer.isConnected()){
			mConsumer.connect(true);
		}
		// Only args[0] is bound; further arguments are ignored, and with no arguments no binding
		// is added.
		if(args != null && args.length >= 1)
			mConsumer.addBinding(args[0]);
		Log.i(TAG, "stop doInBack Conn");
		return null;
	}

}
