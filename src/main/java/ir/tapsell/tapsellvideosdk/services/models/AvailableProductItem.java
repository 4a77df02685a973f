/*
 * One entry of the profile's product list, as Gson reads it from JSON.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class AvailableProductItem implements NoProguard {

    /**
     * Gson fills this from the JSON key "sku".
     */
    @SerializedName("sku")
    private String sku;

    public String getSku() {
        return sku;
    }
}
