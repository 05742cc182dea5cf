/*
 * Downloads a URL's body as bytes by two routes. downloadBytesWithTimeout uses HttpURLConnection
 * and follows 301/302 responses itself through checkRedirect and followRedirect. It returns the
 * body only for status 200, returns null otherwise, and passes IO errors up. fetchBytesHttpClient
 * makes the same GET with the Apache HttpClient but discards every exception and returns null. The
 * default variants use 30-second connect and read timeouts.
 */
package com.alterel.xcamera.network;

import android.util.Log;

import com.alterel.xcamera.util2.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpFetcher {
    public static final String TAG = HttpFetcher.class.getSimpleName();

    public static byte[] downloadBytes(String paramString) throws IOException {
        return downloadBytesWithTimeout(paramString, 30000, 30000);
    }

    public static byte[] downloadBytesWithTimeout(String paramString, int connectionTimeout, int readTimeout) throws IOException {
        HttpURLConnection httpURLConnection = null;
        // Holds the connection finally read from, which differs from the first after a redirect.
        // Both are disconnected on every exit path.
        HttpURLConnection httpURLConnection2 = null;
        byte[] bArr = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(paramString).openConnection();
            httpURLConnection.setConnectTimeout(connectionTimeout);
            httpURLConnection.setReadTimeout(readTimeout);
            // getResponseCode inside checkRedirect sends the request, so the timeouts must be set
            // before this call.
            httpURLConnection2 = (HttpURLConnection) checkRedirect(httpURLConnection);
            // Null here means the redirect chain was abandoned, and the method returns null
            // without reading.
            if (httpURLConnection2 != null) {
                int responseCode = httpURLConnection2.getResponseCode();
                // Any final status other than 200 gives null after the code is logged.
                if (responseCode != 200) {
                    Log.e(TAG, "Invalid Http Code:" + Integer.toString(responseCode));
                    disconnectQuietly(httpURLConnection2);
                    disconnectQuietly(httpURLConnection);
                    return bArr;
                }
                InputStream inputStream = null;
                try {
                    inputStream = httpURLConnection2.getInputStream();
                    bArr = StreamUtils.readAllBytes(httpURLConnection2.getInputStream());
                    IoUtils.closeQuietly(inputStream);
                } catch (Throwable th) {
                    IoUtils.closeQuietly(inputStream);
                    throw th;
                }
            }
            disconnectQuietly(httpURLConnection2);
            disconnectQuietly(httpURLConnection);
            return bArr;
        } catch (Throwable th2) {
            disconnectQuietly(httpURLConnection2);
            disconnectQuietly(httpURLConnection);
            throw th2;
        }
    }

    /**
     * Only 301 and 302 count as redirects; other 3xx codes come back as-is and then fail the 200
     * check.
     */
    private static URLConnection checkRedirect(URLConnection httpURLConnection) throws IOException {
        int responseCode = ((HttpURLConnection) httpURLConnection).getResponseCode();
        return (responseCode == 302 || responseCode == 301) ? followRedirect((HttpURLConnection) httpURLConnection, 0) : httpURLConnection;
    }

    private static URLConnection followRedirect(HttpURLConnection httpUrlConnection, int redirectCount) {
        URLConnection redirectUrlConnection = null;
        try {
            // A missing location header makes new URL throw; the catch then returns the still-null
            // connection, which the caller treats as an abandoned chain.
            String location = httpUrlConnection.getHeaderField("location");
            redirectUrlConnection = (HttpURLConnection) new URL(location).openConnection();
            // Each hop keeps the first connection's timeouts.
            redirectUrlConnection.setConnectTimeout(httpUrlConnection.getConnectTimeout());
            redirectUrlConnection.setReadTimeout(httpUrlConnection.getReadTimeout());
            int responseCode = ((HttpURLConnection) redirectUrlConnection).getResponseCode();
            if (responseCode != 302 && responseCode != 301) {
                return redirectUrlConnection;
            }
            // Stop on a redirect loop or after too many hops
            if (location.equalsIgnoreCase(((HttpURLConnection) redirectUrlConnection).getHeaderField("location")) || redirectCount > 20) {
                disconnectQuietly((HttpURLConnection) redirectUrlConnection);
                return null;
            }
            // Calls numbered 0 to 20 may recurse, so another redirect in call 21 ends with null.
            // The loop check compares only against the previous location, so a longer cycle runs
            // until that limit.
            return followRedirect((HttpURLConnection) redirectUrlConnection, redirectCount + 1);
        } catch (Exception e) {
            return redirectUrlConnection;
        } finally {
            // Each hop disconnects the connection it was given, so only the newest connection
            // stays open.
            disconnectQuietly(httpUrlConnection);
        }
    }

    public static byte[] fetchBytesHttpClient(String paramString, int connectionTimeout, int readTimeout) {
        byte[] bArr = null;
        HttpClient httpClient = null;
        try {
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(basicHttpParams, connectionTimeout);
            HttpConnectionParams.setSoTimeout(basicHttpParams, readTimeout);
            httpClient = new DefaultHttpClient(basicHttpParams);
            // Sends the platform's http.agent system property as the user agent.
            httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
            HttpResponse execute = httpClient.execute(new HttpGet(paramString));
            HttpEntity entity = execute.getEntity();
            if (entity != null) {
                StatusLine statusLine = execute.getStatusLine();
                if (statusLine != null) {
                    // Only status 200 yields the entity bytes. Any other status, or a missing
                    // entity or status line, leaves null.
                    switch (statusLine.getStatusCode()) {
                        case 200:
                            bArr = EntityUtils.toByteArray(entity);
                            break;
                        default:
                            break;
                    }
                }
            }
            return bArr;
        } catch (Exception e) {
        } finally {
            // The connection manager is shut down on success and failure alike.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Reached only after an exception, which is discarded.
        return null;
    }

    public static byte[] fetchBytesDefault(String paramString) {
        return fetchBytesHttpClient(paramString, 30000, 30000);
    }

    private static void disconnectQuietly(HttpURLConnection urlConnection) {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }
}
