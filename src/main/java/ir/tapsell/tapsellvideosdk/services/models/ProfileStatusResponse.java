/*
 * The profile status answer as Gson reads it: the user's coin balance and the product items they
 * can get.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.ArrayList;
import java.util.List;

public class ProfileStatusResponse implements NoProguard {

    @SerializedName("userTapCoinAmount")
    private Integer userTapCoinAmount;

    @SerializedName("availableProductItems")
    protected List<AvailableProductItem> availableProductItems = new ArrayList<>();

    public Integer getUserTapCoinAmount() {
        return userTapCoinAmount;
    }
}
