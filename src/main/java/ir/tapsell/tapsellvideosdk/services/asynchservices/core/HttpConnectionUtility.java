/*
 * Performs one blocking HttpURLConnection call and encodes request parameters. getDataFromUrl
 * turns a parameter map into a query string for GET or into a body written by SimplePostWriter,
 * then calls getDataFromUrlRaw. That method opens the connection, sets headers, writes the body
 * and returns the status: for 2xx it also returns the input stream, and for any other code it
 * disconnects and returns a null stream. The pseudo-method POST_BODY is sent as POST with a JSON
 * content type and a Gson body; other methods use URL-encoded key=value pairs.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionRequest.PostWriter;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.GsonHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpConnectionUtility implements NoProguard {

    public static final int NETWORK_ERROR = -1;
    /**
     * Used only as the connect timeout, in milliseconds (7 seconds); no read timeout is set.
     */
    public static final int TIME_OUT = 7000;
    public static final String REQUEST_POST = "POST";
    /**
     * Not a real HTTP verb: it selects a JSON body and is replaced by POST before sending.
     */
    public static final String REQUEST_POST_BODY = "POST_BODY";
    public static final String REQUEST_GET = "GET";

    public static HttpUtilityResponse getDataFromUrl(String url,
                                                     String method, Map<String, Object> params, Map<String, String> headers)
            throws IOException {
        String strParameters = makeParameters(params, method);
        PostWriter postWriter = null;

        if (method == HttpConnectionUtility.REQUEST_GET) {
            if (strParameters != "") {
                url = url + "?" + strParameters;
            }
        } else {
            postWriter = new SimplePostWriter(strParameters);
        }

        return getDataFromUrlRaw(url, method, postWriter,
                headers);
    }

    /**
     * Blocking, so it must run off the Android main thread; the caller owns the returned
     * connection and disconnects it. A null method throws NullPointerException.
     */
    public static HttpUtilityResponse getDataFromUrlRaw(String url,
                                                        String method, PostWriter postWriter, Map<String, String> headers)
            throws IOException {
        // The api.base setting points every request at another server, keeping path and query.
        if (System.getProperty("api.base") != null)
            url = System.getProperty("api.base") + new URL(url).getFile();
        // Example: with api.base set to a base B, a URL whose file part is
        // "/api/v1/suggestions/?a=1" becomes B + "/api/v1/suggestions/?a=1".
        URL address = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) address
                .openConnection();
        if (method.equals(REQUEST_POST_BODY)) {
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");// UTF-8
        }
        connection.setRequestMethod(method.equals(REQUEST_POST_BODY) ? REQUEST_POST
                : method);

        connection.setConnectTimeout(TIME_OUT);

        // These are set after Content-Type, so a Content-Type entry in headers replaces the JSON
        // one.
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }

        if (method != REQUEST_GET) {
            connection.setDoOutput(true);
            if (postWriter != null) {
                OutputStream out = connection.getOutputStream();
                postWriter.writeData(out);
            }
        }
        // If reading the status throws IOException, it is read once more; a second IOException
        // propagates to the caller.
        int responseCode = -1;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            responseCode = connection.getResponseCode();
        }

        // For non-2xx codes the stream is null and the connection is already closed, so callers
        // must not read a body.
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            return new HttpUtilityResponse(responseCode, null, connection);
        }

        if (responseCode == 200)
            return new HttpUtilityResponse(responseCode,
                    connection.getInputStream(), connection);
        return new HttpUtilityResponse(responseCode, connection.getInputStream(),
                connection);
    }

    /**
     * Joins lines without separators, so line breaks in the body are lost; bytes are decoded with
     * the default charset, and a null stream gives "".
     */
    public static String getStringFromStream(InputStream in) throws IOException {
        if (in == null)
            return "";
        BufferedReader br = new BufferedReader(
                new InputStreamReader(in));
        StringBuffer result = new StringBuffer();

        String line;
        while ((line = br.readLine()) != null) {
            result.append(line);
        }

        br.close();

        return result.toString();
    }

    /**
     * For POST_BODY the whole map is serialized as one JSON object by the custom Gson. Otherwise
     * each non-null value is cast to String before URL-encoding, so a non-String value throws
     * ClassCastException, which sneakyThrow rethrows unchanged. Example: {a: "x y", b: null} gives
     * "a=x+y"; pair order follows the map's iteration order.
     */
    public static String makeParameters(Map<String, Object> mapValue,
                                        String method) {

        try {
            String strParameters = "";

            if (method.equals(REQUEST_POST_BODY)) {
                Gson g = GsonHelper.getCustomGson();
                strParameters = g.toJson(mapValue);
            } else {
                if (mapValue != null && mapValue.size() > 0) {
                    for (String key : mapValue.keySet()) {
                        if (mapValue.get(key) != null)
                            strParameters += key
                                    + "="
                                    + URLEncoder.encode((String) mapValue.get(key),
                                    "UTF-8") + "&";
                    }

                    // Removes the trailing "&"; if every value is null the string stays empty.
                    if (strParameters.length() > 0)
                        strParameters = strParameters.substring(0,
                                strParameters.length() - 1);
                }
            }

            return strParameters;
        } catch (Throwable th) {
            // sneakyThrow always throws, so this throw is never reached; it only gives the catch
            // block a terminating statement.
            throw sneakyThrow(th);
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Writes the string as UTF-8 and closes the stream it is given, so each writeData call
     * consumes the connection's output stream.
     */
    public static class SimplePostWriter implements PostWriter {
        private String parameters = "";

        public SimplePostWriter(String parameters) {
            this.parameters = parameters;
        }

        @Override
        public void writeData(OutputStream outputStream) throws IOException {
            DataOutputStream wr = new DataOutputStream(outputStream);
            wr.write(parameters.getBytes("UTF-8"));

            wr.flush();
            wr.close();
        }
    }
}
