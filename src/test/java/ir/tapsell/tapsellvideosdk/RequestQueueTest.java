/*
 * Drives HttpConnectionHelper's queue directly with POSTs to the video extra click report path,
 * each carrying its number n in the body. One test queues seven at once and waits for every
 * success. It then checks that the server saw seven distinct bodies and that HttpService stopped
 * itself. The other test lets only the first body write succeed and expects the request to end as
 * a failure.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpService;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueueTest extends HostFixture {

    /** A numbered request to the click report, whose body comes back as its result. */
    private abstract class NumberedRequest extends HttpRequestSample<Void, String> {
        /**
         * The map of n to the given number is written as the POST body, so every request's body
         * starts with {"n" and differs only by its number.
         */
        NumberedRequest(int n) {
            super(ApiUrls.videoExtraClickDoneUrl(), Collections.singletonMap("n", n), "POST_BODY", host);
        }

        /**
         * The raw response body is returned as the result. In the first test, postProcess then
         * sees the server's {} answer.
         */
        @Override
        public String successfull(String body, Void preProcess) {
            return body;
        }

        @Override
        public String failed(int responseCode, Void preProcess) {
            return null;
        }
    }

    @Test
    public void requestsQueuedBeyondTheWorkersAreAllServed() throws Exception {
        PreferencesStore.getInstance(host).setDeveloperKey("dev-key-1");
        AtomicInteger succeeded = new AtomicInteger();
        // Seven requests, more than the test name's workers can take at once, so some must wait in
        // the queue and be picked up later.
        for (int i = 0; i < 7; i++) {
            HttpConnectionHelper.getInstance().makeHttpConnection(new NumberedRequest(i) {
                @Override
                public void postProcess(boolean success, String body) {
                    if (success && body.equals("{}"))
                        succeeded.incrementAndGet();
                }
            }, host);
        }
        androidHost.runUntil("every answer", () -> succeeded.get() == 7);
        // Using distinct catches one request being sent twice while another is never sent, which a
        // plain count of seven would miss.
        assertEquals(7, server.requests.stream().filter(r -> r.body.startsWith("{\"n\"")).map(r -> r.body).distinct().count());
        // Reads AndroidHost's private service controller by name, to see that HttpService called
        // stopSelf once the queue was served.
        ServiceController<HttpService> service = AndroidHost.field(androidHost, "service");
        androidHost.runUntil("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void retryWithTheNewTokenThatBreaksOffIsAFailure() throws Exception {
        PreferencesStore.getInstance(host).setDeveloperKey("dev-key-1");
        Boolean[] success = new Boolean[1];
        HttpConnectionHelper.getInstance().makeHttpConnection(new NumberedRequest(0) {
            // Counts getPostWriter calls on this one request object across its attempts.
            private int attempts;

            @Override
            public PostWriter getPostWriter(String method) {
                // The first attempt writes normally. Any later attempt, such as the retry after
                // the token is renewed, throws while writing, and the request must then report
                // failure.
                if (++attempts == 1)
                    return super.getPostWriter(method);
                return out -> {
                    throw new IOException("connection reset");
                };
            }

            @Override
            public void postProcess(boolean ok, String body) {
                success[0] = ok;
            }
        }, host);
        androidHost.runUntil("the outcome", () -> success[0] != null);
        assertFalse(success[0]);
    }
}
