/*
 * Acts as the entry point an app calls: it stores the developer key, the app user id and the
 * back-key setting in the shared PreferencesStore, answers ad-availability questions and launches
 * the ad activity. getInstance keeps one lazily created instance, and the Context it is first
 * given decides which preferences it binds to. init should run before any request is made, because
 * it saves the key that DeviceHeaders hashes into the device-id header and it turns on the direct
 * flag. checkCtaAvailability answers from a cached CtaAvailabilityState while that state is fresh;
 * otherwise it asks SuggestionService, which refills the cache.
 */
package ir.tapsell.tapsellvideosdk.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ir.tapsell.tapsellvideosdk.DirectAdMiddleActivity;
import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.DeviceHeaders;
import ir.tapsell.tapsellvideosdk.services.SuggestionService;
import ir.tapsell.tapsellvideosdk.services.models.availability.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.Date;

public class DeveloperInterface implements NoProguard {

    public static final int TAPSELL_DIRECT_ADD_REQUEST_CODE = 36;
    public static final int TAPSELL_DIRECT_ADD_RESULT_CODE = 35;
    public static final String TAPSELL_DIRECT_CONNECTED_RESPONSE = "TAPSELL_DIRECT_CONNECTED_RESPONSE";
    public static final String TAPSELL_DIRECT_AVAILABLE_RESPONSE = "TAPSELL_DIRECT_AVAILABLE_RESPONSE";
    public static final String TAPSELL_DIRECT_AWARD_RESPONSE = "TAPSELL_DIRECT_AWARD_RESPONSE";

    public static final String DISABLE_BACK_KEY = "disable-back";
    public static final String APP_USER_ID_KEY = "app-user-id";

    public static final Integer DEFAULT_MIN_AWARD = 0;

    private static DeveloperInterface _instance;
    private PreferencesStore prefs;

    /**
     * VideoPlay_TYPE (3) is the type SuggestionService.requestCtaAvailability sends when the
     * caller passes no type.
     */
    public static final int VideoPlay_TYPE = 3;
    public static final int VideoPlay_TYPE_SKIPPABLE = 31;
    public static final int VideoPlay_TYPE_NON_SKIPPABLE = 32;

    public DeveloperInterface(Context ctx) {
        prefs = PreferencesStore.getInstance(ctx);
    }

    /**
     * Once an instance exists, later calls return it and ignore their ctx argument.
     */
    public static DeveloperInterface getInstance(Context ctx) {
        if (_instance == null)
            _instance = new DeveloperInterface(ctx);

        return _instance;
    }

    public void init(String developerKey, Activity callerActivity) {

        prefs.setDeveloperKey(developerKey);

        DeviceHeaders.setDirectEnabled(true, callerActivity);
    }

    /**
     * DeviceHeaders reads this value and sends it as the customer-user-id header when it is not
     * null.
     */
    public void setAppUserId(String appUserId) {
        prefs.setString(APP_USER_ID_KEY, appUserId);
    }

    /**
     * Reports through the handler whether the service answered (connected) and whether any ad is
     * available. A stale cache entry is cleared before a new request goes out. A SecurityException
     * thrown while the request starts is reported as (false, false).
     */
    public void checkCtaAvailability(Context context, Integer minAward, Integer type, CheckCtaAvailabilityResponseHandler checkCtaAvailabilityResponseHandler) {
        CtaAvailabilityState state = prefs.getCtaAvailableState();
        if (state != null) {
            // a cached answer is reused while it is still fresh
            if (state.getSavedTime() + CtaAvailabilityState.CACHE_DURATION > new Date().getTime()) {
                // Example: a state saved at time T is reused until T + CACHE_DURATION; from that
                // moment on it is cleared and the network is asked again.
                checkCtaAvailabilityResponseHandler.onResponse(state.isConnected(), state.isAvailable());
                return;
            } else
                prefs.clearCtaAvailableState();
        }

        try {
            SuggestionService.getInstance().requestCtaAvailability(context, minAward, type, checkCtaAvailabilityResponseHandler);
        } catch (SecurityException e) {
            checkCtaAvailabilityResponseHandler.onResponse(false, false);
        }
    }

    /**
     * Extras are added only when non-null, so DirectAdMiddleActivity finds no "type" or "minAward"
     * key at all instead of a null value; the result comes back to the caller's onActivityResult
     * with requestCode.
     */
    public void showNewVideo(Activity context, Integer requestCode, Integer minAward, Integer type) {
        Intent intent = new Intent(context, DirectAdMiddleActivity.class);
        if (type != null)
            intent.putExtra("type", type);
        if (minAward != null)
            intent.putExtra("minAward", minAward);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Stored as the text "true" or "false" under DISABLE_BACK_KEY; a null argument throws
     * NullPointerException at toString.
     */
    public void setBackDisability(Boolean disabled) {
        prefs.setString(DISABLE_BACK_KEY, disabled.toString());
    }
}
