/*
 * Posts name-value pairs to a URL on a background thread, over an SSLContext that SslFunctions
 * builds from a certificate name, a trust store name and a password. The response string becomes
 * the AsyncTask result.
 */
package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;

public class AsyncSslCall<T, U> extends AsyncTask<T,U,String> {
    private WeakReference<Context> contRef;
    private String sslPass, sslCertName, sslTrustName;
    private String url;
    private List<NameValuePair> nameValuePairs;
    private static String TAG = "AsyncSslCall";

    public AsyncSslCall(String sslPass, String sslCertName, String sslTrustName, String url, List<NameValuePair> nameValuePairs, Context context){
        this.sslPass = sslPass;
        this.sslCertName = sslCertName;
        this.sslTrustName = sslTrustName;
        this.url = url;
        this.nameValuePairs = nameValuePairs;
        this.contRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(T... params) {
        Log.i(TAG, "start doInBack Conn:"+url);
        // The context is held weakly and read only when the task runs; the SSL context is built
        // first because postData takes it as an argument.
        SSLContext sslContext = SslFunctions.initialiseSslContext(contRef.get(), sslCertName, sslTrustName, sslPass);
        String response = SslFunctions.postData(url, sslContext, nameValuePairs);
        Log.i(TAG, "answer(SSL) from "+url+" :"+response);
        return response;
    }
}
