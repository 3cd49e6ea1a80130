/*
 * Exchanges control messages by mail on behalf of a MessageAPI. The constructor registers itself
 * with that API and, unless interval is -1, schedules pollRunnable on a Handler after 5000 ms.
 * Each run starts a MailAsyncTask and reposts itself every interval ms until cancelTimer removes
 * it. The task reads the IMAP inbox over SSL, passes each new message whose subject starts with
 * "@" to MessageAPI.receive, and flags it seen and deleted. sendMail sends a plain-text message
 * over SMTP with STARTTLS on the calling thread.
 */
package me.fenvoza.library.communication;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Properties;

public class MailHandler {
    /**
     * Held weakly so the polling task does not keep the API alive.
     */
    private WeakReference<MessageAPI> apiRef;

    private String mailServer;
    private String serverPort;
    private String uName;
    private String pass;

    private int interval;
    final int delay = 5000;

    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructs
     * this object.
     */
    final Handler handler = new Handler();
    final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("MessageAPI", "scheduled run");
            String[] params = new String[]{mailServer, serverPort, uName, pass};
            new MailAsyncTask().execute(params);
            // Reposts itself right after starting the task, so the next poll is due interval ms
            // later whether or not this one has finished.
            handler.postDelayed(this, interval);
        }
    };

    public MailHandler(MessageAPI messageAPI, String mailServer, String portString, String uName, String pass, int interval) {
        this.mailServer = mailServer;
        this.serverPort = portString;
        this.uName = uName;
        this.pass = pass;

        this.interval = interval;

        this.apiRef = new WeakReference<>(messageAPI);
        messageAPI.setMailHandler(this);

        // An interval of -1 disables polling; sending mail still works.
        if (interval != -1)
            handler.postDelayed(pollRunnable, delay);
    }

    public boolean sendMail(final String text, String recipient) {
        try {
            Properties props = new Properties();
            // Logs in with uName and pass, and also uses uName as the From address; recipient may
            // hold several comma-separated addresses, which InternetAddress.parse splits.
            props.put("mail.smtp.host", mailServer);
            props.put("mail.smtp.port", serverPort);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");

            Session mailSession = Session.getInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(uName, pass);
                        }
                    });
            Message message = new MimeMessage(mailSession);
            message.setFrom(new InternetAddress(uName));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
            message.setSubject("Automated Simplephone mail");
            message.setText(text);
            // Any failure, including connection or address errors, is logged and reported as false
            // rather than thrown.
            Transport.send(message);
            return true;
        } catch (Exception e) {
            Log.e("MessageAPI", "Exception while connecting to mail server - send method");
            e.printStackTrace();
        }
        return false;
    }

    public void cancelTimer() {
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Takes server, port, user name and password in that order; the Integer result is always null.
     */
    private class MailAsyncTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // Exactly four params are required, or nothing is fetched; the password is left out of
            // the log line.
            if (params.length == 4) {
                Log.i("MessageAPI", "Started AsyncTast with params:" + params[0] + " " + params[1] + " " + params[2]);
                Store store = null;
                Folder inbox = null;
                try {
                    Properties properties = new Properties();
                    properties.setProperty("host", params[0]);
                    properties.setProperty("mail.imaps.port", params[1]);
                    properties.setProperty("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    properties.setProperty("mail.imaps.socketFactory.fallback", "false");
                    Session session = Session.getInstance(properties);
                    store = session.getStore("imaps");
                    store.connect(params[0], params[2], params[3]);
                    inbox = store.getFolder("Inbox");
                    inbox.open(Folder.READ_WRITE);
                    Message[] messages = inbox.getMessages();
                    Log.i("MessageAPI", "Checking mails...");
                    // Walks from the newest message backwards and stops at the first "@" message
                    // already marked seen, on the premise that older ones were handled by an
                    // earlier poll. Messages without "@" are skipped whatever their flags.
                    for (int i = messages.length - 1; i >= 0; i--) {
                        if (messages[i].getSubject() != null && messages[i].getSubject().startsWith("@")) {
                            if (messages[i].getFlags().contains(Flags.Flag.SEEN))
                                break;
                            // The forwarded text is the subject, a space, then the body; subject
                            // "@ring" with body "now" gives "@ring now".
                            String msg = "" + messages[i].getSubject() + " ";
                            String sender = messages[i].getFrom()[0].toString();
                            String mailMsg = "";
                            try {
                                mailMsg = getText(messages[i]);
                                // Non-greedy removal of anything between < and >, so "<b>on</b>"
                                // becomes "on"; a body that fails to parse leaves an empty string.
                                mailMsg = mailMsg.replaceAll("\\<.*?>", "");
                            } catch (Exception e) {
                                Log.i("MessageAPI", "exception while parsing mail message body");
                                e.printStackTrace();
                            }
                            if (mailMsg == null)
                                mailMsg = "";
                            msg += mailMsg;
                            Log.i("MessageAPI", "control mail " + msg + ";from " + sender);
                            apiRef.get().receive(msg, sender, MessageAPI.Transport.MAIL);
                            // Flags are set only after receive returns, so a message whose
                            // handling throws stays unseen and is picked up again on the next
                            // poll.
                            messages[i].setFlag(Flags.Flag.SEEN, true);
                            messages[i].setFlag(Flags.Flag.DELETED, true);
                        }
                    }
                    Log.i("MessageAPI", "Done checking mails");
                    return null;
                } catch (Exception e) {
                    Log.e("MessageAPI", "Exception while connecting to mail server");
                    e.printStackTrace();
                } finally {
                    try {
                        // close(false) closes without expunging, so messages flagged DELETED stay
                        // in the folder until it is expunged.
                        if (inbox != null && inbox.isOpen())
                            inbox.close(false);
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (store != null)
                            store.close();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("MessageAPI", "Started AsyncTast with no or not enough params");
            }
            return null;
        }

        /**
         * Extracts the text of a mail part; in multipart/alternative the HTML part wins over plain text.
         */
        private String getText(Part p) throws MessagingException, IOException {
            String result = null;
            // Any text type, plain or HTML, is returned as its content string.
            if (p.isMimeType("text/*")) {
                result = (String) p.getContent();
                return result;
            }

            if (p.isMimeType("multipart/alternative")) {
                Multipart mp = (Multipart) p.getContent();
                // A plain part is kept only as a fallback; the first HTML part with text wins, and
                // any other part type ends the loop with that part's text.
                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        if (result == null)
                            result = getText(bp);
                        continue;
                    } else if (bp.isMimeType("text/html")) {
                        String s = getText(bp);
                        if (s != null)
                            return s;
                    } else {
                        return getText(bp);
                    }
                }
                return result;
            } else if (p.isMimeType("multipart/*")) {
                // For other multipart types, the first part that yields text is returned,
                // searching nested parts depth-first.
                Multipart mp = (Multipart) p.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    String s = getText(mp.getBodyPart(i));
                    if (s != null)
                        return s;
                }
            }

            // Parts that are neither text nor multipart, such as attachments, give null.
            return null;
        }

    }
}
