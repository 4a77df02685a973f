package ir.tapsell.tapsellvideosdk.developer;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * Given by the host app to DeveloperInterface.checkCtaAvailability; told whether the server
 * answered and whether an ad is there to show.
 */
public interface CheckCtaAvailabilityResponseHandler extends NoProguard {
    /**
     * In every shown call, connected false comes with available false.
     */
    void onResponse(boolean connected, boolean available);
}
