/*
 * Sends suggestion requests to the ad server through HttpConnectionHelper and turns the JSON
 * replies into callbacks. fetchAvailability posts request type "2" and caches whether any
 * suggestion came back. requestSuggestions posts type "4" (show) or "3" (award), but only when
 * READ_PHONE_STATE is granted. Both reply handlers shuffle the suggestions when the server asks
 * for random selection, then initialize and filter them. Shared state lives in PreferenceStore:
 * the cached availability, and the final-state report that a show reply saves and the next show
 * request sends.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.availability.CachedAvailability;
import ir.tapsell.tapsellvideosdk.services.models.report.UserExtraInfo;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.BasicSuggestionFinalState;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TapsellServices {

    private static TapsellServices instance;

    /**
     * Lazily created shared instance; it holds no state of its own.
     */
    public static TapsellServices getInstance() {
        if (instance == null)
            instance = new TapsellServices();

        return instance;
    }

    public void fetchAvailability(final Context context, final Integer minimumAmount,
                                  final Integer type, final CheckCtaAvailabilityResponseHandler responseHandler) {
        final Map params = new HashMap();

        if (minimumAmount != null)
            params.put("minimumAward", minimumAmount);

        params.put("requestType", "2");

        // A missing type is sent as 3, the same value as VideoPlay_TYPE.
        if (type != null)
            params.put("type", type);
        else
            params.put("type", 3);

        PreferenceStore store = PreferenceStore.getInstance(context);
        Map debugParams = store.getRequestParams();
        // The stored request params are added last, so any of their keys override minimumAward,
        // requestType or type.
        params.putAll(debugParams);

        AvailabilityRequest request = new AvailabilityRequest(this, "https://api.videoads.example/api/v1/suggestions/", params,
                "POST_BODY", context, responseHandler, type);
        HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
    }

    public void requestSuggestions(Integer minimumAmount, Activity context, Map<String, Object> suggestionRequest, String requestType, Integer type, final ServiceSimpleCallback callback) {
        // Without the phone state permission no request is made, and the callback gets a failure
        // with every other value null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            callback.onResponse(false, null, null, null, null);
        } else {
            Map params = new HashMap();

            if (minimumAmount != null)
                params.put("minimumAward", minimumAmount);

            params.put("userExtraInfo", UserExtraInfo.getInstance(context));

            // Given entries override minimumAward and userExtraInfo. requestType, toGetAward and a
            // non-null type are put afterwards and win. Without a map, an empty doneSuggestions
            // list is sent.
            if (suggestionRequest != null)
                params.putAll(suggestionRequest);
            else
                params.put("doneSuggestions", new ArrayList<>());

            params.put("requestType", requestType);

            // Only award requests carry toGetAward.
            if(requestType.equals("3"))
                params.put("toGetAward", true);

            if (type != null)
                params.put("type", type);

            SuggestionFinalStatesRequest suggestionFinalStatesRequest = PreferenceStore.getInstance(context).getFinalStatesRequest();
            // The stored final-state report goes out only with show requests. SuggestionsRequest
            // then replaces it with the new one.
            if (suggestionFinalStatesRequest != null && requestType.equals("4"))
                params.put("finalStatesRequest", suggestionFinalStatesRequest);

            SuggestionsRequest request = new SuggestionsRequest(this, "https://api.videoads.example/api/v1/suggestions/", params,
                    "POST_BODY", context, type, requestType, callback);

            HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
        }
    }

    /**
     * Reply handler for availability checks. successfull passes the body through, failed returns
     * null, and postProcess acts on isOk.
     */
    static class AvailabilityRequest extends HttpRequestSample<Void, String> {
        final TapsellServices owner;
        final CheckCtaAvailabilityResponseHandler responseHandler;

        final Integer type;

        AvailabilityRequest(TapsellServices owner, String url, Map params,
                            String postBody, Context context,
                            CheckCtaAvailabilityResponseHandler responseHandler,
                            Integer type) {

            super(url, params, postBody, context);
            this.owner = owner;
            this.responseHandler = responseHandler;
            this.type = type;
        }

        @Override
        public String failed(int errCode, Void preProc) {
            return null;
        }

        @Override
        public String successfull(String jsonSuggestions, Void preProc) {
            return jsonSuggestions;
        }

        @Override
        public void postProcess(boolean isOk, String jsonModel) {
            super.postProcess(isOk, jsonModel);

            if (isOk) {
                Gson gson = new Gson();
                SuggestionsListResponse suggestionsListResponse = gson.fromJson(jsonModel, SuggestionsListResponse.class);

                if (suggestionsListResponse.getSelectDirectAdRandomly() != null && suggestionsListResponse.getSelectDirectAdRandomly())
                    suggestionsListResponse.shuffleSuggestions();

                suggestionsListResponse.initSuggestions();
                suggestionsListResponse.filter(context);

                // Caches connected as true and available as whether any suggestion is in the list.
                // A failure instead removes the cache for this type and reports not connected and
                // not available.
                PreferenceStore.getInstance(context).saveCachedAvailability(new CachedAvailability(Boolean.valueOf(true), Boolean.valueOf(suggestionsListResponse.getSuggestions().size() > 0)));

                responseHandler.onResponse(true, suggestionsListResponse.getSuggestions().size() > 0);
            } else{
                PreferenceStore.getInstance(context).removeCachedAvailability(type);
                responseHandler.onResponse(false, false);
            }
        }
    }

    static class SuggestionsRequest extends HttpRequestSample<Void, String> {
        final TapsellServices owner;
        final Integer ctaType;
        final String requestType;
        final ServiceSimpleCallback callback;

        SuggestionsRequest(TapsellServices owner, String url, Map params,
                           String postBody, Context context, Integer ctaType,
                           String requestType,
                           ServiceSimpleCallback callback) {

            super(url, params, postBody, context);
            this.owner = owner;
            this.ctaType = ctaType;
            this.requestType = requestType;
            this.callback = callback;
        }

        @Override
        public String failed(int errCode, Void preProc) {
            // The error code is returned as text so that postProcess can parse it back with
            // Integer.parseInt into the callback's errorCode.
            return errCode + "";
        }

        @Override
        public String successfull(String jsonSuggestions, Void preProc) {
            return jsonSuggestions;
        }

        @Override
        public void postProcess(boolean isOk, String jsonModel) {
            super.postProcess(isOk, jsonModel);

            // Cached availability for the CTA type is dropped on every reply, whether it succeeded
            // or not.
            PreferenceStore.getInstance(context).removeCachedAvailability(ctaType);

            if (isOk) {
                Gson gson = new Gson();
                SuggestionsListResponse suggestionsListResponse = gson.fromJson(jsonModel, SuggestionsListResponse.class);

                if (suggestionsListResponse.getSelectDirectAdRandomly() != null && suggestionsListResponse.getSelectDirectAdRandomly())
                    suggestionsListResponse.shuffleSuggestions();

                suggestionsListResponse.initSuggestions();

                // A final-state report is built with state NOT_SHOWN and then updated with the
                // suggestions returned by filter.
                SuggestionFinalStatesRequest suggestionFinalStatesRequest = suggestionsListResponse.extractFinalState(BasicSuggestionFinalState.NOT_SHOWN);

                suggestionFinalStatesRequest.updateFilteredSuggestionsState(suggestionsListResponse.filter(context).getFilteredSuggestions());

                // Only show replies replace the stored report, which requestSuggestions sends with
                // the next type "4" request.
                if(requestType.equals("4")) {
                    PreferenceStore.getInstance(context).clearFinalStatesRequest();
                    PreferenceStore.getInstance(context).saveFinalStatesRequest(suggestionFinalStatesRequest);
                }

                // The callback receives the first suggestion, or null when the list is empty, plus
                // the user's coin balance and any awarded coin.
                if(callback != null)
                    callback.onResponse(true, null,
                            suggestionsListResponse.getSuggestions().size() == 0 ? null : suggestionsListResponse.getSuggestions().get(0),
                            suggestionsListResponse.getUserTapCoinAmount(), suggestionsListResponse.getAwardedCoin());
            } else {
                if(callback != null)
                    callback.onResponse(false, Integer.parseInt(jsonModel), null, null, null);
            }
        }
    }
}
