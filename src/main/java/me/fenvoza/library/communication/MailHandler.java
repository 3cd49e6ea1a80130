package me.fenvoza.library.communication;

import a.b.b.f;
import a.b.b.k;
import a.b.c_2;
import a.b.g;
import a.b.j;
import a.b.l;
import a.b.m;
import a.b.o;
import a.b.p;
import a.b.t;
import a.b.u;
import a.b.w;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Properties;

public class MailHandler {
    private WeakReference<MessageAPI> apiRef;

    private String mailServer;
    private String serverPort;
    private String uName;
    private String pass;

    private int interval;
    final int delay = 5000;

    final Handler handler = new Handler();
    final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("MessageAPI", "scheduled run");
            String[] params = new String[]{mailServer, serverPort, uName, pass};
            new MailAsyncTask().execute(params);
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

        if (interval != -1)
            handler.postDelayed(pollRunnable, delay);
    }

    public boolean sendMail(final String text, String recipient) {
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", mailServer);
            props.put("mail.smtp.port", serverPort);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");

            t mailSession = t.a(props,
                    new c_2() {
                        @Override
                        protected p getPasswordAuthentication() {
                            return new p(uName, pass);
                        }
                    });
            j message = new k(mailSession);
            message.a(new f(uName));
            message.a(j.a_2.a, f.b(recipient));
            message.a("Automated Simplephone mail");
            message.d(text);
            w.a(message);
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

    private class MailAsyncTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            if (params.length == 4) {
                Log.i("MessageAPI", "Started AsyncTast with params:" + params[0] + " " + params[1] + " " + params[2]);
                try {
                    Properties properties = new Properties();
                    properties.setProperty("host", params[0]);
                    properties.setProperty("port", params[1]);
                    properties.setProperty("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    properties.setProperty("mail.imaps.socketFactory.fallback", "false");
                    t session = t.a(properties);
                    u store = session.b("imaps");
                    store.a(params[0], params[2], params[3]);
                    g inbox = store.a("Inbox");
                    inbox.a(2);
                    j[] messages = inbox.d();
                    Log.i("MessageAPI", "Checking mails...");
                    for (int i = messages.length - 1; i >= 0; i--) {
                        if (messages[i].c().startsWith("@")) {
                            if (messages[i].d().a(a.b.f.a_2.f))
                                break;
                            String msg = "" + messages[i].c() + " ";
                            String sender = messages[i].q_()[0].toString();
                            String mailMsg = "";
                            try {
                                mailMsg = getText(messages[i]);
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
                            messages[i].a(a.b.f.a_2.f, true);
                            messages[i].a(a.b.f.a_2.b, true);
                        }
                    }
                    Log.i("MessageAPI", "Done checking mails");
                    return null;
                } catch (Exception e) {
                    Log.e("MessageAPI", "Exception while connecting to mail server");
                    e.printStackTrace();
                }
            } else {
                Log.e("MessageAPI", "Started AsyncTast with no or not enough params");
            }
            return null;
        }

        /**
         * Extracts the text of a mail part; in multipart/alternative the HTML part wins over plain text.
         */
        private String getText(o p) throws l, IOException {
            String result = null;
            if (p.b("text/*")) {
                result = (String) p.h();
                return result;
            }

            if (p.b("multipart/alternative")) {
                m mp = (m) p.h();
                for (int i = 0; i < mp.b(); i++) {
                    o bp = mp.a(i);
                    if (bp.b("text/plain")) {
                        if (result == null)
                            result = getText(bp);
                        continue;
                    } else if (bp.b("text/html")) {
                        String s = getText(bp);
                        if (s != null)
                            return s;
                    } else {
                        return getText(bp);
                    }
                }
                return result;
            } else if (p.b("multipart/*")) {
                m mp = (m) p.h();
                for (int i = 0; i < mp.b(); i++) {
                    String s = getText(mp.a(i));
                    if (s != null)
                        return s;
                }
            }

            return null;
        }

    }
}
