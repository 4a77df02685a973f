package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

public class DeveloperInterfaceTest extends HostFixture {

    @Test
    public void showNewVideoEndsWithTheAdsAward() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        sdk.showNewVideo(host, DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE, 0, DeveloperInterface.VideoPlay_TYPE);
        androidHost.watchAd();
        assertEquals(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, androidHost.resultCode);
        assertTrue(androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, false));
        assertTrue(androidHost.result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, false));
        assertEquals(25, androidHost.result.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, -1));
    }
}
