/*
 * Builds the HTTP headers sent with service requests, and fills a plain map once when it is
 * constructed from a Context. It reads the device id from TelephonyManager and falls back to a
 * value kept in PreferencesStore when that id is not a numeric string longer than ten characters.
 * The id is combined with the package name, a number derived from the developer key and a marker
 * for direct mode. The token from TokenHelper goes under the developer-key header. The static
 * direct-mode helpers read and write a flag in the same PreferencesStore that
 * DeveloperInterface.init sets.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenHelper;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DeviceHeaders {

    public static String sdkVersionKey = "sdk-version";
    public static String sdkTypeKey = "sdk-type";
    public static String developerKeyName = "developer-key";
    public static String deviceModelKey = "device-model";
    public static String deviceImeiKey = "device-imei";
    public static String deviceOsKey = "device-os";
    public static String deviceOsVersionKey = "device-os-version";
    public static String appPackageNameKey = "app-package-name";
    public static String deviceClientDateKey = "device-client-date";
    public static String secretTokenKey = "secret-token";
    public static String customerUserIdKey = "customer-user-id";

    public static String platformName = "android";
    public static String sdkVersion = "2.3.1";

    public static String videoSdkType = "video-sdk";

    /**
     * A new map is created for each instance and filled only by the constructor.
     */
    public Map<String, String> headers;

    /**
     * Sums the char codes of str and uses the sum as the seed of a new Random, so the same string
     * always gives the same int; for example "ab" seeds with 97 + 98 = 195. A null str, such as a
     * developer key that was never stored, throws NullPointerException.
     */
    private int computeSeed(String str) {
        int seed = 0;
        for (int i = 0; i < str.length(); i++)
            seed += (int) str.charAt(i);
        return (new Random(seed)).nextInt();
    }

    public DeviceHeaders(Context ctx) {
        headers = new HashMap<String, String>();

        TelephonyManager telephonyManager = ((TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE));
        // getDeviceId needs the phone-state permission; without it the SecurityException leaves
        // this constructor.
        String imei = telephonyManager.getDeviceId();
        if (!isValidDeviceId(imei))
            imei = PreferencesStore.getInstance(ctx).getImei();

        String secretToken = TokenHelper.getInstance().getToken(ctx);
        String appUserId = PreferencesStore.getInstance(ctx).getString(DeveloperInterface.APP_USER_ID_KEY);

        headers.put(sdkVersionKey, sdkVersion);
        // The developer-key header carries the token, not the stored developer key; the developer
        // key enters only through computeSeed.
        headers.put(developerKeyName, secretToken);
        headers.put(deviceModelKey, getDeviceModel());
        // Example: id "123456789012345", package "com.x", seed -5 and direct mode on give
        // "123456789012345com.x-5direct"; with direct mode off the suffix is empty.
        headers.put(deviceImeiKey,
                imei + ctx.getPackageName() +
                        computeSeed(PreferencesStore.getInstance(ctx).getDeveloperKey())
                        + (isDirectEnabled(ctx) ? "direct" : ""));
        headers.put(deviceOsKey, platformName);
        headers.put(deviceOsVersionKey, String.valueOf(android.os.Build.VERSION.SDK_INT));
        headers.put(appPackageNameKey, ctx.getPackageName());
        // Client time in epoch milliseconds, taken when the headers are built.
        headers.put(deviceClientDateKey, String.valueOf(System.currentTimeMillis()));
        headers.put(secretTokenKey, getSecretToken(ctx));
        headers.put(sdkTypeKey, videoSdkType);

        // When no app user id is stored, the header is left out entirely.
        if (appUserId != null)
            headers.put(customerUserIdKey, appUserId);
    }

    private boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Example: "123456789012" passes; null, "000" (too short), "abcdefghijkl" (not numeric) and a
     * 20-digit id (overflows Long) all fail and trigger the stored fallback.
     */
    private boolean isValidDeviceId(String id) {
        if (id == null)
            return false;
        if (id.length() <= 10 || !isNumeric(id))
            return false;
        return true;
    }

    private String getSecretToken(Context ctx) {
        return "SECRET_TOKEN_PLACEHOLDER";
    }

    /**
     * The startsWith check is case-sensitive; for example manufacturer "samsung" with model
     * "SM-G900" gives "Samsung SM-G900", and model "samsung X" gives "Samsung X".
     */
    public String getDeviceModel() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The stored Boolean is unboxed on return, so a null stored value throws NullPointerException.
     */
    public static boolean isDirectEnabled(Context ctx) {
        PreferencesStore preferencesStore = PreferencesStore.getInstance(ctx);
        Boolean direct = preferencesStore.isDirect();
        return direct;
    }

    public static void setDirectEnabled(boolean isDirectEnabled, Context ctx) {
        PreferencesStore preferencesStore = PreferencesStore.getInstance(ctx);
        preferencesStore.setDirect(isDirectEnabled);
    }
}
