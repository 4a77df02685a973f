/*
 * Public entry point for host apps. A lazily created singleton is bound to the preferences of the
 * first Context it is given. init stores the developer key, turns on the direct flag and starts
 * InitThread. checkCtaAvailability answers from a cached availability while it is still fresh,
 * otherwise it asks TapsellServices. showNewVideo launches DirectAdMiddleActivity for a result,
 * which replies with TAPSELL_DIRECT_ADD_RESULT_CODE and the three response extras.
 */
package ir.tapsell.tapsellvideosdk.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ir.tapsell.tapsellvideosdk.DirectAdMiddleActivity;
import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.SdkHeaders;
import ir.tapsell.tapsellvideosdk.services.TapsellServices;
import ir.tapsell.tapsellvideosdk.services.models.availability.CtaAvailability;
import ir.tapsell.tapsellvideosdk.threads.InitThread;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.Date;

public class DeveloperInterface implements NoProguard
{
    public static final int TAPSELL_DIRECT_ADD_REQUEST_CODE = 36;
    /**
     * The only result code DirectAdMiddleActivity sets, whether the ad succeeded, failed or was
     * backed out of.
     */
    public static final int TAPSELL_DIRECT_ADD_RESULT_CODE = 35;
    public static final String TAPSELL_DIRECT_CONNECTED_RESPONSE = "TAPSELL_DIRECT_CONNECTED_RESPONSE";
    public static final String TAPSELL_DIRECT_AVAILABLE_RESPONSE = "TAPSELL_DIRECT_AVAILABLE_RESPONSE";
    public static final String TAPSELL_DIRECT_AWARD_RESPONSE = "TAPSELL_DIRECT_AWARD_RESPONSE";

    /**
     * used to disable {@link android.app.Activity#onBackPressed()}.
     */
    public static final String DISABLE_BACK_KEY = "disable-back";

    /**
     * default minimum award sent with a video request
     */
    public static final Integer DEFAULT_MIN_AWARD = 0;

    /**
     * Default type for a video request, used by DirectAdMiddleActivity and fetchCtaAvailability
     * when no type is given.
     */
    public static final int VideoPlay_TYPE = 3;

    public static final int VideoPlay_TYPE_SKIPPABLE = 31;

    public static final int VideoPlay_TYPE_NON_SKIPPABLE = 32;
    private static DeveloperInterface _instance;
    private PrefsHelper preferences;

    public DeveloperInterface(Context context)
    {
        preferences = PrefsHelper.getInstance(context);
    }

    /**
     * Lazy and unsynchronised; later calls return the first instance, even when given a different
     * Context.
     */
    public static DeveloperInterface getInstance(Context context)
    {
        if (_instance == null) {
            _instance = new DeveloperInterface(context);
        }
        return _instance;
    }

    public void init(String developerKey, Activity activity)
    {
        preferences.setDeveloperKey(developerKey);
        SdkHeaders.setDirectEnabled(true, activity);
        new InitThread(activity).start();
    }

    public void checkCtaAvailability(Context context, Integer minAward, Integer adType, CheckCtaAvailabilityResponseHandler handler)
    {
        CtaAvailability ctaAvailability = preferences.getCtaAvailableState();
        if (ctaAvailability != null)
        {
            // Cache is fresh while createdAt + VALIDITY_MILLIS is still later than now. The cached
            // answer is returned as is, without regard to minAward or adType.
            if (ctaAvailability.getCreatedAt() + CtaAvailability.VALIDITY_MILLIS > (new Date().getTime()))
            {
                handler.onResponse(ctaAvailability.isConnected(), ctaAvailability.isAvailable());
                return;
            }
            else
            {
                // A stale entry is removed before the server request, so a failed request cannot
                // leave it behind.
                preferences.clearCtaAvailableState();
            }
        }
        TapsellServices.getInstance().fetchCtaAvailability(context, minAward, adType, handler);
    }

    /**
     * requestCode is passed straight to startActivityForResult; null extras are left out so the
     * activity's defaults apply.
     */
    public void showNewVideo(Activity activity, Integer requestCode, Integer minAward, Integer type)
    {
        Intent intent = new Intent(activity, DirectAdMiddleActivity.class);
        if (type != null)
        {
            intent.putExtra("type", type);
        }
        if (minAward != null)
        {
            intent.putExtra("minAward", minAward);
        }
        activity.startActivityForResult(intent, requestCode);
    }


    public void setBackDisability(Boolean disability)
    {
        // Stored as the string "true" or "false"; disability must be non-null because toString is
        // called on it.
        preferences.setString(DISABLE_BACK_KEY, disability.toString());
    }
}
