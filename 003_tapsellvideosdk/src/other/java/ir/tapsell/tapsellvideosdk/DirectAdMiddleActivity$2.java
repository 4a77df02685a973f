package ir.tapsell.tapsellvideosdk;

import android.app.ProgressDialog;

import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

/**
 * Callback for the award request (type "3") made when the user comes back to the activity.
 */
class DirectAdMiddleActivity$2
    implements ServiceSimpleCallback {
    final  Map params;

    final  DirectAdMiddleActivity activity;
    final  ProgressDialog dialog;

    DirectAdMiddleActivity$2(DirectAdMiddleActivity activity, final Map params, final ProgressDialog dialog) {
        this.activity = activity;
        this.params = params;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(final Boolean isSuccessfull, final Integer errorCode,
                           final Object response,
                           final Integer userCoin, Integer awardedCoin) {
        PreferenceStore.getInstance(activity).removeCachedAvailability(activity.type);

        if(!isSuccessfull.booleanValue()) {
            activity.finishWithResult(false, false, 0);
        }
        else {
            PreferenceStore.getInstance(activity).setDoneSuggestions(params.get("doneSuggestions").toString());
            // The award is the coin balance now minus the balance from the first response. If the
            // baseline cannot be read, it stays 0.
            int differenceInMoney = 0;
            try {
                // After recreation the field is null, so the value saved in onSaveInstanceState is
                // used instead.
                int originalMoney = activity.userCoin == null ? (Integer) activity.savedState.get("userCoin") : activity.userCoin;
                differenceInMoney = (userCoin - originalMoney);
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            // Example: the baseline was 100 and the balance is now 130, with awardedCoin 5, so the
            // reported award is 35.
            activity.finishWithResult(true, true, differenceInMoney + (awardedCoin == null ? 0 : awardedCoin));
        }
        try {
            dialog.dismiss();
        }
        catch (final Exception e2) {
            e2.printStackTrace();
        }
        activity.finish();
    }
}
