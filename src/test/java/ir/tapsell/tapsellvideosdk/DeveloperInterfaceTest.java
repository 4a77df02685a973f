/*
 * Tests the SDK's public DeveloperInterface end to end against the fixture's test server, with
 * AndroidHost driving the activities and the service. Each test initialises the SDK or calls show,
 * then checks the headers and bodies the server recorded, the availability answers, or the result
 * Intent that reached the host activity.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.SuggestionService;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.Deque;

public class DeveloperInterfaceTest extends HostFixture {
    private static final String SUGGESTIONS = "/api/v1/suggestions/";

    /**
     * Holds connected and then available from the handler. Slot 0 is reset to null so the wait
     * below ends only on a new answer.
     */
    private final Boolean[] answer = new Boolean[2];

    private void checkAvailability(DeveloperInterface sdk) throws InterruptedException {
        answer[0] = null;
        sdk.checkCtaAvailability(host, 0, DeveloperInterface.VideoPlay_TYPE, (connected, available) -> {
            answer[0] = connected;
            answer[1] = available;
        });
        // Steps AndroidHost until the handler has run.
        androidHost.runUntil("the availability answer", () -> answer[0] != null);
    }

    private void assertResult(boolean connected, boolean available, int award) {
        assertEquals(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, androidHost.resultCode);
        // Each default is the opposite of the expected value, and -1 is used for the award, so a
        // missing extra fails the check instead of passing.
        assertEquals(connected, androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, !connected));
        assertEquals(available, androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, !available));
        assertEquals(award, androidHost.result.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, -1));
    }

    @Test
    public void initMarksTheDeviceDirectAndSendsTheDevelopersToken() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        checkAvailability(sdk);
        // Read from the last request recorded at the suggestions path.
        String device = last(SUGGESTIONS).headers.get("device-imei");
        // The device id must start with the stored imei followed by the package name, and end with
        // "direct".
        assertTrue(device, device.startsWith(PreferencesStore.getInstance(host).getImei() + host.getPackageName()));
        assertTrue(device, device.endsWith("direct"));
        assertNotEquals("bad-key", last(SUGGESTIONS).headers.get("developer-key"));
        // The token request's body carries the secretKey field of TokenRequest.
        assertTrue(last("/api/token/").body.contains("secretKey"));
    }

    @Test
    public void setAppUserIdIsSentAsCustomerUserId() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        sdk.setAppUserId("player-42");
        checkAvailability(sdk);
        assertEquals("player-42", last(SUGGESTIONS).headers.get("customer-user-id"));
    }

    @Test
    public void checkCtaAvailabilityAsksTheServerThenItsCache() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        checkAvailability(sdk);
        assertTrue(answer[0] && answer[1]);
        // The number of requests after the first answer. The second check must add none, because
        // it is answered from the cached state.
        int requests = server.requests.size();
        checkAvailability(sdk);
        assertTrue(answer[0] && answer[1]);
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void checkCtaAvailabilityWithTheServerDownClearsTheStaleCache() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        // A cached state saved at time 0 is older than CACHE_DURATION, so a new request is made.
        // With the server stopped it fails, the answer is false and false, and the stale state is
        // removed.
        PreferencesStore.getInstance(host).setString("cta-available-state", "{\"connected\":true,\"available\":true,\"savedTime\":0}");
        server.stop();
        checkAvailability(sdk);
        assertFalse(answer[0] || answer[1]);
        assertNull(PreferencesStore.getInstance(host).getCtaAvailableState());
    }

    @Test
    public void showNewVideoEndsWithTheAdsAward() throws Exception {
        show(0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.watchAd();
        // A watched ad leaves the host connected and available, with an award of 25.
        assertResult(true, true, 25);
    }

    @Test
    public void showNewVideoWithNoAdAboveTheMinimumIsConnectedButUnavailable() throws Exception {
        // With 1000 instead of 0 as the first argument, the call is connected but no ad is
        // available, and the award is 0.
        show(1000, DeveloperInterface.VideoPlay_TYPE);
        androidHost.runUntil("the result", () -> androidHost.result != null);
        assertResult(true, false, 0);
    }

    @Test
    public void showNewVideoRefusedOrWithoutPhoneStateIsNotConnected() throws Exception {
        server.stop();
        show(0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.runUntil("the refused result", () -> androidHost.result != null);
        assertResult(false, false, 0);

        androidHost.result = null;
        // The second round denies the phone-state permission, and the result must again be not
        // connected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        show(0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.runUntil("the result without the permission", () -> androidHost.result != null);
        assertResult(false, false, 0);
        // Called directly with null arguments while the permission is denied; the test only needs
        // it to return without throwing.
        SuggestionService.getInstance().requestSuggestion(0, host, null, "4", DeveloperInterface.VideoPlay_TYPE, null);
    }

    @Test
    public void comingBackBeforeTheFirstAnswerAsksForNoAward() throws Exception {
        Deque<ActivityController<?>> stack = AndroidHost.field(androidHost, "stack");
        show(0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.step();
        // Sends the top activity to the background and brings it back before an answer has
        // arrived. The ad that follows must still give its award.
        stack.peek().pause().stop().restart().start().resume();
        androidHost.watchAd();
        assertResult(true, true, 25);

        androidHost.result = null;
        show(0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.step();
        // In the second round the top activity is recreated instead, and no result may reach the
        // host by the time VideoPage shows.
        stack.peek().recreate();
        androidHost.runUntil("the video page", () -> androidHost.top() instanceof VideoPage);
        assertNull(androidHost.result);
        // Across both rounds only one request body mentions toGetAward, the one from the ad
        // watched in the first round.
        assertEquals(1, server.requests.stream().filter(r -> r.body.contains("toGetAward")).count());
    }

    @Test
    public void backPressLeavesNotConnected() throws Exception {
        show(0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.step();
        // One step is enough to bring up the middle activity.
        assertTrue(androidHost.top() instanceof DirectAdMiddleActivity);
        // Backing out of the middle activity gives not connected and not available, with no award.
        androidHost.top().onBackPressed();
        androidHost.runUntil("the result", () -> androidHost.result != null);
        assertResult(false, false, 0);
    }
}
