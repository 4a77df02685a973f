/*
 * Checks the rules that decide which stored records count as done, which fetched suggestions are
 * shown, and how a service link is started. The first test seeds PreferencesStore with records of
 * three kinds, then checks which ids the next suggestions request sends and which records remain.
 * The second shows type 7 twice around a package upgrade, and checks that the second request
 * reports the first show's filtered states. The third selects a start type 2 suggestion by hand
 * and expects the matching service to be started.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.BasicSuggestionFinalState;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.List;

public class SuggestionRulesTest extends HostFixture {
    private static final String SUGGESTIONS = "/api/v1/suggestions/";

    @Test
    public void doneSuggestionsAreSentAndRemovedAfterSuccess() throws Exception {
        PreferencesStore prefs = PreferencesStore.getInstance(host);
        // The records are of three kinds: an always-ok id, ids tied to a package that is installed
        // or missing, and ids whose duration has passed (-1000) or not (60000).
        prefs.addAlwaysOkId("always-ok");
        prefs.addCheckPackage("installed", "com.example.chat");
        prefs.addCheckPackage("missing", "com.example.missing");
        prefs.addDurationPassed("passed", -1000);
        prefs.addDurationPassed("running", 60000);
        install("com.example.chat", 1);
        show(0, DeveloperInterface.VideoPlay_TYPE);
        // Reaching VideoPage means the suggestions answer has been handled. The checks below rely
        // on the request having been sent and the stored records updated by then.
        androidHost.runUntil("the video page", () -> androidHost.top() instanceof VideoPage);

        String sent = JsonParser.parseString(last(SUGGESTIONS).body).getAsJsonObject().get("doneSuggestions").toString();
        for (String id : List.of("always-ok", "installed", "passed"))
            assertTrue(sent, sent.contains("\"" + id + "\""));
        // The missing package and the unexpired duration keep those two ids out of
        // doneSuggestions.
        assertFalse(sent, sent.contains("missing") || sent.contains("running"));
        // Sent records are dropped once the request succeeds; only those whose rule is not yet met
        // remain for a later request.
        assertTrue(prefs.getAlwaysOkIds().isEmpty());
        assertEquals(List.of("missing"), List.copyOf(prefs.getCheckPackages().keySet()));
        assertEquals(List.of("running"), List.copyOf(prefs.getDurationPassed().keySet()));
    }

    @Test
    public void validationRulesFilterAndAreReportedFilteredInTheNextShow() throws Exception {
        install("com.example.chat", 1);
        install("com.example.game", 2);
        // With the game at version 2, every type 7 suggestion is filtered out, so the result says
        // not available.
        show(0, 7);
        androidHost.runUntil("the result", () -> androidHost.result != null);
        // The default of true makes a missing extra fail this assertion too.
        assertFalse(androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, true));

        // After the game is upgraded to version 3, the second show lets its suggestion through,
        // which opens its landing link.
        install("com.example.game", 3);
        show(0, 7);
        androidHost.runUntil("the game's link", () -> !androidHost.external.isEmpty());
        JsonObject request = JsonParser.parseString(last(SUGGESTIONS).body).getAsJsonObject();
        // The second request carries the final states saved by the first show: two entries, each
        // FILTERED.
        for (com.google.gson.JsonElement state : request.getAsJsonObject("finalStatesRequest").getAsJsonArray("states"))
            assertEquals(BasicSuggestionFinalState.FILTERED, state.getAsJsonObject().get("state").getAsInt());
        assertEquals(2, request.getAsJsonObject("finalStatesRequest").getAsJsonArray("states").size());
        assertEquals(Intent.ACTION_VIEW, androidHost.external.get(0).getAction());
        assertEquals(server.base() + "/landing/game", androidHost.external.get(0).getDataString());
    }

    @Test
    public void serviceLinkAdStartsTheServiceThatAnswersIt() throws Exception {
        ComponentName awardService = new ComponentName("com.example.game", "com.example.game.AwardService");
        // Registers a service in com.example.game with a VIEW filter for http, so the suggestion's
        // http link can resolve to it.
        shadowOf(host.getPackageManager()).addServiceIfNotPresent(awardService);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        shadowOf(host.getPackageManager()).addIntentFilterForService(awardService, filter);
        PreferencesStore.getInstance(host).setDeveloperKey("dev-key-1");
        SuggestedCallToActionsItem item = new Gson().fromJson("{\"suggestionId\":\"6f1c2a9e-3b1d-4c55-9a0e-2d7f5b8c1a06\",\"title\":\"Award\","
                + "\"startType\":2,\"actionOnClick\":\"" + server.base() + "/landing/award\",\"completionStrategy\":\"Always\","
                + "\"suggestionValidationRule\":\"None\"}", SuggestedCallToActionsItem.class);
        item.init();
        // Selects the item directly, with null as its second argument and no video shown. The
        // started service's intent is recorded in external the same way an opened link is.
        item.selectItem(host, null);
        androidHost.runUntil("the award service", () -> !androidHost.external.isEmpty());
        assertEquals(awardService, androidHost.external.get(0).getComponent());
    }
}
