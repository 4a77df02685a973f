package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.app.ProgressDialog;

import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

/**
 * Callback for the first request (type "4"). It either hands the suggestion to the item or
 * finishes the activity.
 */
class DirectAdMiddleActivity$1
    implements ServiceSimpleCallback {
    final  Map params;

    final  Activity activity;
    final  DirectAdMiddleActivity this$0;
    final  ProgressDialog val$dialog;

    DirectAdMiddleActivity$1(DirectAdMiddleActivity this$0, final Activity val$activity, final Map val$params, final ProgressDialog val$dialog) {
        this.this$0 = this$0;
        this.activity = val$activity;
        this.params = val$params;
        this.val$dialog = val$dialog;
    }

    @Override
    public void onResponse(final Boolean isSuccessfull, final Integer errorCode,
                           final Object response, final Integer userCoin,
                           Integer awardedCoin) {
        // Any response makes the cached availability for this type stale, so it is dropped first.
        PreferenceStore.getInstance(this$0).removeCachedAvailability(this$0.type);

        if(isSuccessfull.booleanValue()) {
            // Throws if the request params carry no "doneSuggestions" key.
            PreferenceStore.getInstance(activity).setDoneSuggestions(params.get("doneSuggestions").toString());
            // A successful request with no suggestion reports "connected, nothing available".
            if(response == null) {
                this$0.finishWithResult(true, false, 0);
                val$dialog.dismiss();
                this$0.finish();
                return;
            }
            this$0.suggestedItem = ((SuggestedCallToActionsItem)response);
            // The coin balance is stored as the baseline that the award request later subtracts
            // from.
            this$0.userCoin = userCoin;
            // The item takes over the dialog, so it is not dismissed here.
            this$0.suggestedItem.selectItem(this$0, val$dialog);
            return;
        }
        this$0.finishWithResult(false, false, 0);
        try {
            val$dialog.dismiss();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
