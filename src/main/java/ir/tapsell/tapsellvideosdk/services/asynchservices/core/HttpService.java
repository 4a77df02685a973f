/*
 * Runs queued HTTP connections on background worker threads, grouped by a string name, as a
 * started Android service. Start intents become CONNECTION_REQUEST messages for a handler on one
 * main HandlerThread; that handler creates a worker for the group, within the group's thread
 * limit, and sends it the group plus the id of the next pending connection taken from
 * HttpConnectionHelper. Workers report back through notifyWorkerIdle, which queues a THREAD_IDLE
 * message. An idle worker is either given the next pending connection or, if its group's queue is
 * empty, removed and quit, and the service stops once no connections and no workers remain. The
 * connectionHandlers map is shared between the intent thread and the main thread and is guarded by
 * synchronizing on it.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.HashMap;

public class HttpService extends Service implements NoProguard {

    /**
     * Values for Message.arg1 that tell the main handler which kind of message it got; THREAD_IDLE
     * is also compared with the "type" extra of start intents.
     */
    private static final int CONNECTION_REQUEST = 0;
    private static final int THREAD_IDLE = 1;
    private HttpServiceHandler serviceHandle;
    private HandlerThread mainThread;

    /**
     * Live workers per group, keyed by the worker id handed out in createNewHttpConnectionHandler
     * and removed in threadIdle.
     */
    private HashMap<String, SparseArray<HttpConnectionHandler>> connectionHandlers;

    /**
     * Runs on the main handler thread once a worker reports idle, so it never overlaps with
     * request handling there.
     */
    synchronized private void threadIdle(String group, int id) {
        synchronized (connectionHandlers) {
            if (HttpConnectionHelper.getInstance().isEmpty(group)) {
                HttpConnectionHandler handler = connectionHandlers.get(group).get(id);
                // The worker leaves the map before its looper quits, so isAllWorkersEmpty no
                // longer counts it.
                connectionHandlers.get(group).remove(id);
                handler.getLooper().quit();
                // Empty groups keep an empty SparseArray rather than a null entry, so the check
                // counts the workers in each group.
                if (HttpConnectionHelper.getInstance().isEmpty() && isAllWorkersEmpty()) {
                    stopSelf();
                }
            } else {
                // The idle worker is reused for the group's next pending connection instead of
                // starting a new thread.
                HttpConnectionHandler handler = getHttpConnectionHandler(group, id);
                assignConnectionToWorker(handler, group);
            }
        }
    }

    private boolean isAllWorkersEmpty() {
        synchronized (connectionHandlers) {
            for (String key :
                    connectionHandlers.keySet()) {
                if (connectionHandlers.get(key) != null && connectionHandlers.get(key).size() > 0) {
                    return false;
                }
            }
            return true;

        }
    }

    synchronized private void assignConnectionToWorker(HttpConnectionHandler handler, String group) {
        Message m = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("HttpGroup", group);
        // getFirstAndMarkAtProcess takes the group's next pending connection id; the worker gets
        // it as "HttpId" together with "HttpGroup".
        b.putInt("HttpId", HttpConnectionHelper.getInstance().getFirstAndMarkAtProcess(group));
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void onCreate() {
        connectionHandlers = new HashMap<>();
        // One background thread handles every CONNECTION_REQUEST and THREAD_IDLE message, one at a
        // time.
        mainThread = new HandlerThread("HttpConnectionMainThread", Process.THREAD_PRIORITY_BACKGROUND);
        mainThread.start();
        serviceHandle = new HttpServiceHandler(mainThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Android restarts a sticky service with a null intent, which carries no request.
            return START_STICKY;
        }
        Bundle b = intent.getExtras();
        // Only intents whose "type" extra equals THREAD_IDLE are forwarded. The group entry is
        // created here, before the message is queued, so createNewHttpConnectionHandler finds it.
        if ((Integer) b.get("type") == THREAD_IDLE) {
            makeSureQueueExists(b, startId);
            connectionRequestrecived(b, startId);
        }
        return START_STICKY;
    }

    private void connectionRequestrecived(Bundle b, int startId) {
        Message m = serviceHandle.obtainMessage();
        m.setData(b);
        m.arg1 = CONNECTION_REQUEST;
        m.arg2 = startId;
        serviceHandle.sendMessage(m);
    }

    private void makeSureQueueExists(Bundle b, int startId) {
        String group = b.getString("HttpGroup");
        if (!queueExists(group)) {
            synchronized (connectionHandlers) {
                // A new group starts with no workers.
                connectionHandlers.put(group, new SparseArray<>());
            }
        }
    }

    public boolean queueExists(String group) {
        return connectionHandlers.containsKey(group);
    }

    synchronized public HttpConnectionHandler createNewHttpConnectionHandler(String group) {
        synchronized (connectionHandlers) {
            if (queueExists(group)) {
                SparseArray<HttpConnectionHandler> handlers = connectionHandlers.get(group);
                // A negative max count means no limit. With a max of 2 and workers 0 and 1 already
                // present, this fails and null is returned; the connection stays pending until one
                // of them goes idle.
                if (HttpConnectionHelper.getInstance().getMaxThreadCount(group) < 0 || handlers.size() < HttpConnectionHelper.getInstance().getMaxThreadCount(group)) {
                    HandlerThread hThread = new HandlerThread("HttpConnectionWorker " + group + " " + handlers.size(), Process.THREAD_PRIORITY_BACKGROUND);
                    hThread.start();
                    int id = 0;
                    if (handlers.size() > 0) {
                        // SparseArray keys are sorted, so the last key is the largest: with
                        // workers {0, 3} the new id is 4, and ids of removed workers are not
                        // reused while larger ones exist.
                        id = handlers.keyAt(handlers.size() - 1) + 1;
                    }
                    HttpConnectionHandler httpConnectionHandler = new HttpConnectionHandler(hThread.getLooper(), id, group, this);
                    handlers.put(id, httpConnectionHandler);

                    return httpConnectionHandler;
                }
            }
        }
        return null;
    }


    synchronized public HttpConnectionHandler getHttpConnectionHandler(String group, int id) {
        if (queueExists(group)) {
            return connectionHandlers.get(group).get(id);
        } else {
            return null;
        }
    }


    /**
     * Always tries to create a new worker; it never returns an existing one.
     */
    synchronized public HttpConnectionHandler getHttpConnectionHandler(String group) {
        return createNewHttpConnectionHandler(group);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Passes the worker id in arg2 and the group in the data bundle, so threadIdle runs on the
     * main thread in order with connection requests.
     */
    public void notifyWorkerIdle(String group, int id) {
        Message m = serviceHandle.obtainMessage();
        m.arg1 = THREAD_IDLE;
        m.arg2 = id;
        Bundle b = new Bundle();
        b.putString("HttpGroup", group);
        m.setData(b);
        serviceHandle.sendMessage(m);
    }

    private final class HttpServiceHandler extends Handler {
        public HttpServiceHandler(Looper mainThreadLooper) {
            super(mainThreadLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == CONNECTION_REQUEST) {
                String group = msg.getData().getString("HttpGroup");
                if (!HttpConnectionHelper.getInstance().isEmpty(group)) {
                    HttpConnectionHandler handler = getHttpConnectionHandler(group);
                    // Null means the group is unknown or at its thread limit.
                    if (handler != null) {
                        assignConnectionToWorker(handler, msg.getData().getString("HttpGroup"));
                    }
                }


            } else if (msg.arg1 == THREAD_IDLE) {
                threadIdle(msg.getData().getString("HttpGroup"), msg.arg2);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The main looper is quit first so no further messages are handled, and then every
        // worker's looper is quit.
        mainThread.getLooper().quit();
        for (String key :
                connectionHandlers.keySet()) {
            SparseArray<HttpConnectionHandler> httpConnectionHandlers = connectionHandlers.get(key);
            if (httpConnectionHandlers == null)
                continue;
            for (int i = 0; i < httpConnectionHandlers.size(); i++) {
                httpConnectionHandlers.get(httpConnectionHandlers.keyAt(i)).getLooper().quit();
            }
        }
        super.onDestroy();
    }
}
