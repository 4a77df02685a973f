/*
 * Makes requests whose HTTP method is picked per instance and whose answer body is read whole into
 * a String.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * An HttpRequestAsync whose answer is read as a string.
 */
public abstract class HttpRequestSample<A, B> extends HttpRequestAsync<A, B, String> {
    /**
     * The HTTP method given at construction, returned as it is by getMethod.
     */
    private final String method;

    @SuppressWarnings("unchecked")
    public HttpRequestSample(String url, Map data, String method, Context context) {
        // The raw Map is passed straight on, which is why the unchecked warning is suppressed.
        super(url, data, context);
        this.method = method;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    protected String processInputStream(int responseCode, InputStream is, HttpURLConnection conn) {
        try {
            // Reads the whole stream into one String; the response code and connection are not
            // used here.
            return HttpConnectionUtility.getStringFromStream(is);
        } catch (IOException e) {
            // An IOException while reading comes out as an unchecked RuntimeException that wraps
            // it.
            throw new RuntimeException(e);
        }
    }
}
