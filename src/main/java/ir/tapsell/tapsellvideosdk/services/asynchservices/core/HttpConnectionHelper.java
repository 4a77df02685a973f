package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.content.Context;
import android.content.Intent;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The queue of requests behind HttpService, one per group, in the order they were made. Shared by
 * the callers, the service thread and the workers, so every method locks it.
 */
public class HttpConnectionHelper implements NoProguard {
    public static final String DEFAULT_GROUP = "default";
    private static final int DEFAULT_MAX_THREAD_COUNT = 3;
    private static HttpConnectionHelper instance;

    /**
     * A LinkedHashMap keeps insertion order, so the first entry is always the oldest waiting
     * request. Both maps use the same ids.
     */
    private final Map<String, LinkedHashMap<Integer, HttpConnectionRequest>> waiting = new HashMap<>();
    private final Map<Integer, HttpConnectionRequest> inProcess = new HashMap<>();
    /**
     * Ids are taken under the lock, so every queued request gets a distinct key.
     */
    private int nextId = 0;

    public static synchronized HttpConnectionHelper getInstance() {
        if (instance == null)
            instance = new HttpConnectionHelper();
        return instance;
    }

    public void makeHttpConnection(HttpConnectionRequest request, Context context) {
        synchronized (this) {
            // Every request goes into DEFAULT_GROUP.
            LinkedHashMap<Integer, HttpConnectionRequest> queue = waiting.get(DEFAULT_GROUP);
            if (queue == null)
                waiting.put(DEFAULT_GROUP, queue = new LinkedHashMap<>());
            queue.put(nextId++, request);
        }
        // The service is started outside the lock. Each call starts it again with type 1 and lets
        // the service pick up whatever waits.
        Intent intent = new Intent(context, HttpService.class);
        intent.putExtra("type", 1);
        intent.putExtra("HttpGroup", DEFAULT_GROUP);
        context.startService(intent);
    }

    /**
     * True when the group has no request waiting; the running ones do not count.
     */
    public synchronized boolean isEmpty(String group) {
        LinkedHashMap<Integer, HttpConnectionRequest> queue = waiting.get(group);
        return queue == null || queue.isEmpty();
    }

    public synchronized boolean isEmpty() {
        for (String group : waiting.keySet()) {
            if (!isEmpty(group))
                return false;
        }
        // Unlike isEmpty(group), this also counts running requests.
        return inProcess.isEmpty();
    }

    /**
     * The id of the group's first waiting request, now marked as running; -1 when none waits.
     */
    public synchronized int getFirstAndMarkAtProcess(String group) {
        if (isEmpty(group))
            return -1;
        Map.Entry<Integer, HttpConnectionRequest> first = waiting.get(group).entrySet().iterator().next();
        // Removing and inserting under one lock means a request is never missing from both maps at
        // once.
        waiting.get(group).remove(first.getKey());
        inProcess.put(first.getKey(), first.getValue());
        return first.getKey();
    }

    public synchronized HttpConnectionRequest getRequest(int id) {
        return inProcess.get(id);
    }

    public synchronized void remove(int id) {
        inProcess.remove(id);
    }

    /**
     * Workers a group may have at once; negative means no limit.
     */
    public int getMaxThreadCount(String group) {
        // The group is ignored, so every group gets 3 workers.
        return DEFAULT_MAX_THREAD_COUNT;
    }
}
