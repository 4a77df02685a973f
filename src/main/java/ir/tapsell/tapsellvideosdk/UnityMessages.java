/*
 * Holds the Unity game object and method names used as message targets, and encodes the two
 * ad-status booleans in the text format those messages carry.
 */
package ir.tapsell.tapsellvideosdk;

public class UnityMessages {

    public static String gameObjectName = "TapsellObject";
    public static String consumeProductMethod = "notifyConsumeProduct";
    public static String ctaAvailabilityMethod = "notifyCtaAvailability";
    public static String userInfoMethod = "notifyGetUserInfo";
    public static String videoMethod = "notifyVideo";
    public static String purchasedMethod = "notifyIsProductPurchasedAndNotConsumed";



    /**
     * Always returns two characters, connected first. For example, (true, false) gives "tf".
     */
    public static String encodeFlags(boolean connected, boolean available) {
        String flags = "";

        flags += connected ? "t" : "f";
        flags += available ? "t" : "f";

        return flags;
    }

}
