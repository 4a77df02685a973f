/*
 * Keeps a list of per-suggestion final states and lets callers change entries by suggestion id:
 * one entry at a time for extra info or the selected mark, or a whole batch for the filtered mark.
 * The getter and setter hand over the list object itself, so the update methods act on whatever
 * list was last set.
 */
package ir.tapsell.tapsellvideosdk.services.models.suggestionreport;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SuggestionFinalStatesRequest implements NoProguard {
    private List<BasicSuggestionFinalState> states = new ArrayList<BasicSuggestionFinalState>();

    /**
     * Only the first entry whose id equals sid gets the key and value; an id with no entry changes
     * nothing.
     */
    public void updateSuggestionExtraInfo(UUID sid, String key, String value) {
        for (BasicSuggestionFinalState suggestionFinalState : this.states) {
            if (suggestionFinalState.getSuggestionId().equals(sid)) {
                suggestionFinalState.getExtraInfo().put(key, value);
                break;
            }
        }
    }

    public void updateDoingSuggestion(UUID sid) {
        for (BasicSuggestionFinalState suggestionFinalState : this.states) {
            if (suggestionFinalState.getSuggestionId().equals(sid)) {
                suggestionFinalState.setState(BasicSuggestionFinalState.SELECTED);
                break;
            }
        }
    }

    /**
     * Unlike the single-id updates, this marks every entry whose id appears in the list and does
     * not stop at the first match.
     */
    public void updateFilteredSuggestionsState(List<UUID> filteredSuggestions) {
        for (BasicSuggestionFinalState suggestionFinalState : this.states) {
            if (filteredSuggestions.contains(suggestionFinalState.getSuggestionId()))
                suggestionFinalState.setState(BasicSuggestionFinalState.FILTERED);
        }
    }

    public List<BasicSuggestionFinalState> getStates() {
        return this.states;
    }

    public void setStates(List<BasicSuggestionFinalState> states) {
        this.states = states;
    }
}
