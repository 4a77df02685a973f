/*
 * Builds the set of HTTP header values that identify the SDK, device and app for one request, all
 * computed in the constructor. The device id header combines the IMEI (or a stored fallback), the
 * package name, a number derived from the developer key and a "direct" suffix when the direct flag
 * is on. The direct flag lives in PrefsHelper, so setDirectEnabled from DeveloperInterface.init or
 * DirectAdMiddleActivity affects every instance built after it.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenHelper;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SdkHeaders
{
    public static String sdkVersionKey = "sdk-version";
    public static String sdkTypeKey = "sdk-type";
    public static String developerKey = "developer-key";
    public static String deviceModelKey = "device-model";
    public static String deviceImeiKey = "device-imei";
    public static String deviceOsKey = "device-os";
    public static String deviceOsVersionKey = "device-os-version";
    public static String appPackageNameKey = "app-package-name";
    public static String deviceClientDateKey = "device-client-date";
    public static String secretTokenKey = "secret-token";
    public static String fixedSdkKey = "fixed-sdk";
    public static String ANDROID_OS = "android";
    public static String SDK_VERSION_NUMBER = "2.1.0";
    public static String videoSdkType = "video-sdk";
    /**
     * Filled once per instance; device-client-date holds the time of construction, not the time of
     * sending.
     */
    public Map<String, String> headers = new HashMap<>();

    public SdkHeaders(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null or a non-numeric id; any value that fails isValidImei is
        // replaced by the value stored in preferences.
        String imei = telephonyManager.getDeviceId();

        if (!isValidImei(imei))
        {
            imei = PrefsHelper.getInstance(context).getImei();
        }

        String developerToken = TokenHelper.getInstance().getDeveloperToken(context);

        headers.put(sdkVersionKey, SDK_VERSION_NUMBER);
        headers.put(developerKey, developerToken);
        headers.put(deviceModelKey, getDeviceModel());
        // Form: <imei><package name><hashToInt of developer key>, plus "direct" when the flag is
        // on; a change to any part changes the id the server sees.
        String newImei = imei + context.getPackageName() + hashToInt(PrefsHelper.getInstance(context).getDeveloperKey()) + (isDirectEnabled(context) ? "direct" : "");
        headers.put(deviceImeiKey, newImei);
        headers.put(deviceOsKey, ANDROID_OS);
        headers.put(deviceOsVersionKey, String.valueOf(Build.VERSION.SDK_INT));
        headers.put(appPackageNameKey, context.getPackageName());
        headers.put(deviceClientDateKey, String.valueOf(System.currentTimeMillis()));
        headers.put(secretTokenKey, getSecretToken(context));

        headers.put(sdkTypeKey, videoSdkType);
    }

    /**
     * Sums the character codes into a seed and returns the first nextInt of a java.util.Random
     * with that seed, so the same key always gives the same number. Order is ignored: "ab" and
     * "ba" both seed 97+98=195 and collide. A null key throws.
     */
    private int hashToInt(String string)
    {
        int seed = 0;
        for (int i = 0; i < string.length(); i++)
        {
            int x = string.charAt(i);
            seed += x;
        }
        return new Random(seed).nextInt();
    }

    /**
     * Long.parseLong accepts a leading sign and rejects anything beyond the long range, such as a
     * 20-digit number.
     */
    private boolean isNumeric(String str)
    {
        try
        {
            Long.parseLong(str);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    private boolean isValidImei(String imei)
    {
        if (imei == null)
        {
            return false;
        }
        // Needs more than 10 characters that parse as a long: a 15-digit IMEI passes, a 10-digit
        // one does not.
        return (imei.length() > 10 && isNumeric(imei));
    }

    private String getSecretToken(Context context)
    {
        return "YOUR_SECRET_TOKEN";
    }

    public String getDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test. Example: manufacturer "samsung", model "SM-G960F" gives
        // "Samsung SM-G960F"; model "samsung x" gives "Samsung x".
        if (model.startsWith(manufacturer))
        {
            return capitalizeFirst(model);
        }
        else
        {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes; null or empty input gives "", and input that already
     * starts with an uppercase letter is returned unchanged.
     */
    private String capitalizeFirst(String string)
    {
        if (string == null || string.length() == 0)
        {
            return "";
        }
        char first = string.charAt(0);
        if (Character.isUpperCase(first))
        {
            return string;
        }
        else
        {
            return Character.toUpperCase(first) + string.substring(1);
        }
    }

    public static boolean isDirectEnabled(Context context)
    {
        return PrefsHelper.getInstance(context).isDirect();
    }

    public static void setDirectEnabled(boolean value, Context context)
    {
        PrefsHelper.getInstance(context).setDirect(value);
    }
}
