/*
 * Handles the reply to a report request made for an InitThread. On success it saves the current
 * time as the last report date and stores the thread's lastReport as the last sent packages info.
 * A failed request changes neither value.
 */
package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.Date;
import java.util.Map;

class ReportPhoneStateThread$2 extends HttpRequestSample<Void, Void> {
    final InitThread outer;
    ReportPhoneStateThread$2(InitThread thread, String url, Map postList, String postBody, Context context) {
        super(url, postList, postBody, context);
        outer = thread;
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

        super.postPorcess(success, arg);
        if (success) {
            PrefsHelper.getInstance(outer.context).setLastReportDate(new Date().getTime());
            PrefsHelper.getInstance(outer.context).setLastSentPackagesInfo(outer.lastReport);
        }

    }
}
