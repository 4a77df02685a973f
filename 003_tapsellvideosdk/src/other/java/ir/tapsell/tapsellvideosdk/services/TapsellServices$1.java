package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.availability.CachedAvailability;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

/**
 * Availability request. It only reports whether any suggestion survives filtering, and caches that
 * answer.
 */
class TapsellServices$1 extends HttpRequestSample<Void, String> {
    final  TapsellServices          this$0;
    final  CheckCtaAvailabilityResponseHandler responseHandler;

    final  Integer                  type;

    TapsellServices$1(TapsellServices this$0, String url, Map params,
                      String postBody, Context context,
                      CheckCtaAvailabilityResponseHandler responseHandler,
                      Integer type) {

        super(url, params, postBody, context);
        this.this$0 = this$0;
        this.responseHandler = responseHandler;
        this.type = type;
    }

    @Override
    public String failed(int errCode, Void _this) {
        // A null result still reaches postProcess, and isOk tells the two cases apart.
        return null;
    }

    @Override
    public String successfull(String jsonSuggestions, Void _this) {
        return jsonSuggestions;
    }

    @Override
    public void postProcess(boolean isOk, String jsonModel) {
        super.postProcess(isOk, jsonModel);

        if (isOk) {
            Gson gson = new Gson();
            SuggestionsListResponse suggestionsListResponse = gson.fromJson(jsonModel, SuggestionsListResponse.class);

            // A null flag means no shuffle.
            if (suggestionsListResponse.getSelectDirectAdRandomly() != null && suggestionsListResponse.getSelectDirectAdRandomly())
                suggestionsListResponse.shuffleSuggestions();

            suggestionsListResponse.initSuggestions();
            // Filtering runs before the count, so the availability answer reflects only
            // suggestions this device can use.
            suggestionsListResponse.filter(context);

            // The cached entry is built without the type, while the failure branch removes by
            // type.
            PreferenceStore.getInstance(context).saveCachedAvailability(new CachedAvailability(Boolean.valueOf(true), Boolean.valueOf(suggestionsListResponse.getSuggestions().size() > 0)));

            responseHandler.onResponse(true, suggestionsListResponse.getSuggestions().size() > 0);
        } else{
            PreferenceStore.getInstance(context).removeCachedAvailability(type);
            responseHandler.onResponse(false, false);
        }
    }
}
