/*
 * What the server sends at start: its clock and a guid.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class InitiationResponse implements NoProguard {
    private long serverDate;
    /**
     * Read through getGuid, with no setter.
     */
    private String guid;

    /**
     * The server's clock, in milliseconds.
     */
    public long getServerDate() {
        return serverDate;
    }

    public String getGuid() {
        return guid;
    }
}
