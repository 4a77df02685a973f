/*
 * The body of a token request: a guid and a secret key, set through the setters.
 */
package ir.tapsell.tapsellvideosdk.services.models.security;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class TokenRequest implements NoProguard {
    private String guid;
    /**
     * The token test looks for this field's name, secretKey, in the body of the last request to
     * /api/token/.
     */
    private String secretKey;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
