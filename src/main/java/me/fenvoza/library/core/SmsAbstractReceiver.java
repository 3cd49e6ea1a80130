/*
 * Subclasses decide in parseTextMessages whether an incoming batch of SMS parts matters, and do
 * the work in execute(). onReceive stores the context first so getOnReceiveContext works inside
 * every hook, then calls onPreReceive, which does nothing unless overridden.
 */
package me.fenvoza.library.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receiver for SMS_RECEIVED: hands the messages to parseTextMessages and runs execute() when it
 * returns true.
 */
public abstract class SmsAbstractReceiver extends BroadcastReceiver {

    private Context onReceiveContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveContext = context;
        onPreReceive();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // A missing or empty message array skips parsing, so execute() never runs for it.
        if (messages != null && messages.length > 0 && parseTextMessages(messages)) {
            execute();
        }
    }

    public void onPreReceive() {
    }

    public abstract boolean parseTextMessages(SmsMessage[] messages);

    public abstract void execute();

    public Context getOnReceiveContext() {
        return onReceiveContext;
    }

}
