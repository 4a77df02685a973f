/*
 * Base for one network request run as a Runnable. Subclasses supply the URL, method, headers, body
 * writer and result handlers, and run performs the call through
 * HttpConnectionUtility.getDataFromUrlRaw. Status 200–299 goes to requestSuccessfull. Status 418
 * starts a token renewal through TokenHelper, followed by one retry with the new token in the
 * developer-key header. Any other code, or an IOException, goes to requestFailure, where 0 stands
 * for a network error. Exceptions thrown by either handler are caught and printed, so they never
 * escape through the callers here.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.content.Context;
import android.util.Log;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.DeviceHeaders;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenCallback;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public abstract class HttpConnectionRequest implements NoProguard, Runnable {
    public static final int MEGA_BYTE = 1024 * 1024;
    public static final int MAX_CACHE_SIZE = 200;
    public static final String cacheSubDir = "req";
    public Object lock = new Object();
    public Context context;

    public HttpConnectionRequest(Context context) {
        this.context = context;
    }

    /**
     * A subclass that returns true here must also override getCacheKey, which otherwise throws
     * IllegalAccessError.
     */
    public boolean cacheIsEnabled() {
        return false;
    }

    public String getCacheKey() {
        throw new IllegalAccessError("not implemented!");
    }

    @Override
    public void run() {
        HttpUtilityResponse response = null;
        try {
            response = HttpConnectionUtility
                    .getDataFromUrlRaw(getUrl(), getMethod(), getPostWriter(getMethod()), getHeader());
            if (response.getResponceCode() >= 200 && response.getResponceCode() < 300) {
                callSuccess(this, response.getResponceCode(),
                        response.getResponse(), response.getConnection(),
                        true);
            } else {
                // 418 means the token must be renewed before the request is retried
                if (response.getResponceCode() == 418) {
                    // The retry happens once, inside TokenHelper's callback; if the retry also
                    // gets 418, that code goes to requestFailure as it is.
                    TokenHelper.getInstance().requestInitiation(new TokenCallback() {

                        @Override
                        public void success() {
                            try {
                                // getHeader must return a mutable map that is kept between calls,
                                // or the new token never reaches the retry.
                                getHeader().put(DeviceHeaders.developerKeyName, TokenHelper.getInstance().getToken(context));
                                HttpUtilityResponse response = HttpConnectionUtility
                                        .getDataFromUrlRaw(getUrl(), getMethod(), getPostWriter(getMethod()), getHeader());
                                if (response.getResponceCode() >= 200 && response.getResponceCode() < 300) {
                                    callSuccess(HttpConnectionRequest.this, response.getResponceCode(),
                                            response.getResponse(), response.getConnection(),
                                            true);
                                } else {
                                    callFailure(HttpConnectionRequest.this, response.getResponceCode());
                                }
                                // Closes only the retry's connection; the first connection is
                                // closed by the finally block of run.
                                response.getConnection().disconnect();
                            } catch (Exception e) {
                                // As in the first attempt, code 0 marks a network error.
                                callFailure(HttpConnectionRequest.this, 0);
                            }
                        }

                        @Override
                        public void failed() {
                            // If the renewal fails, the original 418 is reported.
                            callFailure(HttpConnectionRequest.this, 418);
                        }
                    }, context);
                } else {
                    callFailure(this, response.getResponceCode());
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; a runtime exception from getUrl, getHeader or
            // getPostWriter leaves run.
            e.printStackTrace();
            Log.d("HttpConnection", "IOException");
            callFailure(this, 0);
            return;
        } finally {
            if (response != null && response.getConnection() != null)
                response.getConnection().disconnect();
        }

    }

    /**
     * Handler exceptions are printed and dropped, so a failing parser does not end the thread
     * running this request.
     */
    private void callSuccess(HttpConnectionRequest request, int responceCode,
                             InputStream inputStream, HttpURLConnection connection,
                             boolean storeNeccessary) {
        try {
            request.requestSuccessfull(responceCode, inputStream, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the handler's value, or 0 when the handler throws; run ignores the result.
     */
    private int callFailure(HttpConnectionRequest request, int response) {
        int result = 0;
        try {
            result = request.requestFailure(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public abstract String getUrl();

    public abstract String getMethod();

    public abstract Map<String, String> getHeader();

    public abstract PostWriter getPostWriter(String method);

    /**
     * Receives the open stream, which must be read before returning, because run disconnects the
     * connection right afterwards in its finally block.
     */
    public abstract void requestSuccessfull(int status, InputStream response,
                                            HttpURLConnection conn);

    /**
     * errorCode is an HTTP status, or 0 for an IOException or a failed retry.
     */
    public abstract int requestFailure(int errorCode);

    /**
     * responsible for writing perticular post data in stream
     */
    public interface PostWriter {
        public void writeData(OutputStream outputStream) throws IOException;
    }
}
