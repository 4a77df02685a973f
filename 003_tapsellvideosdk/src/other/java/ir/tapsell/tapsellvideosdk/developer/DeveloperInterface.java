/*
 * Entry point the host app uses to configure the SDK and run direct ads, backed by
 * PreferenceStore. init stores the developer key and turns direct mode on. setAppUserId stores the
 * id that RequestHeaders sends as customer-user-id. checkCtaAvailability answers from a fresh
 * cached availability or asks the server. showNewVideo starts DirectAdMiddleActivity for a result
 * that carries the three TAPSELL_DIRECT_* extras.
 */
package ir.tapsell.tapsellvideosdk.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ir.tapsell.tapsellvideosdk.DirectAdMiddleActivity;
import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.RequestHeaders;
import ir.tapsell.tapsellvideosdk.services.TapsellServices;
import ir.tapsell.tapsellvideosdk.services.models.availability.CachedAvailability;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Date;

public class DeveloperInterface implements NoProguard {
    
    /**
     * extra key for connection status
     */
    public static final String TAPSELL_DIRECT_CONNECTED_RESPONSE = "TAPSELL_DIRECT_CONNECTED_RESPONSE";

    /**
     * extra key for direct ad prompt result
     */
    public static final String TAPSELL_DIRECT_AVAILABLE_RESPONSE = "TAPSELL_DIRECT_AVAILABLE_RESPONSE";

    /**
     * extra key for award amount
     */
    public static final String TAPSELL_DIRECT_AWARD_RESPONSE = "TAPSELL_DIRECT_AWARD_RESPONSE";

    /**
     * disable back default key
     */
    public static final String DISABLE_BACK_KEY = "disable-back";

    /**
     * preference key for application user id
     */
    public static final String APP_USER_ID_KEY = "app-user-id";

    /**
     * default minimum award
     */
    public static final Integer DEFAULT_MIN_AWARD = 0;

    /**
     * default cta type
     */
    public static final int VideoPlay_TYPE = 3;

    /**
     * direct requests result code
     */
    public static final int TAPSELL_DIRECT_ADD_RESULT_CODE = 35;

    /**
     * direct request code
     */
    public static final int TAPSELL_DIRECT_ADD_REQUEST_CODE = 36;

    /**
     * skippable video play cta type
     */
    public static final int VideoPlay_TYPE_SKIPPABLE = 31;

    /**
     * non-skippable video play cta type
     */
    public static final int VideoPlay_TYPE_NON_SKIPPABLE = 32;

    private PreferenceStore prefs;

    private static DeveloperInterface _instance;

    /**
     * Lazily builds a shared instance from the first context passed; later contexts are ignored.
     * The constructor is public, so other instances can also be created directly.
     */
    public static DeveloperInterface getInstance(Context context) {
        if (_instance == null)
            _instance = new DeveloperInterface(context);

        return _instance;
    }

    public DeveloperInterface(Context context) {
        prefs = PreferenceStore.getInstance(context);
    }

    public void init(String developerKey, Activity activity) {
        prefs.setDeveloperKey(developerKey);
        RequestHeaders.setDirectEnabled(true, activity);
    }

    public void setAppUserId(String userId) {
        prefs.putString(APP_USER_ID_KEY, userId);
    }

    public void checkCtaAvailability(Context context, Integer minimumAward,
                                     Integer type,
                                     final CheckCtaAvailabilityResponseHandler responseHandler) {

        CachedAvailability cachedAvailability = prefs.getCachedAvailability(type);

        if (cachedAvailability != null) {
            // The cache is used while its timestamp plus VALIDITY_PERIOD is still later than now.
            // An expired entry is removed, and the check falls through to the server.
            if (cachedAvailability.getTimestamp() + CachedAvailability.VALIDITY_PERIOD > (new Date()).getTime()) {
                responseHandler.onResponse(cachedAvailability.getConnected(), cachedAvailability.getAvailable());
                return;
            } else
                prefs.removeCachedAvailability(type);
        }

        try {
            TapsellServices.getInstance().fetchAvailability(context, minimumAward, type, responseHandler);
        } catch (SecurityException ex) {
            responseHandler.onResponse(false, false);
        }
    }

    public void showNewVideo(Activity context, Integer requestCode, Integer minimumAward, Integer type) {
        Intent intent = new Intent(context, DirectAdMiddleActivity.class);
        // Extras are put only when given, so DirectAdMiddleActivity falls back to VideoPlay_TYPE
        // and DEFAULT_MIN_AWARD.
        if (type != null)
            intent.putExtra("type", type);

        if (minimumAward != null)
            intent.putExtra("minAward", minimumAward);

        // The outcome arrives in the caller's onActivityResult with result code 35 and the
        // TAPSELL_DIRECT_* extras.
        context.startActivityForResult(intent, requestCode);
    }

    public void setBackDisability(Boolean value) {
        // Stored as the string "true" or "false" under the same key as DISABLE_BACK_KEY; a null
        // value would throw on toString.
        prefs.putString("disable-back", value.toString());
    }
}
