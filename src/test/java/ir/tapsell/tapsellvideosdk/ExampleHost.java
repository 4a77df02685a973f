/*
 * Runs the SDK end to end as a host app would and prints what comes back. It initialises with a
 * developer key, sets the user id, asks whether an ad is available, then shows one and reads the
 * flags and award from the result intent. It then opens Router with a type extra in its own
 * activity, lets AndroidHost watch the ad there, and prints the message Router passed to
 * UnityPlayer. Each asynchronous step is driven by AndroidHost until its answer arrives.
 */
package ir.tapsell.tapsellvideosdk;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

/**
 * The start: a host app using the SDK, then Unity using it through Router. Run by
 * `mvn -q test -Dtest=ExampleHost`; HostFixture starts the ad stand-in and the host activity.
 */
public class ExampleHost extends HostFixture {

    @Test
    public void run() throws Exception {
        System.out.println("host: ad server at " + server.base());
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("example-developer-key", host);
        sdk.setAppUserId("player-42");
        // Two slots so the lambda can write both flags. Slot 0 stays null until the callback runs,
        // and that null is what runUntil waits on.
        final Boolean[] availability = new Boolean[2];
        sdk.checkCtaAvailability(host, 0, DeveloperInterface.VideoPlay_TYPE, (connected, available) -> {
            availability[0] = connected;
            availability[1] = available;
        });
        androidHost.runUntil("the availability answer", () -> availability[0] != null);
        System.out.println("host: connected " + availability[0] + ", available " + availability[1]);

        sdk.showNewVideo(host, DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE, 0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.watchAd();
        Intent result = androidHost.result;
        // The defaults of false and -1 make a missing extra show up in the printed line instead of
        // throwing.
        System.out.println("host: result " + androidHost.resultCode
                + ": connected " + result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, false)
                + ", available " + result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, false)
                + ", award " + result.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, -1));

        // Router reads the ad type from its type extra, as the host's showNewVideo call gets it as
        // an argument.
        Intent unityStart = new Intent(host, Router.class).putExtra("type", DeveloperInterface.VideoPlay_TYPE);
        AndroidHost unity = new AndroidHost(Robolectric.buildActivity(Router.class, unityStart).setup());
        unity.watchAd();
        System.out.println("unity: got \"" + UnityPlayer.lastMessage + "\"");
        unity.close();
    }
}
