/*
 * Keeps together what a finished HTTP call gives back: the status code, the body stream and the
 * connection they came from.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * With the stream and its connection held side by side, whoever reads the body still has the
 * connection it belongs to.
 */
public class HttpUtilityResponse implements NoProguard {
    private final int responceCode;
    private final InputStream response;
    private final HttpURLConnection connection;

    public HttpUtilityResponse(int responceCode, InputStream response, HttpURLConnection connection) {
        this.responceCode = responceCode;
        this.response = response;
        this.connection = connection;
    }

    public int getResponceCode() {
        return responceCode;
    }

    public InputStream getResponse() {
        return response;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }
}
