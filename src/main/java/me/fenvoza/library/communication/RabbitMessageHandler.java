/*
 * Listens on a RabbitMQ connection, decodes each message body as UTF-8 and passes it to MessageAPI
 * as a MSG-transport message, with this handler's routing key as the second argument. The context
 * and the MessageAPI are held only through weak references.
 */
package me.fenvoza.library.communication;

import android.content.Context;
import android.util.Log;

import com.rabbitmq.client.Channel;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.messaging.ReceiverConnection;

public class RabbitMessageHandler implements ReceiverConnection.MessageListener{

	private String TAG = "RabbitMessageHandler";
	private WeakReference<Context> mainRef = null;
	private WeakReference<MessageAPI> apiRef = null;
	private String routingKey;
	
	public RabbitMessageHandler(Context main, MessageAPI api, String routingKey) {
		this.mainRef = new WeakReference<Context>(main);
		this.apiRef = new WeakReference<MessageAPI>(api);
		this.routingKey = routingKey;
	}
	@Override
	public void onReceiveMessage(byte[] bytes, WeakReference<Channel> sourceChannel, long tag) {
		Log.i(TAG, "received a message!");
		// If decoding fails, the empty string is passed on instead.
		String message = "";
		try {
			message = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The routing key is read at delivery time, so setRoutingKey changes it for all later
		// messages.
		apiRef.get().receive(message, getRoutingKey(), MessageAPI.Transport.MSG);
	}
	public String getRoutingKey() {
		return routingKey;
	}
	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}
}
