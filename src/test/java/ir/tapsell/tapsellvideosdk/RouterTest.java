/*
 * Checks Router, which forwards its type extra to DirectAdMiddleActivity for a result and turns
 * that result into one UnityPlayer message. Router must also survive being recreated while the ad
 * runs without starting a second ad.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

public class RouterTest extends HostFixture {

    /**
     * Shared setup: it opens Router with type 3 and checks the forward. It then recreates Router
     * and delivers the ad's result code with the given data.
     */
    private void routeResult(Intent data) {
        ActivityController<Router> router = Robolectric.buildActivity(Router.class, new Intent(host, Router.class).putExtra("type", 3)).setup();
        ShadowActivity.IntentForResult started = shadowOf(router.get()).getNextStartedActivityForResult();
        assertEquals(DirectAdMiddleActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.intent.getIntExtra("type", 0));
        // recreated while the ad runs, it waits for that ad's result
        router.recreate();
        // Another started activity here would mean the recreated Router launched the ad again.
        assertNull(shadowOf(router.get()).getNextStartedActivityForResult());
        shadowOf(router.get()).receiveResult(started.intent, DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, data);
    }

    @Test
    public void resultReachesUnityAsFlagsAndAward() {
        routeResult(new Intent().putExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, true)
                .putExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, true)
                .putExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, 25));
        // Connected and available each become t, followed by the award, so true, true and 25 give
        // tt25.
        assertEquals("tt25", UnityPlayer.lastMessage);
    }

    @Test
    public void resultWithoutTheExtrasGivesUnityAnEmptyMessage() {
        routeResult(new Intent().putExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, true));
        // With only the connected flag present, Unity gets an empty message rather than a partial
        // one.
        assertEquals("", UnityPlayer.lastMessage);
    }
}
