/*
 * Holds the server's suggestion-list response and prepares its offers for display. After Gson
 * fills it, initSuggestions must run so each item parses its rule strings before filtering. filter
 * then removes, in place, the items whose preCheck fails and returns their IDs, and
 * shuffleSuggestions reorders the rest. extractFinalState turns whatever is currently in the list
 * into one state record per item, so offers removed by filter are not included.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SuggestionsListResponse extends ProfileStatusResponse implements NoProguard {

    @SerializedName("suggestions")
    private List<SuggestedCallToActionsItem> suggestions;


    @SerializedName("ctaDisabled")
    private Boolean ctaDisabled;

    @SerializedName("ctaDisabledMessage")
    private String ctaDisabledMessage;

    @SerializedName("awardedCoin")
    private Integer awardedCoin;

    @SerializedName("selectDirectAdRandomly")
    private Boolean selectDirectAdRandomly;


    /**
     * Starts with an empty list, so the loops below see an empty list rather than null when no
     * list has been set.
     */
    public SuggestionsListResponse() {
        setSuggestions(new ArrayList<SuggestedCallToActionsItem>());
    }


    public List<SuggestedCallToActionsItem> getSuggestions() {
        return suggestions;
    }


    /**
     * Gives every current suggestion the same reason code. For example, three suggestions and
     * reason 5 yield three entries, each with state 5.
     */
    public SuggestionFinalStatesRequest extractFinalState(Integer stateReason) {
        SuggestionFinalStatesRequest states = new SuggestionFinalStatesRequest();
        states.setStates(new ArrayList<>());
        for (SuggestedCallToActionsItem suggestion : suggestions) {
            states.getStates().add(suggestion.extractSuggestionFinalState(stateReason));
        }
        return states;
    }

    /**
     * Depends on initSuggestions having run, since preCheck reads the parsed preCheckStrategy. For
     * example, if the second of three suggestions fails, the list keeps two and the result holds
     * that second ID.
     */
    public SuggestionFilterResult filter(Context context) {
        SuggestionFilterResult result = new SuggestionFilterResult();
        Iterator<SuggestedCallToActionsItem> iterator = suggestions.iterator();
        while (iterator.hasNext()) {
            SuggestedCallToActionsItem next = iterator.next();
            boolean preCheck = next.preCheck(context);
            if (!preCheck) {
                result.getSuggestionIds().add(next.getSuggestionId());
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        return result;
    }

    public void shuffleSuggestions() {
        // Seeded with the current time in milliseconds, so calls made at different times normally
        // give different orders.
        Collections.shuffle(suggestions, new Random(new Date().getTime()));
    }

    public void setSuggestions(List<SuggestedCallToActionsItem> callToActions) {
        this.suggestions = callToActions;
    }

    public void initSuggestions() {
        for (SuggestedCallToActionsItem suggestion : suggestions) {
            suggestion.init();
        }
    }

    /**
     * Scans availableProductItems, a field not declared in this class and so inherited from
     * ProfileStatusResponse, for an exact SKU match; it returns false when nothing matches.
     */
    public boolean containsProduct(String productSkuId) {
        for (AvailableProductItem availableProductItem : availableProductItems) {
            if(availableProductItem.getSku().equals(productSkuId)) {
                return true;
            }
        }
        return false;
    }


    public Boolean getCtaDisabled() {
        return ctaDisabled;
    }

    public void setCtaDisabled(Boolean ctaDisabled) {
        this.ctaDisabled = ctaDisabled;
    }

    public String getCtaDisabledMessage() {
        return ctaDisabledMessage;
    }

    public void setCtaDisabledMessage(String ctaDisabledMessage) {
        this.ctaDisabledMessage = ctaDisabledMessage;
    }

    public Integer getAwardedCoin() {
        return awardedCoin;
    }

    public void setAwardedCoin(Integer awardedCoin) {
        this.awardedCoin = awardedCoin;
    }

    public Boolean getSelectDirectAdRandomly() {
        return selectDirectAdRandomly;
    }

    public void setSelectDirectAdRandomly(Boolean selectDirectAdRandomly) {
        this.selectDirectAdRandomly = selectDirectAdRandomly;
    }

}
