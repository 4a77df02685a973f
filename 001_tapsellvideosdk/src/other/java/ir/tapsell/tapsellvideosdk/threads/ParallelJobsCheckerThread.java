/*
 * Runs a throttled background check of pending jobs read from PrefsHelper as one ":::"-joined
 * string of space-separated records. For each record whose event type contains "PackageExist", it
 * scans the installed packages. If the named package is installed at or above the stored version
 * code, it posts a report through HttpConnectionHelper. When that request succeeds, ReportRequest
 * removes the job from storage so it is not reported again. The throttle timestamp is static, so
 * it is shared by every instance.
 */
package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;
import android.content.pm.PackageInfo;

import ir.tapsell.tapsellvideosdk.services.ServiceEndpoints;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParallelJobsCheckerThread extends Thread {

    /**
     * Set when run begins rather than in startIfDue, so calls made after a thread is started but
     * before it runs still see the old value.
     */
    private static Long lastRunTime = 0L;
    private static Long minIntervalMillis = 20 * 1000L;   // 20 seconds

    private Context context;

    public ParallelJobsCheckerThread(Context context) {
        this.context = context;
    }

    public static void startIfDue(Context context) {
        // With lastRunTime at 0 the first call always starts a thread. After a run at time 100000,
        // calls return early until time 120000.
        if ((ParallelJobsCheckerThread.lastRunTime + ParallelJobsCheckerThread.minIntervalMillis) > new Date().getTime()) {
            return;
        }

        ParallelJobsCheckerThread thread = new ParallelJobsCheckerThread(context);
        thread.start();
    }

    @Override
    public void run() {
        super.run();
        try {
            ParallelJobsCheckerThread.lastRunTime = new Date().getTime();

            String parallelJob = PrefsHelper.getInstance(this.context).getParallelJobs();
            if (parallelJob == null) {
                return;
            }

            // Splitting happens inside the try, so a record with fewer than five fields throws,
            // the catch below ends the loop, and later records wait for the next run.
            String[] jobs = parallelJob.split(":::");
            for (String thisJob : jobs) {
                String[] vars = thisJob.split(" ");
                String suggestionId = vars[0];
                String callToActionId = vars[1];
                String eventType = vars[2];
                String versionCode = vars[3];
                String packageName = vars[4];

                if (eventType.contains("PackageExist")) {
                    reportIfInstalled(versionCode, packageName, callToActionId, suggestionId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void reportIfInstalled(String versionCode, String packageName, String callToActionId, String suggestionId) {
        // A non-numeric version code throws NumberFormatException, which reaches the catch in run.
        Integer packVersion = Integer.parseInt(versionCode);

        List<PackageInfo> packageInfos = this.context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo thisInfo : packageInfos) {
            if (thisInfo.packageName.equals(packageName)) {
                // With a stored version of 5, an installed versionCode of 7 sends a report and an
                // installed version of 4 does not. The break stops the scan after the first match.
                if (thisInfo.versionCode >= packVersion) {
                    sendReport(callToActionId, suggestionId);
                    break;
                }
            }
        }
    }

    private void sendReport(String suggestionId, String callToActionId) {
        Map<String, Object> postList = new HashMap<>();
        postList.put("suggestionId", suggestionId);
        postList.put("callToActionId", callToActionId);

        String url = ServiceEndpoints.getParallelJobReportUrl();
        String postBody = "POST_BODY";
        ReportRequest request = new ReportRequest(this, url, postList, postBody, this.context, suggestionId);

        HttpConnectionHelper.getInstance().makeHttpConnection(request, this.context);
    }

    static class ReportRequest extends HttpRequestSample<Void, Void> {
        final String suggestionId;
        final ParallelJobsCheckerThread outer;
        ReportRequest(ParallelJobsCheckerThread thread, String url, Map postList, String postBody, Context context, String suggestionId) {
            super(url, postList, postBody, context);
            outer = thread;
            this.suggestionId = suggestionId;
        }

        @Override
        public Void successfull(String result, Void arg) {
            return null;
        }

        @Override
        public Void failed(int code, Void arg) {
            return null;
        }

        @Override
        public void postPorcess(boolean success, Void arg) {

            super.postPorcess(success,arg);
            if(success){
                // UUID.fromString throws IllegalArgumentException if the stored id is not in UUID
                // form.
                PrefsHelper.getInstance(context).removeParallelJob(UUID.fromString(this.suggestionId));
            }

        }
    }
}
