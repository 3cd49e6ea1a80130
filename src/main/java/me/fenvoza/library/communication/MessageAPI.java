/*
 * Turns incoming SMS texts whose body starts with "@" into calls on caller-supplied
 * MessageRunnable callbacks, and sends outgoing text by SMS, by mail or as a broadcast intent for
 * an MQTT receiver. A registered SmsHandler passes each SMS to receive. receive picks the callback
 * by matching the text after the first "@" against the keywords array, fills it with parsed
 * metadata and runs it. Over the messaging transport it then sends an acknowledgement back through
 * send. Two background tasks share one lazily created PublisherConnection for RabbitMQ publishing,
 * gated by isEnabled, and report each publish result to the registered observers.
 */
package me.fenvoza.library.communication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.simplephone.util.InstallationId;
import me.fenvoza.simplephone.messaging.PublisherConnection;
import me.fenvoza.simplephone.messaging.ReceiverConnection;
import si.torvenia.core.library.R;

/**
 * Provides communication ability over SMS, EMail and Messaging Service
 */
public class MessageAPI {
    /**
     * Gates both RabbitMQ tasks; it starts false and no constructor sets it, so nothing is
     * published until setEnabled(true) is called.
     */
    private boolean isEnabled = false;
    /**
     * Exchange and routing key for the extra copy of every published message that SendRabbitMsg
     * sends after its main publish.
     */
    private String logging_exchange = "direct_logs";
    private String loggingRoutingKey = "logging";
    
    /**
     * Set by the constructors from the installation id or from the caller's argument.
     */
    private String routingKey = "";

    /**
     * Fallback routing key that SendRabbitMsg uses when it gets a null or empty key; loaded from a
     * string resource by the receiving constructors.
     */
    private String defaultRouting = "";
    /**
     * Must be set through setMailHandler before sending with Transport.MAIL, since send
     * dereferences it without a null check; unregister cancels its timer.
     */
    private MailHandler mailHandler;
    private ReceiverConnection mConsumer;
    /**
     * Shared by SendRabbitMsg and ConnectToRabbitProducer; whichever runs first creates it, and
     * later runs reuse and reconnect it.
     */
    private PublisherConnection mProducer;
    /**
     * Used to register and unregister the SMS receiver, to build PendingIntents and to send
     * broadcasts, so replacing it affects all of these.
     */
    private Context cont;

    /**
     * Notified once per message that SendRabbitMsg tries to publish, in the order the observers
     * were added.
     */
    private ArrayList<MessageStatusObserver> observers;

    /**
     * Parallel to runObj: keywords[i] selects runObj[i], so both arrays must stay index-aligned
     * and runObj must be at least as long.
     */
    private String[] keywords;
    private MessageRunnable[] runObj;
    private String TAG = "MessageAPI";
    private String server;

    private RabbitMessageHandler rabbithandler;

    /**
     * Set by every constructor, because SMS sending goes through it even when no receiving is
     * wanted.
     */
    private SmsHandler smsHandler;

    /**
     * use this constructor if message api should only be used to send messages and no receiver or
     * logging is provided
     * 
     * @param c
     *            context
     */
    public MessageAPI(Context c) {

        // runObj and keywords stay null here and smsHandler is never registered, so receive
        // returns false for any input, and unregister reaches its catch branch when it
        // unregisters.
        Log.i("MessageAPI", "created mAPI for sending only");
        this.cont = c;
        this.smsHandler = new SmsHandler();
        this.observers = new ArrayList<MessageAPI.MessageStatusObserver>();

    }

    /**
     * Initialize a MessageAPI
     * 
     * @param runObj
     *            An array of function callbacks for every keyword
     * @param c
     *            A Context
     * @param keywords
     *            An array of Strings, used to identify the message. The part of a message after
     *            its first @ should start with one of them, otherwise it will be ignored
     * @param server Rabbit server address
     */
    public MessageAPI(MessageRunnable[] runObj, Context c, String[] keywords, String server) {
        Log.i("MessageAPI", "created");
        this.runObj = runObj;
        this.cont = c;
        this.keywords = keywords;
        this.server = server;

        // The installation id becomes this instance's routing key.
        this.routingKey = InstallationId.getInstallationId(cont);
        this.defaultRouting = cont.getResources().getString(R.string.default_routing_key_rabbit);

        /* initialize smsHandler, which intercepts sms received */
        this.smsHandler = new SmsHandler();
        // From here on, each incoming SMS reaches SmsHandler.parseTextMessages, which lasts until
        // unregister is called on the same context.
        c.registerReceiver(smsHandler, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        this.observers = new ArrayList<MessageAPI.MessageStatusObserver>();
    }

    /**
     * like {@link #MessageAPI(MessageRunnable[], android.content.Context, String[], String)} but
     * with the given routing key
     * 
     * @param runObj
     * @param c
     * @param keywords
     * @param server
     * @param routingKey
     */

    public MessageAPI(MessageRunnable[] runObj, Context c, String[] keywords, String server, String routingKey) {
        Log.i("MessageAPI", "created");
        this.runObj = runObj;
        this.cont = c;
        this.keywords = keywords;
        this.server = server;

        this.routingKey = routingKey;
        this.defaultRouting = cont.getResources().getString(R.string.default_routing_key_rabbit);

        /* initialize smsHandler, which intercepts sms received */
        this.smsHandler = new SmsHandler();
        c.registerReceiver(smsHandler, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        this.observers = new ArrayList<MessageAPI.MessageStatusObserver>();
    }

    /**
     * the same as in
     * {@link #MessageAPI(MessageRunnable[], android.content.Context, String[], String, String)};
     * the enabled flag is not used
     * 
     * @param runObj
     * @param c
     * @param keywords
     * @param server
     * @param routingKey
     * @param enabled
     */
    public MessageAPI(MessageRunnable[] runObj, Context c, String[] keywords, String server, String routingKey,
            boolean enabled) {
        Log.i("MessageAPI", "created");
        this.runObj = runObj;
        this.cont = c;
        this.keywords = keywords;
        this.server = server;

        // The enabled argument is never stored, so isEnabled stays false after this constructor
        // too.
        this.routingKey = routingKey;
        this.defaultRouting = cont.getResources().getString(R.string.default_routing_key_rabbit);

        /* initialize smsHandler, which intercepts sms received */
        this.smsHandler = new SmsHandler();
        c.registerReceiver(smsHandler, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        this.observers = new ArrayList<MessageAPI.MessageStatusObserver>();
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isServiceConnected() {
        return true;
    }

    /**
     * Replacing the callbacks without also updating keywords can shift the index pairing that
     * receive relies on.
     */
    public void setClassObj(MessageRunnable[] runObj) {
        this.runObj = runObj;
    }

    /**
     * unregister uses whatever context is set at that time; if it differs from the one the
     * receiver was registered on, unregistering fails and is only logged.
     */
    public void setCont(Context cont) {
        this.cont = cont;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public void setMailHandler(MailHandler mailHandler) {
        this.mailHandler = mailHandler;
    }

    /**
     * No duplicate check, so an observer added twice is notified twice per message.
     */
    public void addObserver(MessageStatusObserver observer) {
        this.observers.add(observer);
    }

    public void removeObserver(MessageStatusObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Called from SendRabbitMsg.doInBackground, so observers are invoked on a background thread,
     * not on the UI thread.
     */
    private void publishToObservers(int status) {
        for (MessageStatusObserver observer : this.observers) {
            observer.onMessageSent(status);
        }
    }

    /**
     * use this function to unregister the BroadcastReceiver. Make sure you call this function
     * before your object of this class gets destroyed.
     */
    public void unregister() {
        // Each cleanup step has its own try, so a failure in one still lets the next run.
        if (this.smsHandler != null) {
            try {
                this.cont.unregisterReceiver(smsHandler);
            } catch (Exception e) {
                Log.w(this.TAG, "handler never registered");
                e.printStackTrace();
            }
        }
        if (this.mailHandler != null) {
            try {
                this.mailHandler.cancelTimer();
            } catch (Exception e) {
                Log.w(this.TAG, "timer not cancelled");
                e.printStackTrace();
            }
        }
        disconnectFromRabbit();

    }

    public void disconnectFromRabbit() {
    }

    /**
     * Returns true whenever no exception occurs, including when no keyword matches and nothing
     * runs. Any exception, such as a message without "@", a non-numeric severity or a missing
     * callback, is caught and gives false.
     */
    public boolean receive(String message, String sender, Transport transport) {
        int severity = -1;
        Log.i("MessageAPI", "message received");
        boolean handled;
        try {
            Timestamp t = new Timestamp(new Date().getTime());

            // For "@alarm fire|bob|alice|2" this yields ["", "alarm fire|bob|alice|2"]; with no
            // "@" at all there is no parts[1], and the access below throws.
            String[] parts = message.split("@");

            for (int i = 1; i < parts.length; i++) {
                Log.d("MessageAPI", "splitted " + i + ":" + parts[i]);
            }

            // The cloned array is the one used for matching and for stripping the keyword below.
            String[] keywordsCopy = this.keywords.clone();
            // find the keyword the part after the first @ starts with
            boolean switched = false;
            int actualNum = -1;
            // The first keyword in array order wins, so with "al" listed before "alarm", "@alarm"
            // is routed to the "al" callback.
            for (int i = 0; i < keywordsCopy.length; i++) {
                if (parts[1].startsWith(keywordsCopy[i])) {
                    actualNum = i;
                    switched = true;
                    break;
                }
            }
            // Without a matching keyword nothing runs and no acknowledgement is sent.
            if (switched) {
                String sndr = sender, rcvr = "";
                String msg;
                // check if we have all the transports metadata
                String[] metaSplit = message.split("\\|");
                // only have a message without metadata
                if (metaSplit.length == 1) {
                    msg = message;
                }
                // we have all metadata
                else if (metaSplit.length >= 4) {
                    // Layout is message|sender|receiver|severity; extra fields after the fourth
                    // are ignored, and two or three fields are treated as no metadata.
                    msg = metaSplit[0];
                    sndr = metaSplit[1];
                    // over SMS or mail the named sender holds only when that contact's number sent it
                    if (transport != Transport.MSG) {
                        // For SMS and mail, the claimed sender is kept only when the contact found
                        // under that id has a number that PhoneNumberUtils.compare matches to the
                        // real originating address; otherwise the real address replaces it.
                        Contact named = PhoneDataHelper.getContactByRabbitId(cont, sndr);
                        if (named == null || !PhoneNumberUtils.compare(named.getNumber(), sender)) sndr = sender;
                    }
                    rcvr = metaSplit[2];
                    // Parsing happens before the callback is filled, so a bad number aborts the
                    // whole message and the callback does not run.
                    severity = Integer.parseInt(metaSplit[3]);
                }
                // otherwise, there is something wrong with this message! ... let's assume it has no
                // metadata and use this as it is
                else {
                    msg = message;
                }
                Log.i("MessageAPI", "msg=" + msg);
                if (msg != null && keywordsCopy[actualNum] != null) {
                    // Removes every "@keyword" occurrence, so "@alarm fire" becomes " fire" with
                    // its leading space kept.
                    msg = msg.replace("@" + keywordsCopy[actualNum], "");
                }
                Log.i("MessageAPI", "after msg=" + msg);
                Log.i("MessageAPI", "given runnable started");
                // Each keyword's callback object is reused, so these setters overwrite the values
                // from the previous message before run is called on this thread.
                runObj[actualNum].setTime_received(t);
                runObj[actualNum].setTransport_type(transport);
                runObj[actualNum].setReceiver(rcvr);
                runObj[actualNum].setMessage_type(this.keywords[actualNum]);
                runObj[actualNum].setSeverity(severity);
                runObj[actualNum].setMessage(msg);
                
                runObj[actualNum].setKeyword(keywordsCopy[actualNum]);
                runObj[actualNum].setSender(sndr);
                runObj[actualNum].run();

                // acknowledge messages received over the messaging service
                if(transport == Transport.MSG && !message.startsWith("@received")){
                    // The reply swaps the sender and receiver fields and starts with "@received",
                    // so an incoming acknowledgement is never acknowledged again. Without metadata
                    // it looks like "@received  fire ||bob|-1", addressed to the sender topic.
                    message = "@received " + msg + " |" + rcvr + "|" + sndr + "|" + severity;
                    send(message, sndr, MessageAPI.Transport.MSG );
                }
            }
            handled = true;
        } catch (Exception e) {
            e.printStackTrace();
            handled = false;
        }
        return handled;
    }

    /**
     * SmsHandler calls this for SMS bodies that do not start with "@".
     */
    public void receiveNormalMsg(String message, String sender, Transport transport) {
        // Handle messages that do not contain keywords. Overwrite this method and do whatever you
        // want to do with the message
    }

    /**
     * Selects the branch in send and tells receive whether to check the sender and send an
     * acknowledgement.
     */
    public enum Transport {
        SMS, MAIL, MSG
    }

    /**
     * Registered by the receiving constructors; it dispatches incoming SMS and also serves as the
     * SMS sender for send.
     */
    public class SmsHandler extends SmsAbstractReceiver {

        @Override
        public void onPreReceive() {

        }

        /**
         * Each SmsMessage in the array is dispatched on its own, with no joining of parts; null
         * entries are skipped and the result is always true.
         */
        @Override
        public boolean parseTextMessages(SmsMessage[] smss) {
            Log.i("MessageAPI", "parsing text message");
            for (int i = 0; i < smss.length; i++) {

                SmsMessage sms = smss[i];

                if (sms != null) {

                    // A leading "@" marks a keyword command; anything else goes to
                    // receiveNormalMsg.
                    if (sms.getMessageBody().startsWith("@")) {
                        /* distinguish command-messages from normal ones */
                        MessageAPI.this.receive(sms.getMessageBody(),
                                sms.getOriginatingAddress(), Transport.SMS);
                    } else {
                        MessageAPI.this.receiveNormalMsg(sms.getMessageBody(),
                                sms.getOriginatingAddress(), Transport.SMS);
                    }

                }

            }
            return true;

        }

        /**
         * Returns true once the text is handed to SmsManager; actual sending and delivery are only
         * reported through the SENT and DELIVERED broadcasts.
         */
        public boolean sendSms(String msg, String number) {
            boolean success = false;
            try {
                Log.v("MessageAPI", "msg: " + msg + " to:" + number);

                // Request code 0 and fixed actions mean that repeated sends share the same
                // PendingIntents.
                PendingIntent sentPI = PendingIntent.getBroadcast(MessageAPI.this.cont,
                        0, new Intent("me.fenvoza.simplephone.library.SmsMessage.SENT"), 0);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(
                        MessageAPI.this.cont, 0, new Intent(
                                "me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), 0);
                SmsManager.getDefault()
                        .sendTextMessage(number, null, msg, sentPI, deliveredPI);

                success = true;
            } catch (Exception e) {
                Log.e("MessageAPI", "failed to send msg: " + msg + " to:" + number);
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        public void execute() {

        }

    }

    /**
     * The status constants are the only values that publishToObservers passes to onMessageSent.
     */
    public interface MessageStatusObserver {

        /** message was sent successfully */
        int STATUS_SUCCESS = 0;

        /** could not send message */
        int STATUS_FAILURE = 1;

        /** called with the status of a sent message */
        void onMessageSent(int status);
    }

    /**
     * sends a message using the given transport (SMS, mail, messaging service)
     * 
     * @param message
     *            messaging content
     * @param receiver
     *            recipient
     * @param transport
     *            transport/communication method
     */
    public void send(String message, String receiver, Transport transport) {
        // Sends by SMS and mail run synchronously on the caller's thread; MSG only posts a
        // broadcast and leaves delivery to whatever receives "MQTTReceiver".
        switch (transport) {
        case SMS:
            this.smsHandler.sendSms(message, receiver);
            break;
        case MAIL:
            this.mailHandler.sendMail(message, receiver);
            break;
        case MSG:
            // The receiver argument is used as the MQTT topic, which receive relies on when it
            // acknowledges to the sender.
            Intent intent = new Intent("MQTTReceiver");
            intent.putExtra("MQTTCommand", "SendMessage");
            intent.putExtra("message", message);
            intent.putExtra("topic", receiver);
            this.cont.sendBroadcast(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Publishes each string passed to execute to the shared producer, under the routing key chosen
     * in the constructor.
     */
    private class SendRabbitMsg extends AsyncTask<String, Object, Boolean> {

        private String routingKey;

        public SendRabbitMsg(String routingKey) {
            // Both null and "" (compared ignoring case) fall back to defaultRouting.
            if (routingKey == null || routingKey.equalsIgnoreCase("")) {
                this.routingKey = MessageAPI.this.defaultRouting;
            } else {
                this.routingKey = routingKey;
            }
        }

        @Override
        protected Boolean doInBackground(String... msgs) {
            // A disabled instance returns false without touching the connection or notifying
            // observers.
            if (MessageAPI.this.isEnabled == false) {
                return false;
            } else if (msgs != null) {
                Log.i(MessageAPI.this.TAG, "started sending messages");
                for (int i = 0; i < msgs.length; i++) {
                    if (MessageAPI.this.mProducer == null) {
                        MessageAPI.this.mProducer = new PublisherConnection(MessageAPI.this.server, "test-10",
                            "direct");
                    }
                    Log.i(MessageAPI.this.TAG, "checking connection for producer");
                    // Connects with true here, while the logging connection below uses false.
                    if (!MessageAPI.this.mProducer.isConnected()) {
                        MessageAPI.this.mProducer.connect(true);
                    }
                    // If the producer still cannot connect, the method returns false and skips the
                    // remaining messages, while earlier ones stay published.
                    if (MessageAPI.this.mProducer != null && MessageAPI.this.mProducer.isConnected() == true) {
                        Log.i(MessageAPI.this.TAG, "publishing:" + msgs[i] + "; to:" + this.routingKey);
                        try {
                            MessageAPI.this.mProducer.publish(msgs[i], this.routingKey);

                            // Observers get SUCCESS or FAILURE for each message, but a failed
                            // publish does not change the task's return value.
                            MessageAPI.this.publishToObservers(MessageStatusObserver.STATUS_SUCCESS);
                        } catch (NullPointerException n) {
                            MessageAPI.this.publishToObservers(MessageStatusObserver.STATUS_FAILURE);
                            n.printStackTrace();
                        } catch (IOException e) {
                            MessageAPI.this.publishToObservers(MessageStatusObserver.STATUS_FAILURE);
                            e.printStackTrace();
                        }
                        // A new logging connection is opened for every message, and its publish
                        // failures are only printed.
                        PublisherConnection mProducer_Serverlog = new PublisherConnection(MessageAPI.this.server,
                            MessageAPI.this.logging_exchange, "direct");
                        mProducer_Serverlog.connect(false);
                        Log.i(MessageAPI.this.TAG, "publishing:" + msgs[i] + "; to:" + MessageAPI.this.loggingRoutingKey
                            + " (for logging)");
                        try {
                            mProducer_Serverlog.publish(msgs[i],
                                MessageAPI.this.loggingRoutingKey);
                        } catch (NullPointerException n) {
                            n.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (MessageAPI.this.mProducer == null) {
                            Log.i(MessageAPI.this.TAG, "producer null.");
                        } else {
                            Log.i(MessageAPI.this.TAG, "producer not connected.");
                        }
                        return false;
                    }
                    try {
                        // For three messages this sleeps three times, after the last one too; a
                        // single message causes no pause.
                        if (msgs.length > 1) {
                            Thread.sleep(50); // wait 50 ms between messages
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return false;
            }

            // True means every message was attempted while connected, not that every publish
            // succeeded.
            return true;
        }
    }

    /**
     * Connects the shared producer in advance so that a later SendRabbitMsg finds it ready; it
     * does nothing while disabled.
     */
    private class ConnectToRabbitProducer extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... params) {
            if (MessageAPI.this.isEnabled) {
                if (MessageAPI.this.mProducer == null) {
                    MessageAPI.this.mProducer = new PublisherConnection(MessageAPI.this.server, "test-10", "direct");
                }
                if (MessageAPI.this.mProducer != null && !MessageAPI.this.mProducer.isConnected()) {
                    Log.i(MessageAPI.this.TAG, "connecting to producer");
                    MessageAPI.this.mProducer.connect(true);
                }
            }
            return null;
        }
    }
}
