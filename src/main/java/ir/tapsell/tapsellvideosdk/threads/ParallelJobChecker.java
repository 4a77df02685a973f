/*
 * Runs a background thread that reads pending jobs stored in preferences and checks each
 * "PackageExist" job against the installed packages. A job is reported to the server when its
 * package is installed at or above a minimum version code. startChecking throttles thread launches
 * through the static lastCheckTime shared by all instances. run parses the stored jobs and hands
 * matching ones to checkPackageVersion, which calls reportJobCompletion; that posts the ids and,
 * on success, removes the job from preferences.
 */
package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;
import android.content.pm.PackageInfo;

import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParallelJobChecker extends Thread{
    private Context context;
    private static Long lastCheckTime = 0L;
    /**
     * Throttle window in milliseconds: after a launch at 100000, calls before 120000 return
     * without starting a thread.
     */
    private static Long checkInterval = 20000L;

    public ParallelJobChecker(Context context) {
        this.context = context;
    }

    public static synchronized void startChecking(Context context) {
        // lastCheckTime is set here as well as in run(), so calls made before a started thread
        // updates it launch no second thread.
        if (lastCheckTime + checkInterval > new Date().getTime()) {
            return;
        }
        lastCheckTime = new Date().getTime();
        ParallelJobChecker parallelJobChecker = new ParallelJobChecker(context);
        parallelJobChecker.start();
    }

    @Override
    public void run() {
        super.run();
        try {
            lastCheckTime = new Date().getTime();
            String parallelJobCheckers = PreferencesStore.getInstance(context).getParallelJobs();
            if (parallelJobCheckers == null) {
                return;
            }
            // Jobs are separated by ":::", fields within a job by spaces.
            String[] jobs = parallelJobCheckers.split(":::");
            for (String job : jobs) {

                // Each job needs at least five space-separated fields; a shorter one throws
                // ArrayIndexOutOfBoundsException, caught below.
                String[] data = job.split(" ");
                String callToActionId = data[0];
                String suggestionHashedId = data[1];
                String checkerType = data[2];
                String versionCode = data[3];
                String packageName = data[4];

                // The test is a substring match, so any type string containing "PackageExist" is
                // checked; other jobs are skipped.
                if (checkerType.contains("PackageExist")) {
                    checkPackageVersion(versionCode, packageName, suggestionHashedId, callToActionId);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so jobs after the failing one wait for a later run.
            e.printStackTrace();
        }
    }

    private void checkPackageVersion(String minVersionCodeStr, String packageName, String suggestionHashedId, String callToActionId) {
        // A non-numeric version throws NumberFormatException, which propagates to run's catch.
        Integer minVersionCode = Integer.parseInt(minVersionCodeStr);
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // With a minimum of 5, installed versionCode 7 reports the job and 4 does not; the
            // return reports each job at most once.
            if (packageInfo.packageName.equals(packageName) && packageInfo.versionCode >= minVersionCode) {
                reportJobCompletion(suggestionHashedId, callToActionId);
                return;
            }
        }
    }

    private void reportJobCompletion(final String suggestionHashedId, String callToActionId) {
        Map<String, String> map = new HashMap<>();
        map.put("suggestionId", suggestionHashedId);
        map.put("callToActionId", callToActionId);
        // The two ids go in the request body; the success and failure callbacks produce no result.
        HttpRequestSample httpRequestSample = new HttpRequestSample<Void, Void>(ApiUrls.parallelJobDoneUrl(), map, "POST_BODY", context) {
            @Override
            public Void successfull(String result, Void preProc) {
                return null;
            }

            @Override
            public Void failed(int statusCode, Void preProc) {
                return null;
            }

            @Override
            public void postProcess(boolean successful, Void result) {
                super.postProcess(successful, result);
                if (successful) {
                    // Removal happens only after a successful post, so a failed report keeps the
                    // job for a later check; the id must parse as a UUID.
                    PreferencesStore.getInstance(context).removeParallelJob(UUID.fromString(suggestionHashedId));
                }
            }
        };
        HttpConnectionHelper.getInstance().makeHttpConnection(httpRequestSample, context);
    }

}
