/*
 * Runs as a sticky started service that answers keyword texts by SMS. onStartCommand registers two
 * receivers once. QueryReceiver matches the joined message body against stored keywords and, for a
 * whitelisted number with queries left, sends the answer. SentReceiver gets each send result and
 * resends on failure, with the attempt count carried in the intent. Both use the service's
 * findAnswer and sendReply, and onDestroy unregisters them.
 */
package me.fenvoza.library.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import me.fenvoza.library.gui.ManageCarersScreen;

/**
 * The service behind "<package>.ReplyService". It answers a keyword query that a whitelisted carer
 * sends by SMS while the carer has queries left, takes one query off and tells ManageCarersScreen.
 * Keywords are stored as "keyword::answer" under "<package>keywordEntry_<k>" in
 * "<package>.Prefs.Keywords". A reply that fails to send goes again, up to MAX_SEND_ATTEMPT times.
 */
public class AutoSMSReplyService extends Service {

    /**
     * Non-null means both receivers are registered; later start commands reuse them.
     */
    private QueryReceiver smsReceiver;
    private SentReceiver sentReceiver;
    /**
     * A new request code for each send keeps every PendingIntent distinct with its own extras;
     * with one code and flags 0, a matching earlier one would be reused with its old extras.
     */
    private int requestCode = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (smsReceiver == null) {
            smsReceiver = new QueryReceiver();
            registerReceiver(smsReceiver, new IntentFilter(LibConstants.SMS_FILTER_RECEIVED));
            sentReceiver = new SentReceiver();
            registerReceiver(sentReceiver, new IntentFilter(getPackageName() + LibConstants.SMS_SEND_ACTION));
        }
        // The system restarts the service after it is killed; the intent isn't read, so a null one
        // on restart is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            // Both were registered in the same branch, so both are removed together.
            unregisterReceiver(sentReceiver);
            smsReceiver = null;
        }
        super.onDestroy();
    }

    /** The answer stored for the keyword the text is, or null. */
    private String findAnswer(String text) {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + LibConstants.KW_PREFS, MODE_PRIVATE);
        int k = 0;
        String entry;
        // Entries are read from index 0 until the first missing key; a gap ends the search, as
        // does a stored value that is the literal "null".
        while (!(entry = prefs.getString(getPackageName() + LibConstants.KW_PREF_NAME + k, "null")).equals("null")) {
            String[] data = entry.split("::");
            // The message is trimmed and compared ignoring case, so "  Status " matches
            // "status::All well"; entries that don't split into exactly two parts are skipped.
            if (data.length == 2 && text.trim().equalsIgnoreCase(data[0])) {
                return data[1];
            }
            k++;
        }
        return null;
    }

    private void sendReply(String number, String text, int attempt) {
        Intent sent = new Intent(getPackageName() + LibConstants.SMS_SEND_ACTION);
        sent.putExtra(getPackageName() + LibConstants.SMS_SEND_EXTRA_PHONENUM, number);
        sent.putExtra(LibConstants.SMS_RESEND_EXTRA_MSG, text);
        sent.putExtra(getPackageName() + LibConstants.SMS_SEND_EXTRA_SEND_ATTEMPT, attempt);
        SmsManager.getDefault().sendTextMessage(number, null, text, PendingIntent.getBroadcast(this, requestCode++, sent, 0), null);
    }

    private class QueryReceiver extends SmsAbstractReceiver {
        private String number;
        private String answer;

        @Override
        public boolean parseTextMessages(SmsMessage[] messages) {
            // A multipart text arrives as several messages; parts are joined in order and the
            // sender is taken from the first.
            number = messages[0].getOriginatingAddress();
            String body = "";
            for (SmsMessage message : messages) {
                body += message.getMessageBody();
            }
            // The answer is kept in the field for execute to send.
            answer = findAnswer(body);
            return answer != null;
        }

        @Override
        public void execute() {
            for (WhitelistContact contact : ManageCarersScreen.loadWhitelist(AutoSMSReplyService.this)) {
                // The number is compared by PhoneNumberUtils, not as exact text; only the first
                // entry with a match and queries left gets a reply.
                if (PhoneNumberUtils.compare(contact.getNumber(), number) && contact.getQueries() > 0) {
                    // The first send counts as attempt 1.
                    sendReply(number, answer, 1);
                    contact.subtractQuery();
                    // Carries the number so ManageCarersScreen can tell whose query was used.
                    sendBroadcast(new Intent(getPackageName() + LibConstants.GOT_SMS_TO_WHITELIST_ACTION)
                            .putExtra(getPackageName() + LibConstants.GOT_SMS_TO_WHITELIST_NUMBER_EXTRA, number));
                    return;
                }
            }
        }
    }

    private class SentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra counts as attempt 1.
            int attempt = intent.getIntExtra(getPackageName() + LibConstants.SMS_SEND_EXTRA_SEND_ATTEMPT, 1);
            // Because the first send is attempt 1, a reply goes out at most MAX_SEND_ATTEMPT times
            // in all; a successful result ends the chain.
            if (getResultCode() != Activity.RESULT_OK && attempt < LibConstants.MAX_SEND_ATTEMPT) {
                // Number and text are taken from the failed send's extras, so each resend carries
                // them forward.
                sendReply(intent.getStringExtra(getPackageName() + LibConstants.SMS_SEND_EXTRA_PHONENUM),
                        intent.getStringExtra(LibConstants.SMS_RESEND_EXTRA_MSG), attempt + 1);
            }
        }
    }
}
