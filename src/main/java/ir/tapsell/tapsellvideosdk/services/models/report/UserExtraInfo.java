/*
 * Collects the device's language, time zone and screen size and density at the moment it is asked.
 */
package ir.tapsell.tapsellvideosdk.services.models.report;

import android.content.Context;
import android.util.DisplayMetrics;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device's user that the headers do not carry, sent with each suggestion request.
 */
public class UserExtraInfo implements NoProguard {
    private String language;
    private String timeZone;
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;

    /**
     * Builds a new object on every call and keeps none, so each result shows the locale, time zone
     * and screen as they are at that call.
     */
    public static UserExtraInfo getInstance(Context context) {
        UserExtraInfo info = new UserExtraInfo();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.language = Locale.getDefault().getLanguage();
        info.timeZone = TimeZone.getDefault().getID();
        // Width and height are in pixels for the current orientation, as DisplayMetrics reports
        // them.
        info.screenWidth = metrics.widthPixels;
        info.screenHeight = metrics.heightPixels;
        info.densityDpi = metrics.densityDpi;
        return info;
    }
}
