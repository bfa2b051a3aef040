/*
 * Describes one HTTP request, with its URL, method, parameters, file uploads, headers and an
 * optional raw body, and turns it into an HttpURLConnection in render(). For GET the encoded
 * parameters go into the query string. For POST either they or the body are written as the request
 * body. Any file parameter switches the request to a multipart POST that carries files and
 * parameters together. Because render() writes request bodies itself, RequestHandler only has to
 * connect and read the response. The static members cover HTTPS: a hostname verifier that defers
 * to the platform default, and a helper that resets the default socket factory.
 */
package com.solritia.android.framework.request;

import com.solritia.android.framework.IGHWObject;
import com.solritia.android.framework.utility.Functions;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class RequestObject extends IGHWObject {

    /**
     * get方法和post方法
     * @see RequestObject#setMethod(METHOD) 
     * @see RequestObject#METHOD
     * @see RequestObject#render()
     * @see RequestHandler#request(RequestObject)
     */
    public enum METHOD {
        /** post method of request */
        POST, 
        /** get method of request */
        GET
    }

    /**
     * Inner keys for each file entry in fileParameters.
     */
    private static String RequestObjectDataKey = "RequestObjectData";
    private static String RequestObjectFileNameKey = "RequestObjectFileName";

    /**
     * Captured once when the class loads, so VERIFY_HOSTNAME keeps using this verifier even if the
     * default is changed later.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * hostname verifier that applies the platform's hostname verification
     */
    public static final HostnameVerifier VERIFY_HOSTNAME = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    private String url = null;                                      // request url
    private METHOD method = METHOD.GET;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private String body = null;                                         // request body
    private HashMap<String, String> properties = new HashMap<String, String>();
    /**
     * Keyed by form field name; a second file with the same name replaces the first.
     */
    private HashMap<String, HashMap<String, Object>> fileParameters = new HashMap<String, HashMap<String, Object>>(); //        HashMap<name, HashMap<keye: filename,   value:stream>>

    /**
     * get request url
     * @return String
     */
    public String getUrl() {
        return url;
    }

    /**
     * set request url
     * @param newUrl : String
     */
    public void setUrl(String newUrl) {
        url = newUrl;
    }

    /**
     * get METHOD
     * @return METHOD
     */
    public METHOD getMethod() {
        return method;
    }

    /**
     * setMethod
     * @param newMethod : METHOD
     */
    public void setMethod(METHOD newMethod) {
        method = newMethod;
    }

    /**
     * addParameter
     * @param key : String
     * @param value : String
     */
    public void addParameter(String key, String value) {
        // A later value for the same key replaces the earlier one; render() sends null values as
        // empty strings.
        parameters.put(key, value);
    }

    /**
     * addBody
     * @param body : String
     */
    public void addBody(String body) {
        // Replaces any earlier body; it is used only for a non-multipart POST, where it takes
        // priority over parameters.
        this.body = body;
    }

    /**
     * addParameter
     * @param name : String
     * @param fileName : String
     * @param stream : InputStream
     */
    public void addParameter(String name, String fileName, InputStream stream) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(RequestObject.RequestObjectFileNameKey, fileName);
        map.put(RequestObject.RequestObjectDataKey, stream);
        fileParameters.put(name, map);
    }

    /**
     * addProperty
     * @param key : String
     * @param value : String
     */
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * connets request
     * @return HttpURLConnection
     */
    public HttpURLConnection render() {
        try{

            String objectParameterString = new String();

            for (Map.Entry<String, String> e : parameters.entrySet()) {
                String v = e.getValue() == null ? "" : e.getValue();
                // Only values are URL-encoded, while keys are used as given; for example, q with
                // value "a b" becomes "q=a+b&".
                objectParameterString = objectParameterString.concat(String.format("%s=%s&", e.getKey(), URLEncoder.encode(v, "UTF-8")));
            }

            if (objectParameterString.length() > 0) {
                // Drops the trailing ampersand left by the loop.
                objectParameterString = objectParameterString.substring(0, objectParameterString.length() - 1);
            }

            String newUrl = url;
            if (method == METHOD.GET && objectParameterString.length() > 0) {
                newUrl = String.format("%s%s%s", url, url.lastIndexOf("?") > 0 ? "&" : "?", objectParameterString);
            }

            URL objectUrl = new URL(newUrl);
            HttpURLConnection con = (HttpURLConnection) objectUrl.openConnection();

            con.setDoInput(true);
            String boundary =  "----198310180910515427----";
            if (properties.size() > 0) {
                // Caller headers are set first, so the Content-Type set later for multipart posts,
                // or for form posts with parameters, replaces a caller's Content-Type.
                for(String key : properties.keySet()) {
                    String value = properties.get(key);
                    con.setRequestProperty(key, value);
                }
            }

            // fileParameter
            if (fileParameters.size() > 0) {

                // Any file forces a POST, and the stored method is switched as well; the raw body
                // is not sent in this branch.
                method = METHOD.POST;
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setUseCaches (false);
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + boundary);


                // getOutputStream() opens the connection, so every header must be set before this
                // line.
                DataOutputStream output = new DataOutputStream (con.getOutputStream());

                for (String key : fileParameters.keySet()) {
                    HashMap<String, Object> informations = fileParameters.get(key);
                    // Each part opens with a CRLF and the boundary; file parts come first, then
                    // one part per plain parameter.
                    output.writeBytes("\r\n--" + boundary + "\r\n");
                    output.write(("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + informations.get(RequestObject.RequestObjectFileNameKey) + "\"\r\n").getBytes("UTF-8"));
                    output.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                    // The part's content is the file stream converted to bytes by
                    // Functions.inputStream2ByteArray.
                    output.write(Functions.inputStream2ByteArray((InputStream)informations.get(RequestObject.RequestObjectDataKey)));
                }

                for (Map.Entry<String, String> e : parameters.entrySet()) {

                    String value = e.getValue() == null ? "" : e.getValue();

                    output.writeBytes("\r\n--" + boundary + "\r\n");
                    output.writeBytes("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n");
                    output.write(value.getBytes("UTF-8"));
                }

                // The trailing "--" marks the final boundary; closing the stream finishes the body
                // before the handler reads the response.
                output.writeBytes("\r\n--" + boundary + "--\r\n");
                output.close();

                return con;
            }

            // post and body
            if (method == METHOD.POST) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setInstanceFollowRedirects(true);
                con.setRequestProperty("Accept-Charset", "UTF-8");
                // The form Content-Type is set only when there are parameters; a body-only POST
                // keeps whatever Content-Type the caller added as a property.
                if (objectParameterString.length() > 0) {
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }

                DataOutputStream output = new DataOutputStream(con.getOutputStream());
                // The body wins over parameters; with neither, an empty body is sent.
                if (body != null) {
                    output.write(body.getBytes("UTF-8"));
                } else if (objectParameterString.length() > 0){
                    output.writeBytes(objectParameterString);
                }
                output.close();

            } else {
                con.setRequestMethod("GET");
            }


            return con;

        } catch (Exception ex) {
            // Any failure, such as a malformed URL, is printed and reported as null, which
            // RequestHandler turns into Fail.
            ex.printStackTrace();
            System.out.println("RequestObject render fail.");
            System.out.println("ex = " + ex);
            return null;
        }
    }

    /**
     * use the platform's default trust store
     */
    public static void useDefaultTrustStore() {

        SSLContext sslContext = null;
        try {

            sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make init() use the platform defaults. The resulting
            // factory becomes the default for each HttpsURLConnection opened afterwards in this
            // process.
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());

        } catch (Exception e) {
            // On failure the trace is printed and the existing default factory stays in place.
            e.printStackTrace();
        }

    }
}
