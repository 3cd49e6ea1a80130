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
	private String routKey;
	
	public RabbitMessageHandler(Context main, MessageAPI api, String routKey) {
		this.mainRef = new WeakReference<Context>(main);
		this.apiRef = new WeakReference<MessageAPI>(api);
		this.routKey = routKey;
	}
	@Override
	public void onReceiveMessage(byte[] bytes, WeakReference<Channel> consumerRef, long input) {
		Log.i(TAG, "received a message!");
		String message = "";
		try {
			message = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		apiRef.get().receive(message, getRoutKey(), MessageAPI.Transport.MSG);
	}
	public String getRoutKey() {
		return routKey;
	}
	public void setRoutKey(String routKey) {
		this.routKey = routKey;
	}
}
