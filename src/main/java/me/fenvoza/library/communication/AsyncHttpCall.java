/*
 * Posts the given name-value pairs to the stored URL on a background thread through
 * SslFunctions.postData, and returns the response string as the AsyncTask result.
 */
package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;

public class AsyncHttpCall <T,U> extends AsyncTask<T,U,String> {
    private WeakReference<Context> contRef;
    private String sslPass, sslCertName, sslTrustName;
    private String url;
    private List<NameValuePair> nameValuePairs;
    private static String TAG = "AsyncHttpCall";

    public AsyncHttpCall(String url, List<NameValuePair> nameValuePairs, Context context){
        this.url = url;
        this.nameValuePairs = nameValuePairs;
        this.contRef = new WeakReference<>(context);
    }

    /**
     * Arguments passed to execute are ignored; the URL and the pairs come from the constructor.
     */
    @Override
    protected String doInBackground(T... params) {
        Log.i(TAG, "start doInBack Conn:"+url);
        String response = SslFunctions.postData(url, nameValuePairs);
        Log.i(TAG, "answer(SSL) from "+url+" :"+response);
        return response;
    }
}
