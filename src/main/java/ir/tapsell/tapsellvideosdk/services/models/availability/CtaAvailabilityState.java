/*
 * Holds one availability answer together with the time it was made.
 */
package ir.tapsell.tapsellvideosdk.services.models.availability;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.Date;

/**
 * The last availability answer, kept so that checks within CACHE_DURATION of it need no request.
 */
public class CtaAvailabilityState implements NoProguard {

    /**
     * In milliseconds, the same unit as savedTime: 60 * 1000 is one minute. A state saved with
     * savedTime 0, as one test does, is always older than this.
     */
    public static final long CACHE_DURATION = 60 * 1000L;

    private boolean connected;
    private boolean available;
    private long savedTime;

    public CtaAvailabilityState(boolean connected, boolean available) {
        this.connected = connected;
        this.available = available;
        // Taken from the device clock at construction, in milliseconds since the epoch.
        this.savedTime = new Date().getTime();
    }

    public long getSavedTime() {
        return savedTime;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAvailable() {
        return available;
    }
}
