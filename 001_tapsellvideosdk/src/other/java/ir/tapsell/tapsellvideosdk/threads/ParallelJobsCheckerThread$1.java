package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.Map;
import java.util.UUID;

/**
 * Request callback for one parallel-job report; it keeps the job's suggestion id so the stored job
 * can be dropped once the server accepts the report.
 */
class ParallelJobsCheckerThread$1 extends HttpRequestSample<Void, Void> {
    final String suggestionId;
    final ParallelJobsCheckerThread outer;
    ParallelJobsCheckerThread$1(ParallelJobsCheckerThread thread, String url, Map postList, String postBody, Context context, String suggestionId) {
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

    /**
     * The base post-processing runs first. The stored job is removed only on success, so a failed
     * report leaves it in place to be checked again on a later run.
     */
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
