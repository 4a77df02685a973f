/*
 * Gives a service call's outcome in one reply: whether it succeeded, an error code, the item it
 * returned, the user's coin balance and the coins awarded.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.callback;

import ir.tapsell.tapsellvideosdk.NoProguard;

public interface ServiceSimpleCallback extends NoProguard {
    void onResponse(Boolean success, Integer errorCode, Object item, Integer userTapCoinAmount, Integer awardedCoin);
}
