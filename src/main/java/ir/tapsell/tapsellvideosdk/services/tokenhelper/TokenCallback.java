/*
 * Reports whether getting a token succeeded or failed.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

public interface TokenCallback {
    void success();

    void failed();
}
