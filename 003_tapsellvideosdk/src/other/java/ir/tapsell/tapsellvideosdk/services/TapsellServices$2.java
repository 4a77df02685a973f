package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.BasicSuggestionFinalState;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

/**
 * Suggestion request shared by show ("4") and award ("3") requests.
 */
class TapsellServices$2 extends HttpRequestSample<Void, String> {
    final  TapsellServices          this$0;
    final  Integer                  ctaType;
    final  String                   requestType;
    final  ServiceSimpleCallback    callback;

    TapsellServices$2(TapsellServices this$0, String url, Map params,
                      String postBody, Context context, Integer ctaType,
                      String requestType,
                      ServiceSimpleCallback callback) {

        super(url, params, postBody, context);
        this.this$0 = this$0;
        this.ctaType = ctaType;
        this.requestType = requestType;
        this.callback = callback;
    }

    @Override
    public String failed(int errCode, Void _this) {
        // The error code travels as a string, and postProcess parses it back with
        // Integer.parseInt.
        return errCode + "";
    }

    @Override
    public String successfull(String jsonSuggestions, Void _this) {
        return jsonSuggestions;
    }

    @Override
    public void postProcess(boolean isOk, String jsonModel) {
        super.postProcess(isOk, jsonModel);

        // Cleared on both success and failure, since a suggestion request outdates any cached
        // availability.
        PreferenceStore.getInstance(context).removeCachedAvailability(ctaType);

        if (isOk) {
            Gson gson = new Gson();
            SuggestionsListResponse suggestionsListResponse = gson.fromJson(jsonModel, SuggestionsListResponse.class);

            if (suggestionsListResponse.getSelectDirectAdRandomly() != null && suggestionsListResponse.getSelectDirectAdRandomly())
                suggestionsListResponse.shuffleSuggestions();

            suggestionsListResponse.initSuggestions();

            // Every suggestion starts as NOT_SHOWN. Suggestions removed by filtering then get
            // their own state.
            SuggestionFinalStatesRequest suggestionFinalStatesRequest = suggestionsListResponse.extractFinalState(BasicSuggestionFinalState.NOT_SHOWN);

            suggestionFinalStatesRequest.updateFilteredSuggestionsState(suggestionsListResponse.filter(context).getFilteredSuggestions());

            // Only the show request replaces the stored report. The earlier report is sent with it
            // in TapsellServices.
            if(requestType.equals("4")) {
                PreferenceStore.getInstance(context).clearFinalStatesRequest();
                PreferenceStore.getInstance(context).saveFinalStatesRequest(suggestionFinalStatesRequest);
            }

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
