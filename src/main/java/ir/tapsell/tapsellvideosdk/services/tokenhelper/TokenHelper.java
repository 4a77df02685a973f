/*
 * Gets a token from the server in two round trips and later builds request tokens from it.
 * requestInitiation times a POST to the initiation URL. On success it estimates the clock offset,
 * encrypts the developer key and the returned guid into a TokenRequest, and passes that to
 * requestToken. requestToken's success stores an encrypted form of the returned current key with
 * its validity date and the offset, then calls success; a failure at either step calls failed.
 * getToken reads the stored key back and encrypts the developer key with it at offset-adjusted
 * time.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.security.TokenRequest;
import ir.tapsell.tapsellvideosdk.services.models.security.TokenResponse;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TokenHelper {
    private static TokenHelper instance;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static TokenHelper getInstance() {
        if (instance == null)
            instance = new TokenHelper();

        return instance;
    }

    public long calculateTimeDiff(final TokenCallback intentCallback, final Context context, InitiationResponse initiationResponse, long timeStamp) {
        long nowTimeStamp = (new Date()).getTime();

        // Estimates server time minus local time, assuming the server stamped its date halfway
        // through the round trip. Example: start 1000, now 1200, server date 5000 gives 5000 -
        // 1000 - 100 = 3900.
        return initiationResponse.getServerDate() - timeStamp - (nowTimeStamp - timeStamp) / 2;
    }

    private TokenRequest buildTokenRequest(long timeDiff, InitiationResponse initiationResponse, Context context) {
        try {
            TokenCipher tokenCipher = new TokenCipher("YOUR_REQUEST_IV", "YOUR_CIPHER_KEY");

            TokenRequest tokenRequest = new TokenRequest();

            // Local time plus the offset approximates server time. Both fields are encrypted with
            // it and with the 180 from exp_SecondCount.
            long now = (new Date()).getTime() + timeDiff;

            long exp_SecondCount = 60 * 3;

            tokenRequest.setSecretKey(tokenCipher.encrypt(new Date(now), PreferencesStore.getInstance(context).getDeveloperKey(), (int) exp_SecondCount));
            tokenRequest.setGuid(tokenCipher.encrypt(new Date(now), initiationResponse.getGuid() + "", (int) exp_SecondCount));

            return tokenRequest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception during encryption ends here, so the caller gets null instead of a request.
        return null;
    }

    public void requestInitiation(final TokenCallback intentCallback, final Context context) {
        // Taken before the request is built so that calculateTimeDiff measures the full round
        // trip.
        final long driftCorrectStartTimer = (new Date()).getTime();

        Map data = new HashMap();
        final HttpRequestSample httpRequest = new HttpRequestSample<Void, String>(ApiUrls.tokenInitiateUrl(), data, "POST", context) {
            @Override
            public String successfull(String feed, Void aVoid) {
                InitiationResponse initiationResponse = new Gson().fromJson(feed, InitiationResponse.class);

                long timeDiff = calculateTimeDiff(intentCallback, context, initiationResponse, driftCorrectStartTimer);

                TokenRequest tokenRequest = buildTokenRequest(timeDiff, initiationResponse, context);

                requestToken(intentCallback, timeDiff, tokenRequest, context);

                return null;
            }

            @Override
            public String failed(int status, Void aVoid) {
                intentCallback.failed();
                return null;
            }
        };

        HttpConnectionHelper.getInstance().makeHttpConnection(httpRequest, context);
    }

    // the token is stored with its two halves swapped
    protected void saveToken(String encryptToken, String validityDate, long timeDiff, Context context) {
        try {
            // For odd lengths the first part is the shorter one: "abcde" splits into "ab" and
            // "cde" and is saved as "cdeab".
            String firstPart = encryptToken.substring(0, encryptToken.length() / 2);
            String secondPart = encryptToken.substring(encryptToken.length() / 2);

            String savedKey = secondPart + firstPart;

            TokenInfo tokenInfo = new TokenInfo(savedKey, validityDate, timeDiff);

            PreferencesStore.getInstance(context).saveToken(tokenInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String encryptValue(String data, long timeDiff) {
        TokenCipher tokenCipher = new TokenCipher("YOUR_TOKEN_IV", "YOUR_CIPHER_KEY");

        long now = (new Date()).getTime() + timeDiff;

        try {
            return tokenCipher.encrypt(data, now);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void requestToken(final TokenCallback intentCallback, final long timeDiff, TokenRequest tokenRequest, final Context context) {
        Map data = new HashMap();
        data.put("guid", tokenRequest.getGuid());
        data.put("secretKey", tokenRequest.getSecretKey());

        final HttpRequestSample httpRequest = new HttpRequestSample<Void, String>(ApiUrls.tokenUrl(), data, "POST_BODY", context) {
            @Override
            public String successfull(String feed, Void aVoid) {
                TokenResponse tokenResponse = new Gson().fromJson(feed, TokenResponse.class);

                // The current key is encrypted with the offset-adjusted time before it is stored.
                // Success is reported only after saveToken returns.
                String encryptIVData = encryptValue(tokenResponse.getCurrentKey(), timeDiff);

                saveToken(encryptIVData, tokenResponse.getValidityDate(), timeDiff, context);

                intentCallback.success();

                return null;
            }

            @Override
            public String failed(int status, Void aVoid) {
                intentCallback.failed();
                return null;
            }
        };

        HttpConnectionHelper.getInstance().makeHttpConnection(httpRequest, context);
    }

    public String getToken(Context context) {
        TokenInfo tokenInfo = PreferencesStore.getInstance(context).getToken();

        // A missing stored key yields the fixed string "bad-key" instead of a token.
        if (tokenInfo.getKey() == null)
            return "bad-key";

        String key = tokenInfo.getKey();

        // undo the half swap made in saveToken
        int firstPartLength = key.length() % 2 == 0 ? key.length() / 2 : (key.length() / 2) + 1;
        int secondPartLength = key.length() % 2 == 0 ? key.length() / 2 : (key.length() / 2) + 1;

        // Rounding up fits saveToken for either parity. For "cdeab", index 3 gives "ab" and the
        // first 3 chars give "cde", restoring "abcde"; an even "cdab" splits at 2 into "ab" and
        // "cd".
        String firstSavedKey = key.substring(firstPartLength);
        String secondSavedKey = key.substring(0, secondPartLength);

        tokenInfo.setKey(firstSavedKey + secondSavedKey);

        // The restored key is passed as the first TokenCipher argument, where buildTokenRequest
        // and encryptValue pass fixed strings.
        TokenCipher tokenCipher = new TokenCipher(tokenInfo.getKey(), "YOUR_CIPHER_KEY");

        long now = (new Date()).getTime() + tokenInfo.getTimeDiff();

        long exp_SecondCount = 60 * 3;

        try {
            String token = tokenCipher.encrypt(new Date(now), PreferencesStore.getInstance(context).getDeveloperKey(), (int) exp_SecondCount);
            // Line breaks are removed so the token is returned as a single line; null is returned
            // if encryption throws.
            return token.replace("\r\n", "").replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
