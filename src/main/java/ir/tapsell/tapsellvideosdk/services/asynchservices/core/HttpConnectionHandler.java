package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * One of HttpService's workers: runs the request a message names on its own thread, drops it from
 * the queue and tells the service it is free again.
 */
public class HttpConnectionHandler extends Handler {
    private final int id;
    private final String group;
    private final HttpService service;

    public HttpConnectionHandler(Looper looper, int id, String group, HttpService service) {
        super(looper);
        this.id = id;
        this.group = group;
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        int requestId = msg.getData().getInt("HttpId");
        HttpConnectionRequest request = HttpConnectionHelper.getInstance().getRequest(requestId);
        try {
            // Null when the id is no longer in the in-process map.
            if (request != null)
                request.run();
        } finally {
            HttpConnectionHelper.getInstance().remove(requestId);
            service.notifyWorkerIdle(group, id);
        }
    }
}
