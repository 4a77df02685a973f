/*
 * The token server's answer: the current key and the date until which it is valid.
 */
package ir.tapsell.tapsellvideosdk.services.models.security;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class TokenResponse implements NoProguard {
    private String currentKey;
    /**
     * Kept as the server's text and not parsed here.
     */
    private String validityDate;

    public String getCurrentKey() {
        return currentKey;
    }

    public String getValidityDate() {
        return validityDate;
    }
}
