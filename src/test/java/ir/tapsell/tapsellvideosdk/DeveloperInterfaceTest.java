package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

public class DeveloperInterfaceTest extends HostFixture {

    @Test
    public void showNewVideoEndsWithTheAdsAward() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        sdk.showNewVideo(host, DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE, 0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.runUntil("the video page", () -> androidHost.top() instanceof VideoPage);
        androidHost.watchVideo(androidHost.top(), 10000, 6000);
        androidHost.runUntil("the end screen", () -> AndroidHost.<View>field(androidHost.top(), "endLayout").getVisibility() == View.VISIBLE);
        AndroidHost.<View>field(androidHost.top(), "endCloseButton").performClick();
        androidHost.runUntil("the result", () -> androidHost.result != null);
        assertEquals(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, androidHost.resultCode);
        assertTrue(androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, false));
        assertTrue(androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, false));
        assertEquals(25, androidHost.result.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, -1));
    }
}
