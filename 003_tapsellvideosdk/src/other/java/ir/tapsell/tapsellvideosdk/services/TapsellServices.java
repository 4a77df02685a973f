package ir.tapsell.tapsellvideosdk.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.models.report.UserExtraInfo;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TapsellServices {

    private static TapsellServices instance;

    public static TapsellServices getInstance() {
        if (instance == null)
            instance = new TapsellServices();

        return instance;
    }

    /**
     * Availability query with request type "2". A null type is sent as 3, the default video type.
     */
    public void fetchAvailability(final Context context, final Integer minimumAmount,
                                  final Integer type, final CheckCtaAvailabilityResponseHandler responseHandler) {
        final Map params = new HashMap();

        if (minimumAmount != null)
            params.put("minimumAward", minimumAmount);

        params.put("requestType", "2");

        if (type != null)
            params.put("type", type);
        else
            params.put("type", 3);

        PreferenceStore store = PreferenceStore.getInstance(context);
        Map debugParams = store.getRequestParams();
        // Stored request params are added last, so they override the keys set above.
        params.putAll(debugParams);

        TapsellServices$1 request = new TapsellServices$1(this, "https://api.videoads.example/api/v1/suggestions/", params,
                "POST_BODY", context, responseHandler, type);
        HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
    }

    public void requestSuggestions(Integer minimumAmount, Activity context, Map<String, Object> suggestionRequest, String requestType, Integer type, final ServiceSimpleCallback callback) {
        // Without phone-state permission the callback fails at once, with no error code, and no
        // request is made.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            callback.onResponse(false, null, null, null, null);
        } else {
            Map params = new HashMap();

            if (minimumAmount != null)
                params.put("minimumAward", minimumAmount);

            params.put("userExtraInfo", UserExtraInfo.getInstance(context));

            // The caller's map overrides minimumAward and userExtraInfo. Without a map, an empty
            // "doneSuggestions" list is sent.
            if (suggestionRequest != null)
                params.putAll(suggestionRequest);
            else
                params.put("doneSuggestions", new ArrayList<>());

            // Set after putAll, so the caller's map cannot override requestType.
            params.put("requestType", requestType);

            if(requestType.equals("3"))
                params.put("toGetAward", true);

            if (type != null)
                params.put("type", type);

            SuggestionFinalStatesRequest suggestionFinalStatesRequest = PreferenceStore.getInstance(context).getFinalStatesRequest();
            // The stored final-state report goes out only with show requests. TapsellServices$2
            // then replaces it with the new one.
            if (suggestionFinalStatesRequest != null && requestType.equals("4"))
                params.put("finalStatesRequest", suggestionFinalStatesRequest);

            TapsellServices$2 request = new TapsellServices$2(this, "https://api.videoads.example/api/v1/suggestions/", params,
                    "POST_BODY", context, type, requestType, callback);

            HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
        }
    }
}
