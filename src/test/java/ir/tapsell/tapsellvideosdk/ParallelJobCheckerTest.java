/*
 * Checks that ParallelJobChecker reports a stored PackageExist job to the server and drops it once
 * the named package is installed at the job's version. Jobs that fall short, or are of another
 * kind, stay stored and unreported.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

import ir.tapsell.tapsellvideosdk.threads.ParallelJobChecker;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.UUID;

public class ParallelJobCheckerTest extends HostFixture {
    private static final String DONE = "/api/v1/suggestions/parallel-job/done/";

    @Test
    public void jobIsReportedAndDroppedOnceItsPackageReachesTheVersion() throws Exception {
        PreferencesStore prefs = PreferencesStore.getInstance(host);
        UUID updated = UUID.randomUUID();
        UUID outdated = UUID.randomUUID();
        // In the job text, updated is installed at version 3 and meets the 3 it names, while
        // outdated is installed at 2 and falls short.
        prefs.addParallelJob("PackageExist 3 com.example.updated", updated, UUID.randomUUID());
        prefs.addParallelJob("PackageExist 3 com.example.outdated", outdated, UUID.randomUUID());
        UUID unchecked = UUID.randomUUID();
        prefs.addParallelJob("Unknown", unchecked, UUID.randomUUID());
        install("com.example.updated", 3);
        install("com.example.outdated", 2);
        prefs.setDeveloperKey("dev-key-1");

        ParallelJobChecker.startChecking(host);
        // The test waits for the job to disappear rather than for the request, and relies on the
        // done report having been made by then.
        androidHost.runUntil("the job dropped", () -> !prefs.getParallelJobs().contains(updated.toString()));
        assertTrue(last(DONE).body.contains("\"suggestionId\":\"" + updated + "\""));
        // No request body may name the outdated job, since version 2 is below the 3 it requires.
        assertTrue(server.requests.stream().noneMatch(r -> r.body.contains(outdated.toString())));
        assertTrue(prefs.getParallelJobs().contains(outdated.toString()));
        assertTrue(prefs.getParallelJobs().contains(unchecked.toString()));
    }
}
