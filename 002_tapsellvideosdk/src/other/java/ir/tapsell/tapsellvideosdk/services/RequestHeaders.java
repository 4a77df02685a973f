/*
 * Builds the header map the SDK sends with its requests, filling every value once in the
 * constructor from device properties, the auth token, and values stored through
 * SharedPreferencesHandler. The device-imei value joins a checked telephony ID or a stored
 * generated one, the package name, a number derived from the stored developer key, and an optional
 * "direct" suffix.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenHelper;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestHeaders {

    public static String sdkVersionHeader = "sdk-version";

    public static String sdkTypeHeader = "sdk-type";

    public static String developerKeyHeader = "developer-key";

    public static String deviceModelHeader = "device-model";

    public static String deviceImeiHeader = "device-imei";

    public static String deviceOsHeader = "device-os";

    public static String deviceOsVersionHeader = "device-os-version";

    public static String appPackageNameHeader = "app-package-name";

    public static String deviceClientDateHeader = "device-client-date";

    public static String secretTokenHeader = "secret-token";

    public static String customerUserIdHeader = "customer-user-id";

    public static String osName = "android";
    public static String sdkVersion = "2.3.1";
    public static String sdkTypeName = "video-sdk";

    /**
     * Filled only by the constructor, so stored values that change later don't reach an existing
     * instance.
     */
    public Map<String, String> headers;

    public RequestHeaders(Context context) {


        // Uses the stored generated value when the reported ID is null, 10 characters or shorter,
        // or not parseable as a long.
        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (!isImei(imei))
            imei = SharedPreferencesHandler.getInstance(context).getGeneratedImei();

        String developerKey = TokenHelper.getInstance().getAuthToken(context);

        String customerUserId = SharedPreferencesHandler.getInstance(context).getString("app-user-id");

        headers = new HashMap<String, String>();
        headers.put(sdkVersionHeader, sdkVersion);
        headers.put(developerKeyHeader, developerKey);
        headers.put(deviceModelHeader, getDeviceModel());
        // With ID "123456789012345", package "com.app", a hash of -42 and direct mode, the value
        // is "123456789012345com.app-42direct".
        headers.put(deviceImeiHeader, imei + context.getPackageName() + hashToRandom(SharedPreferencesHandler.getInstance(context).getDeveloperKey()) + (isDirect(context) ? "direct" : ""));
        headers.put(deviceOsHeader, osName);
        headers.put(deviceOsVersionHeader, String.valueOf(android.os.Build.VERSION.SDK_INT));
        headers.put(appPackageNameHeader, context.getPackageName());
        // Epoch milliseconds taken at construction, not at send time.
        headers.put(deviceClientDateHeader, String.valueOf(System.currentTimeMillis()));
        headers.put(secretTokenHeader, getSecretToken(context));
        headers.put(sdkTypeHeader, RequestHeaders.sdkTypeName);
        // The customer-user-id header is left out when no app-user-id is stored.
        if (customerUserId != null)
            headers.put(customerUserIdHeader, customerUserId);
    }

    /**
     * Sums the character codes and uses the sum as a Random seed, so one key always gives the same
     * number, and "ab" and "ba" (sum 195) give the same number.
     */
    private int hashToRandom(String str) {
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            sum += str.charAt(i);
        }
        Random ran = new Random(sum);

        return ran.nextInt();
    }

    private boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * More than 19 digits overflow a long, so the parse fails and the ID is rejected.
     */
    private boolean isImei(String imei) {
        if (imei == null)
            return false;
        if (imei.length() <= 10) {
            return false;
        }
        return isNumeric(imei);
    }

    /**
     * Ignores the context and returns the same constant on every call.
     */
    private String getSecretToken(Context context) {
        return "SECRET_TOKEN_PLACEHOLDER";
    }

    /**
     * The case-sensitive prefix check avoids naming the maker twice: "Google"/"Google Pixel" gives
     * "Google Pixel", while "samsung"/"SM-G900" gives "Samsung SM-G900".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "".
     */
    private String capitalizeFirst(String s) {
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
     * The constructor reads this flag, so setDirect must run before headers are built for the
     * suffix to change.
     */
    public static boolean isDirect(Context context) {
        return SharedPreferencesHandler.getInstance(context).getIsDirect();
    }

    public static void setDirect(boolean direct, Context context) {
        SharedPreferencesHandler.getInstance(context).setIsDirect(direct);
    }
}
