package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueueTest extends HostFixture {

    @Test
    public void requestsQueuedBeyondTheWorkersAreAllServed() throws Exception {
        PreferencesStore.getInstance(host).setDeveloperKey("dev-key-1");
        AtomicInteger succeeded = new AtomicInteger();
        for (int i = 0; i < 7; i++) {
            HttpRequestSample<Void, String> request = new HttpRequestSample<Void, String>(ApiUrls.videoExtraClickDoneUrl(),
                    Collections.singletonMap("n", i), "POST_BODY", host) {
                @Override
                public String successfull(String body, Void preProcess) {
                    return body;
                }

                @Override
                public String failed(int responseCode, Void preProcess) {
                    return null;
                }

                @Override
                public void postProcess(boolean success, String body) {
                    if (success && body.equals("{}"))
                        succeeded.incrementAndGet();
                }
            };
            HttpConnectionHelper.getInstance().makeHttpConnection(request, host);
        }
        androidHost.runUntil("every answer", () -> succeeded.get() == 7);
        assertEquals(7, server.requests.stream().filter(r -> r.body.startsWith("{\"n\"")).map(r -> r.body).distinct().count());
    }
}
