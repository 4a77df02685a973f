/*
 * Collects the IDs of suggestions that SuggestionsListResponse.filter removed; the list starts
 * empty and callers append to it through the getter.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SuggestionFilterResult {
    private List<UUID> suggestionIds;

    public SuggestionFilterResult() {
        suggestionIds = new ArrayList<>();
    }

    public List<UUID> getSuggestionIds() {
        return suggestionIds;
    }
}
