/*
 * Runs one direct ad round trip for a calling activity and reports the outcome through its result
 * intent. onCreate sends a suggestion request of type "4" unless the saved bundle shows this
 * screen was already resumed. SuggestionCallback then stores the returned item and coin balance
 * and hands control to the item's selectItem. A later onResume sends a type "3" award request, and
 * AwardCallback works out the award, sets the result and finishes. The coin balance, CTA type and
 * resume flag survive recreation through the saved-instance bundle.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.RequestHeaders;
import ir.tapsell.tapsellvideosdk.services.TapsellServices;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.threads.ThreadRunner;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

public class DirectAdMiddleActivity extends Activity {

    private LinearLayout rootLayout;

    /**
     * suggested item on general suggestion set
     */
    SuggestedCallToActionsItem suggestedItem;

    /**
     * internal check on resuming
     */
    private boolean resumedBefore = false;

    /**
     * has saved bundle instance
     * initialized on onCreate
     */
    Bundle savedState = null;

    /**
     * user coin amount
     * set when the first suggestion response arrives
     */
    Integer userCoin = null;

    /**
     * cta type of the current request
     */
    Integer type = null;

    /**
     * Minimum award read from the launching intent's minAward extra, or DEFAULT_MIN_AWARD when
     * that extra is absent; it is sent only with the type "4" request.
     */
    private Integer minAward;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Bundle.putInt takes a primitive int, so a null Integer would throw when unboxed. The
        // null checks below therefore store userCoin and type only once they are known, while the
        // resume flag is always stored.
        try{
            outState.putBoolean("isResumedBefore", resumedBefore);
            if (userCoin != null) {
                outState.putInt("userCoin", userCoin);
            }
            if (type != null) {
                outState.putInt("type", type);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try{
            if (savedInstanceState != null) {
                // A stored type of 0 counts as absent, so a saved 0 leaves the current type
                // unchanged.
                if (savedInstanceState.containsKey("type") && savedInstanceState.getInt("type", 0) != 0) {
                    this.type = savedInstanceState.getInt("type");
                }
            }
            // Kept so that onResume and AwardCallback can still read isResumedBefore and userCoin
            // after the activity was recreated.
            savedState = savedInstanceState;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        // Turns the direct flag on in preferences; while it is set, RequestHeaders appends
        // "direct" to the device id header.
        RequestHeaders.setDirectEnabled(true, this);

        savedState = savedInstanceState;
        // A new suggestion request starts only on a fresh start. A recreated instance whose bundle
        // says it was already resumed skips this, so the suggestion is not requested twice and
        // onResume handles the award instead.
        if (!resumedBefore && (savedInstanceState == null ||
                (!savedInstanceState.containsKey("isResumedBefore") ||
                        !savedInstanceState.getBoolean("isResumedBefore")))) {

            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("کمی صبر کنید");
            dialog.setMessage("در حال برقراری ارتباط");
            final Activity activity = this;
            dialog.show();

            final Map params = new HashMap();

            PreferenceStore store = PreferenceStore.getInstance(this);
            Map debugParams = store.getRequestParams();

            // The stored request params go into the request map. SuggestionCallback gets the map
            // returned by the store and later reads its doneSuggestions entry.
            params.putAll(debugParams);

            minAward = this.getIntent().getIntExtra("minAward", DeveloperInterface.DEFAULT_MIN_AWARD);
            // Type falls back to VideoPlay_TYPE (3) when the intent has no type extra, which is
            // the case when showNewVideo is called with a null type.
            type = this.getIntent().getIntExtra("type", DeveloperInterface.VideoPlay_TYPE);

            TapsellServices.getInstance().requestSuggestions(minAward, this, params, "4", type,
                    new SuggestionCallback(this, activity, debugParams, dialog));

            ThreadRunner.start(this);
        }
    }

    private void setupLayout() {
        rootLayout = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);

            rootLayout.setLayoutParams(params);
            // A mostly opaque black: alpha 0xC0 is 192 of 255.
            rootLayout.setBackgroundColor(0xC0000000);
        this.setContentView(rootLayout);
    }

    /**
     * A resume after the suggestion was handed off, in this instance or before a recreation that
     * saved its coin balance, means the user came back from it. Request type "3" then asks for the
     * award, with no minimum and no type.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The second half covers recreation. The saved bundle must show a prior resume and hold a
        // userCoin, because AwardCallback falls back on that stored balance while the new
        // instance's userCoin is still null.
        if ((resumedBefore && suggestedItem != null) || (savedState != null && savedState.containsKey("isResumedBefore") && savedState.getBoolean("isResumedBefore") && savedState.containsKey("userCoin"))) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("کمی صبر کنید");
            dialog.setMessage("در حال برقراری ارتباط");
            dialog.show();

            PreferenceStore store = PreferenceStore.getInstance(this);
            Map debugParams = store.getRequestParams();

            TapsellServices.getInstance().requestSuggestions(null, this, debugParams, "3", null,
                    new AwardCallback(this, debugParams, dialog));
        }

        // Set after the check, so the first onResume following a fresh onCreate never sends an
        // award request; only a later one does.
        resumedBefore = true;
    }

    @Override
    public void onBackPressed() {
        // Back press reports not connected, no ad and an award of 0 before the activity closes.
        setResultData(false, false, 0);

        super.onBackPressed();
    }

    /**
     * Packs the three outcome values under the DeveloperInterface extra keys. The result code is
     * always TAPSELL_DIRECT_ADD_RESULT_CODE (35), so callers must tell outcomes apart by the
     * extras.
     */
    private void setResultData(boolean isRequestConnected, boolean directAdDone, int awardAmount) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, isRequestConnected);
        returnIntent.putExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, directAdDone);
        returnIntent.putExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, awardAmount);

        setResult(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, returnIntent);
    }

    final void finishWithResult(boolean isRequestConnected, boolean directAdDone, int awardAmount) {
        setResultData(isRequestConnected, directAdDone, awardAmount);

        finish();
    }

    /**
     * Handles the type "4" reply. Every reply drops the cached availability for the owner's type,
     * so the next availability check goes to the server. On failure, including a missing
     * phone-state permission, the result is set to not connected and the dialog is dismissed.
     */
    static class SuggestionCallback implements ServiceSimpleCallback {
        final Map params;

        final Activity activity;
        final DirectAdMiddleActivity owner;
        final ProgressDialog dialog;

        SuggestionCallback(DirectAdMiddleActivity owner, final Activity activity, final Map params, final ProgressDialog dialog) {
            this.owner = owner;
            this.activity = activity;
            this.params = params;
            this.dialog = dialog;
        }

        @Override
        public void onResponse(final Boolean isSuccessfull, final Integer errorCode,
                               final Object response, final Integer userCoin,
                               Integer awardedCoin) {
            PreferenceStore.getInstance(owner).removeCachedAvailability(owner.type);

            if(isSuccessfull.booleanValue()) {
                // params must hold a doneSuggestions entry here, since toString on a missing entry
                // would throw.
                PreferenceStore.getInstance(activity).setDoneSuggestions(params.get("doneSuggestions").toString());
                if(response == null) {
                    // A null response means the server returned no suggestion: the result is
                    // connected but no ad.
                    owner.finishWithResult(true, false, 0);
                    dialog.dismiss();
                    owner.finish();
                    return;
                }
                owner.suggestedItem = ((SuggestedCallToActionsItem)response);
                owner.userCoin = userCoin;
                // From here the item holds the dialog, and this callback neither dismisses it nor
                // finishes the activity.
                owner.suggestedItem.selectItem(owner, dialog);
                return;
            }
            owner.finishWithResult(false, false, 0);
            try {
                dialog.dismiss();
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the type "3" award reply. Every path ends by dismissing the dialog and finishing the
     * activity.
     */
    static class AwardCallback implements ServiceSimpleCallback {
        final Map params;

        final DirectAdMiddleActivity activity;
        final ProgressDialog dialog;

        AwardCallback(DirectAdMiddleActivity activity, final Map params, final ProgressDialog dialog) {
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
                int differenceInMoney = 0;
                try {
                    // The balance before the ad comes from this instance, or from the saved bundle
                    // after recreation. Example: 100 coins before, 130 in the reply and
                    // awardedCoin 20 gives 30 + 20 = 50. If either balance is missing, the
                    // exception is caught and the difference stays 0.
                    int originalMoney = activity.userCoin == null ? (Integer) activity.savedState.get("userCoin") : activity.userCoin;
                    differenceInMoney = (userCoin - originalMoney);
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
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
}
