/*
 * Runs one HTTP request per call on a new background thread and reports the outcome through
 * RequestCallback. For GET, the parameters are URL-encoded into a query string. For POST, they are
 * written as a multipart/form-data body. Caller headers are applied after the default
 * Content-Type. The response body is read in full as UTF-8 and normally delivered on the main
 * looper of the given context, with a success flag derived from the status code.
 */
package com.ixdebex.saboten.GHWLibrary.Request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RequestHandler {
    private static final String TAG = "MORGANDEBUG";

    /**
     * Separates the multipart parts; it must equal the boundary announced in the Content-Type
     * header and must not occur inside any written value.
     */
    private static final String Boundary = "----WebD230qok210231jdDW----";
    private static final int REQUEST_TIMEOUT = 15000;
    public static final String RequestMethodGET = "GET";
    public static final String RequestMethodPOST = "POST";

    /**
     * isSuccess is true for any status below 400; response is the decoded body, or null when an
     * exception aborted the request.
     */
    public interface RequestCallback {
        void finished(Boolean isSuccess, String response);
    }

    /**
     * The method match is exact and case-sensitive. For example, GET with url "x" and parameters
     * {a:"1", b:"c d"} requests "x?a=1&b=c+d", with pairs in the map's iteration order.
     */
    public void request(final Context context, final String url, final String method, final Map<String, String> headerParam, final Map<String, String> parameter, final RequestCallback cb) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                String requestUrl = url;
                try {
                    // Keys and values are URL-encoded as UTF-8.
                    if (method.equals("GET")){
                        if (parameter != null){
                            if (parameter.size() > 0){
                                requestUrl += "?";
                            }
                            // Every pair is followed by "&" and the trim below removes the last
                            // one; an empty map leaves the URL unchanged, and a null value makes
                            // encode throw, which ends in the failure callback.
                            for (String key : parameter.keySet()){
                                requestUrl += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameter.get(key), "UTF-8") + "&";
                            }
                            if (parameter.size() > 0){
                                requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf("&"));
                            }
                        }
                    }
                    urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    urlConnection.setRequestMethod(method);
                    // Only a POST writes a body; on Android output turns a GET into a POST.
                    urlConnection.setDoOutput(!method.equals("GET"));
                    // The 15000 ms limit applies to connecting and to each read.
                    urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
                    urlConnection.setReadTimeout(REQUEST_TIMEOUT);
                    if (method.equals("GET")){
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                    } else {
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
                    }

                    // These are set after the default Content-Type, so a "Content-Type" entry here
                    // replaces it.
                    if (headerParam != null){
                        for (String key : headerParam.keySet()){
                            urlConnection.setRequestProperty(key, headerParam.get(key));
                        }
                    }

                    urlConnection.connect();

                    // Only an exact "POST" writes a body. Each part is CRLF, "--" plus Boundary,
                    // CRLF, a disposition header, a blank line, then the UTF-8 value, and the
                    // closing delimiter adds a trailing "--". Keys should be ASCII, because
                    // writeBytes keeps only the low byte of each char.
                    if (method.equals("POST") && parameter != null){
                        DataOutputStream dStream = new DataOutputStream(urlConnection.getOutputStream());
                        for (String key : parameter.keySet()){
                            dStream.writeBytes("\r\n--" + Boundary + "\r\n");
                            dStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
                            dStream.write(parameter.get(key).getBytes("UTF-8"));
                        }
                        dStream.writeBytes("\r\n--" + Boundary + "--\r\n");
                        dStream.flush();
                        dStream.close();
                    }

                    InputStream in;
                    Boolean isOK = false;
                    // Any code below 400, including 3xx, counts as success. Otherwise the error
                    // stream is read for the body (empty when there is none).
                    if (urlConnection.getResponseCode() < 400) {
                        isOK = true;
                        in = new BufferedInputStream(urlConnection.getInputStream());
                    } else {
                        InputStream error = urlConnection.getErrorStream();
                        in = new BufferedInputStream(error != null ? error : new ByteArrayInputStream(new byte[0]));
                    }
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len;
                    // Reads until the stream reports end of data; the collected bytes are then
                    // decoded as UTF-8 whatever charset the server declares.
                    while ((len = in.read(buffer)) > 0) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    final String response = new String(byteBuffer.toByteArray(), "UTF-8");
                    Log.d(TAG, "response string = " + response);
                    final Boolean isSuccess = isOK;
                    // Posting to the context's main looper lets the callback touch views; context
                    // must be non-null for this to work.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cb.finished(isSuccess, response);
                        }
                    });
                } catch (Exception e){
                    // On this path the callback runs on the worker thread, not the main thread,
                    // with a null response.
                    cb.finished(false, null);
                    Log.d(TAG, "request get error, exception = " + e.toString());
                } finally {
                    // Runs after both the success and failure paths, so the connection is released
                    // either way.
                    if (urlConnection != null){
                        urlConnection.disconnect();
                    }
                }
            }
        });
        t.start();
    }
}
