/*
 * Sends the two kinds of suggestion requests to the service and turns the JSON replies into
 * results. Each builds a parameter map, wraps it in an HttpRequestSample that posts a JSON body,
 * and hands it to HttpConnectionHelper. The reply is parsed by Gson into a
 * SuggestionsListResponse, shuffled when the server asks for it, initialised and filtered against
 * the device before its emptiness or first entry is reported. requestCtaAvailability writes its
 * answer into the cached CtaAvailabilityState that DeveloperInterface reads; requestSuggestion
 * clears that cache on every reply and, for request type "4", saves suggestion final states to
 * send with the next such request.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionUtility;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.availability.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.services.models.report.UserExtraInfo;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.BasicSuggestionFinalState;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SuggestionService {

    private static SuggestionService instance;

    public static SuggestionService getInstance() {
        if (instance == null)
            instance = new SuggestionService();
        return instance;
    }

    /**
     * Asks for suggestions only to learn whether any exist, always with requestType "2". minAward
     * is optional, and type falls back to VideoPlay_TYPE (3). The stored done-suggestions map is
     * merged last, so any key it holds replaces the ones set above.
     */
    public void requestCtaAvailability(final Context context, Integer minAward, Integer type, final CheckCtaAvailabilityResponseHandler responseHandler) {
        Map<String, Object> extraParams = new HashMap<String, Object>();
        if (minAward != null) {
            extraParams.put("minimumAward", minAward);
        }
        extraParams.put("requestType", "2");
        if (type != null)
            extraParams.put("type", type);
        else
            extraParams.put("type", DeveloperInterface.VideoPlay_TYPE);
        extraParams.putAll(PreferencesStore.getInstance(context).getDoneSuggestions());

        // failed returns null, so the failure branch of postProcess has no code to parse and
        // reports (false, false).
        HttpRequestSample req = new HttpRequestSample<Void, String>("https://api.videoads.example/api/v1/suggestions/", extraParams, HttpConnectionUtility.REQUEST_POST_BODY, context) {

            @Override
            public String failed(int responseCode, Void preProc) {
                return null;
            }

            @Override
            public String successfull(String response, Void preProc) {
                return response;
            }

            @Override
            public void postProcess(boolean requestStatus, String response) {
                super.postProcess(requestStatus, response);
                if (requestStatus) {
                    SuggestionsListResponse suggestionsList = new Gson().fromJson(response, SuggestionsListResponse.class);
                    // The flag is a Boolean that may be null; null counts the same as false.
                    if (suggestionsList.getSelectDirectAdRandomly() != null && suggestionsList.getSelectDirectAdRandomly())
                        suggestionsList.shuffleSuggestions();
                    suggestionsList.initSuggestions();
                    // Availability is judged after filter(context), so a reply that has entries
                    // can still report nothing available.
                    suggestionsList.filter(context);
                    // Caches the answer with connected = true; checkCtaAvailability reuses it
                    // while it is fresh.
                    PreferencesStore.getInstance(context).setCtaAvailableState(new CtaAvailabilityState(true, suggestionsList.getSuggestions().size() > 0));
                    responseHandler.onResponse(true, suggestionsList.getSuggestions().size() > 0);
                } else {
                    // A failed request leaves no cache entry, so the next check goes to the
                    // network again.
                    PreferencesStore.getInstance(context).clearCtaAvailableState();
                    responseHandler.onResponse(false, false);
                }
            }

        };

        HttpConnectionHelper.getInstance().makeHttpConnection(req, context);
    }

    /**
     * requestType is a string code: "3" adds toGetAward and "4" exchanges suggestion final states;
     * a null requestType throws NullPointerException. The callback gets (success, error code,
     * first suggestion or null, user coin amount, awarded coin).
     */
    public void requestSuggestion(Integer minReward, Activity parentActivity, Map<String, Object> extraParams, final String requestType, Integer type, final ServiceSimpleCallback callback) {
        // Without READ_PHONE_STATE the header build would fail, so the callback, if any, gets
        // failure with a null code and no request is sent.
        if (ContextCompat.checkSelfPermission(parentActivity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null)
                callback.onResponse(false, null, null, null, null);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        if (minReward != null)
            params.put("minimumAward", minReward);

        params.put("userExtraInfo", UserExtraInfo.getInstance(parentActivity));

        // extraParams is merged after minimumAward and userExtraInfo and can replace them, while
        // requestType, toGetAward and type are put later and override it; with no extraParams an
        // empty doneSuggestions list is sent.
        if (extraParams != null)
            params.putAll(extraParams);
        else
            params.put("doneSuggestions", new ArrayList<>());

        params.put("requestType", requestType);
        if (requestType.equals("3"))
            params.put("toGetAward", true);
        if (type != null)
            params.put("type", type);
        final PreferencesStore preferencesStore = PreferencesStore.getInstance(parentActivity);
        SuggestionFinalStatesRequest finalStatesRequest;
        // Saved final states are sent only with type "4", and only if some were stored earlier.
        if ((finalStatesRequest = preferencesStore.getSuggestionFinalStates()) != null
                && requestType.equals("4"))
            params.put("finalStatesRequest", finalStatesRequest);

        HttpRequestSample<Void, String> req = new HttpRequestSample<Void, String>("https://api.videoads.example/api/v1/suggestions/",
                params, HttpConnectionUtility.REQUEST_POST_BODY, parentActivity) {

            @Override
            public String failed(int responseCode, Void preProc) {
                // The status code is returned as text so that the failure branch of postProcess
                // can parse it back into an Integer.
                return responseCode + "";
            }

            @Override
            public String successfull(String response, Void preProc) {
                return response;
            }

            @Override
            public void postProcess(boolean requestStatus, String response) {
                super.postProcess(requestStatus, response);
                // Any reply, success or failure, clears the cached availability answer, so the
                // next checkCtaAvailability goes to the network.
                PreferencesStore.getInstance(context).clearCtaAvailableState();
                if (requestStatus) {
                    SuggestionsListResponse suggestionsList = new Gson().fromJson(response, SuggestionsListResponse.class);
                    if (suggestionsList.getSelectDirectAdRandomly() != null && suggestionsList.getSelectDirectAdRandomly())
                        suggestionsList.shuffleSuggestions();
                    suggestionsList.initSuggestions();
                    // Final states are extracted before filtering, with NOT_SHOWN as the starting
                    // state, so they also cover entries that filter(context) removes; the ids that
                    // remain after filtering are then passed to updateFilteredSuggestionsState.
                    SuggestionFinalStatesRequest finalStates = suggestionsList.extractFinalState(BasicSuggestionFinalState.NOT_SHOWN);
                    finalStates.updateFilteredSuggestionsState(suggestionsList.filter(context).getSuggestionIds());
                    // The stored states are replaced, not merged, and only for type "4".
                    if (requestType.equals("4")) {
                        preferencesStore.clearSuggestionFinalStates();
                        preferencesStore.saveSuggestionFinalStates(finalStates);
                    }
                    // Only the first suggestion is passed on; an empty list gives null.
                    if (callback != null)
                        callback.onResponse(true, null, suggestionsList.getSuggestions().size() == 0 ? null : suggestionsList.getSuggestions().get(0), suggestionsList.getUserTapCoinAmount(), suggestionsList.getAwardedCoin());
                } else {
                    // response holds the code text from failed; Integer.parseInt throws if it is
                    // null or not numeric.
                    if (callback != null)
                        callback.onResponse(false, Integer.parseInt(response), null, null, null);
                }
            }

        };

        HttpConnectionHelper.getInstance().makeHttpConnection(req, parentActivity);
    }
}
