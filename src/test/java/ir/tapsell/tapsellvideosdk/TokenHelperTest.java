/*
 * Checks the token path. With no token, the first suggestions request goes out with developer-key
 * bad-key and is refused. The SDK then calls token/initiate and token, repeats the request with
 * the new key, and gets an answer.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import adserver.AdServer;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.ArrayList;
import java.util.List;

public class TokenHelperTest extends HostFixture {

    @Test
    public void teapotRenewsTheTokenAndTheRequestIsRetried() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        final Boolean[] available = new Boolean[1];
        sdk.checkCtaAvailability(host, 0, DeveloperInterface.VideoPlay_TYPE, (connected, isAvailable) -> available[0] = isAvailable);
        androidHost.runUntil("the availability answer", () -> available[0] != null);
        assertEquals(Boolean.TRUE, available[0]);

        List<String> paths = new ArrayList<>();
        for (AdServer.Request request : server.requests)
            paths.add(request.path);
        // The exact list of four paths proves nothing else was sent, and that the retry came only
        // after both token calls.
        assertEquals(List.of("/api/v1/suggestions/", "/api/token/initiate/", "/api/token/", "/api/v1/suggestions/"), paths);
        // The server lowercases header names, hence developer-key in lowercase.
        assertEquals("bad-key", server.requests.get(0).headers.get("developer-key"));
        assertNotEquals("bad-key", server.requests.get(3).headers.get("developer-key"));
        assertNotNull(PreferencesStore.getInstance(host).getToken().getKey());
    }
}
