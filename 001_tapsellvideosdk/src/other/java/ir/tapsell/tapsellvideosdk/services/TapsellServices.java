/*
 * Singleton that turns SDK calls into POST requests to the suggestions endpoint and turns the
 * replies into callbacks. Each method builds a parameter map (minimum award, type, request type,
 * done suggestions from preferences) and passes an HttpRequestSample to HttpConnectionHelper. On a
 * successful reply, the JSON is parsed with Gson, shuffled when the server asks for it, then
 * initialised and filtered for this device. fetchCtaAvailability caches the availability in
 * PrefsHelper for DeveloperInterface.checkCtaAvailability. fetchSuggestions hands the first
 * remaining suggestion and the coin amounts to the caller, which DirectAdMiddleActivity uses with
 * request types "4" and "3".
 */
package ir.tapsell.tapsellvideosdk.services;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.availability.CtaAvailability;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.report.UserExtraInfo;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * used to manage relation between sdk and server for each request we need
 */

public class TapsellServices
{
    private static TapsellServices instance;

    /**
     * Lazy and unsynchronised; the instance holds no state, so all calls share it.
     */
    public static TapsellServices getInstance()
    {
        if (instance == null)
        {
            instance = new TapsellServices();
        }
        return instance;
    }

    /**
     * asks the server whether a suggestion is available and reports the result to the handler
     */
    public void fetchCtaAvailability(final Context context, Integer minAward, Integer type, final CheckCtaAvailabilityResponseHandler handler)
    {
        // minimumAward is sent only when given; the type falls back to VideoPlay_TYPE below.
        Map paramsMap = new HashMap<>();
        if (minAward != null)
        {
            paramsMap.put("minimumAward", minAward);
        }
        paramsMap.put("requestType", "2");
        if (type != null)
        {
            paramsMap.put("type", type);
        }
        else
        {
            paramsMap.put("type", DeveloperInterface.VideoPlay_TYPE);
        }
        // Added last, so any same-named key from preferences replaces the values put above.
        paramsMap.putAll(PrefsHelper.getInstance(context).getDoneSuggestions());
        HttpRequestSample httpRequestSample = new HttpRequestSample<Void, String>("https://api.adservice.example/api/v1/suggestions/", paramsMap, "POST_BODY", context)
        {
            @Override
            public String failed(int responseCode, Void note)
            {
                // A failure yields null output; the failure branch below does not read it.
                return null;
            }

            @Override
            public String successfull(String output, Void note)
            {
                return output;
            }

            @Override
            public void postPorcess(boolean result, String output)
            {
                super.postPorcess(result, output);
                if (result)
                {
                    SuggestionsListResponse suggestionsListResponse = new Gson().fromJson(output, SuggestionsListResponse.class);
                    // A null flag counts as false; shuffling happens before init and filter, so
                    // the list keeps the shuffled order.
                    if (suggestionsListResponse.getSelectDirectAdRandomly() != null && suggestionsListResponse.getSelectDirectAdRandomly())
                    {
                        suggestionsListResponse.shuffleSuggestions();
                    }
                    suggestionsListResponse.initSuggestions();
                    suggestionsListResponse.filter(context);
                    // Cached as connected=true, with available true only when at least one
                    // suggestion survives filtering; the same values go to the handler.
                    PrefsHelper.getInstance(context).setCtaAvailableState(new CtaAvailability(true, suggestionsListResponse.getSuggestions().size() > 0));
                    handler.onResponse(true, suggestionsListResponse.getSuggestions().size() > 0);
                }
                else
                {
                    // Cleared so the next availability check goes to the server instead of using
                    // an outdated answer.
                    PrefsHelper.getInstance(context).clearCtaAvailableState();
                    handler.onResponse(false, false);
                }
            }
        };
        HttpConnectionHelper.getInstance().makeHttpConnection(httpRequestSample, context);
    }

    public void fetchSuggestions(Integer minAward, final Activity activity, Map<String, Object> doneSuggestions, String requestType, Integer type, final ServiceSimpleCallback callback)
    {
        Map paramsMap = new HashMap();
        if (minAward != null)
        {
            paramsMap.put("minimumAward", minAward);
        }
        paramsMap.put("userExtraInfo", UserExtraInfo.getInstance(activity));
        // With no done suggestions, an empty "doneSuggestions" list is still sent.
        if (doneSuggestions != null)
        {
            paramsMap.putAll(doneSuggestions);
        }
        else
        {
            paramsMap.put("doneSuggestions", new ArrayList<String>());
        }
        paramsMap.put("requestType", requestType);
        // Only request type "3", the award request, also sends toGetAward=true.
        if (requestType.equals("3"))
        {
            paramsMap.put("toGetAward", true);
        }
        if (type != null)
        {
            paramsMap.put("type", type);
        }
        HttpRequestSample httpRequestSample = new HttpRequestSample<Void, String>("https://api.adservice.example/api/v1/suggestions/", paramsMap, "POST_BODY", activity)
        {
            @Override
            public String failed(int errorCode, Void someVoid)
            {
                // The error code is returned as text; the failure branch of postPorcess parses it
                // back with Integer.parseInt.
                return errorCode + "";
            }

            @Override
            public String successfull(String response, Void someVoid)
            {
                return response;
            }

            @Override
            public void postPorcess(boolean result, String output)
            {
                super.postPorcess(result, output);
                // Any suggestion response, success or failure, drops the cached availability, so
                // the next checkCtaAvailability asks the server again.
                PrefsHelper.getInstance(context).clearCtaAvailableState();
                if (result)
                {
                    SuggestionsListResponse suggestionsListResponse = new Gson().fromJson(output, SuggestionsListResponse.class);
                    if (suggestionsListResponse.getSelectDirectAdRandomly() != null && suggestionsListResponse.getSelectDirectAdRandomly())
                    {
                        suggestionsListResponse.shuffleSuggestions();
                    }
                    suggestionsListResponse.initSuggestions();
                    suggestionsListResponse.filter(activity);
                    if (suggestionsListResponse.getSuggestions().size() == 0)
                    {
                        // No suggestion left after filtering: the item is null but the coin
                        // amounts are still passed; DirectAdMiddleActivity treats a null item as
                        // no content.
                        callback.onResponse(true, null, null, suggestionsListResponse.getUserTapCoinAmount(), suggestionsListResponse.getAwardedCoin());
                    }
                    else
                    {
                        // Only the first suggestion, after any shuffle and filter, goes to the
                        // caller.
                        SuggestedCallToActionsItem suggestedItem = (SuggestedCallToActionsItem) suggestionsListResponse.getSuggestions().get(0);
                        callback.onResponse(true, null, suggestedItem, suggestionsListResponse.getUserTapCoinAmount(), suggestionsListResponse.getAwardedCoin());
                    }
                }
                else
                {
                    // On failure, only the parsed error code is given; the item and both coin
                    // values are null.
                    callback.onResponse(false, Integer.parseInt(output), null, null, null);
                }
            }
        };
        HttpConnectionHelper.getInstance().makeHttpConnection(httpRequestSample, activity);
    }
}
