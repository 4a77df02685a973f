/*
 * Provides an abstract HTTP request that the connection framework drives through getUrl, getHeader
 * and getPostWriter, and then through requestSuccessfull or requestFailure. A subclass parses the
 * response body in processInputStream and turns the result into a B in successfull or failed. Both
 * receive the value of preProcess, a hook posted to the main looper at construction. The B value
 * is stored in process and handed to postProcess, which also runs on the main looper. Hook
 * exceptions are printed, not thrown.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.DeviceHeaders;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionRequest;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionUtility;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A is the preProcess result, B the successfull/failed result, and OUT the parsed response body.
 */
public abstract class HttpRequestAsync<A, B, OUT> extends HttpConnectionRequest implements NoProguard {
    private String url;
    private Map<String, String> header;
    private Map<String, Object> data;
    private Handler handler;
    private A preProcess;
    private B process;

    public HttpRequestAsync(String url, Map<String, Object> data, Context context) {
        super(context);
        // The device header map is kept as is, and User-Agent and Accept are added to it in init.
        Map<String, String> header = new DeviceHeaders(context).headers;
        init(url, header, data);
    }


    private void init(String url, Map<String, String> header, Map<String, Object> data) {
        this.url = url;
        this.header = header;
        if (this.header == null) {
            this.header = new HashMap<>();
        }
        this.header.put("User-Agent", "Android-Agent");
        this.header.put("Accept", "application/json");
        this.data = data;
        // Tied to the main looper, so the preProcess and postProcess hooks run on the UI thread
        // whichever thread builds the request.
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                preProcess = preProcess();
            }
        });
    }

    public Map<String, Object> getData() {
        return data;
    }

    public synchronized void setData(Map<String, Object> data) {
        this.data = data;
    }

    public synchronized void setUrl(String url) {
        this.url = url;
    }

    private String getUrlPlusGetData(String url, Map<String, Object> urlParameters) {
        try {
            if (urlParameters != null) {
                url += "?";
                for (Iterator<String> iterator = urlParameters.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    String value = (String) urlParameters.get(key);
                    url += key;
                    url += "=";
                    url += URLEncoder.encode(value, "utf-8");
                    if (iterator.hasNext())
                        url += "&";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public String getUrl() {
        // GET requests carry data in the query string; other methods send it through
        // getPostWriter.
        if (getMethod().equals("GET"))
            return url = getUrlPlusGetData(url, data);
        else
            return url;
    }

    public synchronized void setHeader(Map<String, String> header) {
        this.header = header;
    }

    @Override
    public Map<String, String> getHeader() {
        return header;
    }

    @Override
    public PostWriter getPostWriter(String method) {
        // The body comes from getPostDataString and is null when makeParameters throws.
        return new HttpConnectionUtility.SimplePostWriter(getPostDataString(method));
    }

    /**
     * Returns null if the data can't be written in the method's form.
     */
    protected String getPostDataString(String method) {
        String rVal = null;
        try {
            rVal = HttpConnectionUtility.makeParameters(data, method);
        } catch (Exception e) {
        }
        return rVal;
    }

    @Override
    public int requestFailure(int responseCode) {
        Log.d("HttpSample", "failure response" + responseCode);
        try {
            // If failed throws, process keeps its earlier value, which is then passed to
            // postProcess(false, …).
            process = failed(responseCode, preProcess);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    postProcess(false, process);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        Log.e("HttpSample", "abort request");
        return 0;
    }

    @Override
    public void requestSuccessfull(int responseCode, InputStream is, HttpURLConnection conn) {
        OUT outputObject = null;
        try {
            // An exception here sends the request down the failure path. If successfull throws
            // instead, postProcess still runs with true and the earlier process value.
            outputObject = processInputStream(responseCode, is, conn);
        } catch (Exception e) {
            e.printStackTrace();
            // A body that can't be read is a failure, not a success without a result.
            requestFailure(responseCode);
            return;
        }
        try {
            this.process = successfull(outputObject, preProcess);
        } catch (Exception e) {
            e.printStackTrace();
        }

        callPostProcess();
    }

    /**
     * Posts postProcess(true, process) to the main looper.
     */
    protected void callPostProcess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    postProcess(true, process);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Default hooks do nothing; subclasses override them to prepare state on the UI thread and
     * receive the outcome there.
     */
    public A preProcess() {
        return null;
    }

    public void postProcess(boolean res, B process) {

    }

    @Override
    public boolean cacheIsEnabled() {
        // Off by default; subclasses override it to turn caching on.
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getCacheKey() {
        // Built from the method, URL and the toString forms of the header and data maps.
        String key = getMethod() + url + getHeader() + getData();
        MessageDigest crypt = null;
        try {
            crypt = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The 64-byte SHA-512 digest becomes 86 Base64 characters with no padding. After
        // lowercasing, every character outside [a-z0-9_-] is dropped, such as '+', '/' and line
        // breaks, and the first 64 remaining characters form the key.
        String hash = Base64.encodeToString(crypt.digest(key.getBytes()), Base64.NO_PADDING).toLowerCase().replaceAll("[^a-z0-9_-]", "").subSequence(0, 64).toString();
        return hash;
    }

    /**
     * Called from requestSuccessfull; an exception here turns the request into a failure.
     */
    abstract protected OUT processInputStream(int responseCode, InputStream is, HttpURLConnection conn);

    abstract public B failed(int responseCode, A preProc);

    abstract public B successfull(OUT out, A preProc);


}
