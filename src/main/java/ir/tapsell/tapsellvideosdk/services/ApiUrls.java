/*
 * Builds absolute endpoint URLs for suggestion status, token initiation and retrieval, and
 * completion reports, all on one fixed host, each ending in a slash.
 */
package ir.tapsell.tapsellvideosdk.services;

public class ApiUrls {

    /**
     * The ID is inserted as given: "42" yields ".../suggestions/42/status/".
     */
    public static String suggestionStatusUrl(String suggestionId) {
        return "https://api.adnetwork.example/api/v1/suggestions/" + suggestionId + "/status/";
    }

    public static String tokenInitiateUrl() {
        return "https://api.adnetwork.example/api/token/initiate/";
    }

    public static String tokenUrl() {
        return "https://api.adnetwork.example/api/token/";
    }

    public static String parallelJobDoneUrl() {
        return "https://api.adnetwork.example/api/v1/suggestions/parallel-job/done/";
    }

    public static String videoExtraClickDoneUrl() {
        return "https://api.adnetwork.example/api/v1/suggestions/video-extra-click/done/";
    }

}
