/*
 * Builds the header map sent with SDK requests, filled once in the constructor from the device,
 * the build, stored preferences and the developer key. The device id header joins a device
 * identifier, the package name, a number derived from a stored seed source, and "direct" when
 * direct mode is on. As a result, the same device gives a different value per app and per mode.
 * The static isDirectEnabled and setDirectEnabled read and write that direct mode flag in
 * PreferenceStore.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenProvider;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestHeaders {

    public static String SDK_VERSION_KEY = "sdk-version";
    public static String SDK_TYPE_KEY = "sdk-type";
    public static String DEVELOPER_KEY_NAME = "developer-key";
    public static String DEVICE_MODEL_KEY = "device-model";
    public static String DEVICE_IMEI_KEY = "device-imei";
    public static String DEVICE_OS_KEY = "device-os";
    public static String DEVICE_OS_VERSION_KEY = "device-os-version";
    public static String APP_PACKAGE_NAME_KEY = "app-package-name";
    public static String DEVICE_CLIENT_DATE_KEY = "device-client-date";
    public static String SECRET_TOKEN_KEY = "secret-token";
    public static String CUSTOMER_USER_ID_KEY = "customer-user-id";

    public static String OS_NAME = "android";

    public static String SDK_VERSION_VALUE = "2.3.2";

    public static String SDK_TYPE_VALUE = "video-sdk";

    public Map<String, String> headers = new HashMap<>();

    public RequestHeaders(Context context) {
        // On Android, getDeviceId requires the READ_PHONE_STATE permission and throws
        // SecurityException without it.
        String deviceImei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        // A null value, one of 10 characters or fewer, or one that is not readable as a long is
        // replaced by the stored fallback id.
        if (!isValidImei(deviceImei))
            deviceImei = PreferenceStore.getInstance(context).getFallbackDeviceId();

        String developerKey = TokenProvider.getInstance().getDeveloperKey(context);
        String appUserId = PreferenceStore.getInstance(context).getString("app-user-id");

        headers.put(SDK_VERSION_KEY, SDK_VERSION_VALUE);
        headers.put(DEVELOPER_KEY_NAME, developerKey);
        headers.put(DEVICE_MODEL_KEY, deviceModel());
        // Example: for id 358240051111110, package com.example.app and direct mode on, the value
        // is the id, then the package name, then the seed number, then "direct".
        headers.put(DEVICE_IMEI_KEY, deviceImei + context.getPackageName()
                + seedFrom(PreferenceStore.getInstance(context).getSeedSource()) + (RequestHeaders.isDirectEnabled(context) ? "direct" : ""));
        headers.put(DEVICE_OS_KEY, OS_NAME);
        headers.put(DEVICE_OS_VERSION_KEY, String.valueOf(Build.VERSION.SDK_INT));
        headers.put(APP_PACKAGE_NAME_KEY, context.getPackageName());
        // Milliseconds since the epoch at the moment the headers are built, not when the request
        // is sent.
        headers.put(DEVICE_CLIENT_DATE_KEY, String.valueOf(System.currentTimeMillis()));
        headers.put(SECRET_TOKEN_KEY, secretToken(context));

        headers.put(SDK_TYPE_KEY, SDK_TYPE_VALUE);

        // The customer id header is added only after setAppUserId has stored a value.
        if (appUserId != null)
            headers.put(CUSTOMER_USER_ID_KEY, appUserId);
    }

    /**
     * Sums the character codes of base and returns the first nextInt of a Random seeded with that
     * sum. For "ab" the seed is 97 + 98 = 195, and any anagram gives the same number. An empty
     * base gives seed 0, and a null base throws.
     */
    private int seedFrom(String base) {
        int res = 0;

        for (int i = 0; i < base.length(); ++i) {
            res += base.charAt(i);
        }

        Random ran = new Random(res);

        return ran.nextInt();
    }

    /**
     * Accepts exactly what Long.parseLong reads: an optional sign followed by digits within the
     * long range. Spaces and decimal points are rejected.
     */
    private boolean isNumeric(String str) {
        try {
            long i = Long.parseLong(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    private boolean isValidImei(String imei) {
        if (imei == null)
            return false;

        if (imei.length() <= 10 || !isNumeric(imei))
            return false;

        return true;
    }

    private String secretToken(Context context) {
        return "YOUR_SECRET_TOKEN";
    }

    /**
     * Returns the consumer friendly device name
     */
    public String deviceModel() {
        String manufacturer = Build.MANUFACTURER;

        String model = Build.MODEL;
        // startsWith is case-sensitive. With manufacturer "acme" and model "X1" the result is
        // "Acme X1"; with model "acme X1" it is "Acme X1" taken from the model alone.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character. Null or empty input gives an empty string, and a
     * string already starting with an upper-case letter comes back unchanged.
     */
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

    public static boolean isDirectEnabled(Context context) {
        return PreferenceStore.getInstance(context).isDirectEnabled();
    }

    public static void setDirectEnabled(boolean value, Context context) {
        PreferenceStore.getInstance(context).setDirectEnabled(Boolean.valueOf(value));
    }
}
