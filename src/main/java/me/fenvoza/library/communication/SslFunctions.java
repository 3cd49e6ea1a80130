/*
 * Sends URL-encoded form posts and builds a TLS context for them. initialiseSslContext loads a
 * PKCS12 store and one X.509 certificate from the app assets into a trust manager. Passed to
 * postData, that context makes HTTPS connections check server certificates against this store
 * instead of the default one. postData encodes the pairs, writes them as a fixed-length POST body
 * and reads the reply as UTF-8 text. Both methods log and return null on any failure instead of
 * throwing.
 */
package me.fenvoza.library.communication;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;

/**
 * Form posts over HTTP, or over HTTPS trusting the certificate and trust store in the assets.
 */
public class SslFunctions {
    /**
     * Tag for the Log calls.
     */
    private static String TAG = "SslFunctions";

    /**
     * Builds a TLS context that trusts the PKCS12 trust store and the certificate, both read from
     * the assets. Returns null if they can't be read.
     */
    public static SSLContext initialiseSslContext(Context context, String certName, String trustStoreName, String pass) {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            InputStream in = context.getAssets().open(trustStoreName);
            try {
                // pass opens the store; a null pass throws here and ends in the catch with a null
                // result. finally closes the asset stream even when loading fails.
                trustStore.load(in, pass.toCharArray());
            } finally {
                in.close();
            }
            in = context.getAssets().open(certName);
            try {
                Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
                // The certificate is stored under its asset name as alias, next to the store's own
                // entries.
                trustStore.setCertificateEntry(certName, cert);
            } finally {
                in.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Without key managers, no client certificate is offered; a null random source uses
            // the default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            Log.e(TAG, "could not initialise ssl context", e);
            return null;
        }
    }

    public static String postData(String url, List<NameValuePair> nameValuePairs) {
        // No context means HTTPS uses the platform's default trust.
        return postData(url, null, nameValuePairs);
    }

    /**
     * Posts the pairs form-urlencoded and returns the response body, or null on error.
     */
    public static String postData(String url, SSLContext sslContext, List<NameValuePair> nameValuePairs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The context only applies to HTTPS connections; plain HTTP ignores it.
            if (sslContext != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : nameValuePairs) {
                // Pairs are joined with &, and names and values are UTF-8 URL-encoded; e.g. ("a
                // b", "1&2") becomes "a+b=1%262".
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            // The byte count, not the character count, sets the fixed length; "é" takes two bytes.
            byte[] body = form.toString().getBytes("UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Must be set before getOutputStream; the body is then streamed with that exact
            // Content-Length.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            // getInputStream throws on HTTP error statuses, so those end in the catch and return
            // null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so lines of a multi-line reply are joined without
                // separators.
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (Exception e) {
            Log.e(TAG, "post to " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, releasing the connection.
                conn.disconnect();
            }
        }
    }
}
