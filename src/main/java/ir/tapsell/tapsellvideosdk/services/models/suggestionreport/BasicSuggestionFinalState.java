/*
 * The state of one suggestion, its id and extra details, in a form that can be set and read.
 */
package ir.tapsell.tapsellvideosdk.services.models.suggestionreport;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.Map;
import java.util.UUID;

/**
 * What became of one suggestion of the last show request, sent back with the next one.
 */
public class BasicSuggestionFinalState implements NoProguard {
    /**
     * The values the state field takes: 0 not shown, 1 filtered, 2 selected.
     */
    public static final int NOT_SHOWN = 0;
    public static final int FILTERED = 1;
    public static final int SELECTED = 2;

    /**
     * Boxed, so it stays null until setState is called.
     */
    private Integer state;
    private UUID suggestionId;
    /**
     * Free-form string pairs sent along with the state.
     */
    private Map<String, String> extraInfo;

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }
}
