package ir.tapsell.tapsellvideosdk.services.tokenhelper;

/**
 * The stored token: its key (halves swapped by TokenHelper), validity date and the server's clock
 * offset in milliseconds.
 */
public class TokenInfo {
    private String key;
    private String validityDate;
    /**
     * Added to local milliseconds to estimate server time. A value of 4000 means the server runs 4
     * s ahead.
     */
    private long timeDiff;

    public TokenInfo(String key, String validityDate, long timeDiff) {
        this.key = key;
        this.validityDate = validityDate;
        this.timeDiff = timeDiff;
    }

    public String getKey() {
        return key;
    }

    /**
     * getToken replaces the swapped key with the restored one on this instance.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public long getTimeDiff() {
        return timeDiff;
    }
}
