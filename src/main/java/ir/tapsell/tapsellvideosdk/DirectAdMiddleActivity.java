/*
 * Runs a two-step direct-ad flow behind a dimmed full-screen layout and reports the outcome to the
 * caller through an activity result. onCreate sends a first suggestion request with the intent's
 * minimum award and ad type, records the user's coin count, and hands the returned item off via
 * selectItem. When the activity resumes after that hand-off, onResume sends a second request and
 * computes the award from the coin difference plus any awarded coins. resumedBefore, selectedItem,
 * userCoin and the saved Bundle carry state between these two passes, including across recreation.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.DeviceHeaders;
import ir.tapsell.tapsellvideosdk.services.SuggestionService;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.threads.ParallelJobChecker;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.util.HashMap;
import java.util.Map;

public class DirectAdMiddleActivity extends Activity {
    /**
     * Set only by the first request's callback; together with resumedBefore it marks that the
     * second pass in onResume is due.
     */
    private SuggestedCallToActionsItem selectedItem;
    private LinearLayout rootLayout;
    /**
     * Starts false and is set at the end of every onResume, so the first resume after onCreate
     * never triggers the second request.
     */
    private boolean resumedBefore = false;
    /**
     * Kept from onCreate or onRestoreInstanceState so onResume can still detect a finished first
     * pass and read the old coin count after recreation.
     */
    private Bundle savedState;
    /**
     * Coin count returned by the first request; the baseline for the award difference computed in
     * onResume.
     */
    private Integer userCoin = null;
    private Integer minAward;
    private PreferencesStore helper;
    private Integer adType;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putBoolean("isResumedBefore", resumedBefore);
            // While userCoin is null the unboxing throws and the catch swallows it, so the bundle
            // then holds isResumedBefore but no userCoin key, and onResume's recreation check
            // fails.
            outState.putInt("userCoin", userCoin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            this.savedState = savedInstanceState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLayout();
        DeviceHeaders.setDirectEnabled(true,this);
        savedState = savedInstanceState;
        helper = PreferencesStore.getInstance(this);
        // Only a fresh start runs the first request; a recreation whose bundle says the activity
        // had already resumed skips it and relies on onResume instead.
        if ((!resumedBefore) && (!(savedInstanceState != null && savedInstanceState.containsKey("isResumedBefore") && savedInstanceState.getBoolean("isResumedBefore")))) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("کمی صبر کنید");
            dialog.setMessage("در حال برقراری ارتباط");
            dialog.show();

            // The request gets a mutable copy of the stored done suggestions, while the original
            // map is kept to find the entry to remove on success.
            final Map<String, Object> doneSuggestions = new HashMap<>();
            final Map<String, Object> done = PreferencesStore.getInstance(this).getDoneSuggestions();

            doneSuggestions.putAll(done);

            // Both extras fall back to DeveloperInterface defaults when the caller did not supply
            // them.
            minAward = getIntent().getIntExtra("minAward", DeveloperInterface.DEFAULT_MIN_AWARD);

            adType = getIntent().getIntExtra("type", DeveloperInterface.VideoPlay_TYPE);

            SuggestionService.getInstance().requestSuggestion(minAward, this, doneSuggestions, "4", adType,
                    new ServiceSimpleCallback() {
                        @Override
                        public void onResponse(Boolean result, Integer errorCode, Object item, Integer userTapCoinAmount, Integer awardedCoin) {
                            PreferencesStore.getInstance(DirectAdMiddleActivity.this).clearCtaAvailableState();
                            if (result) {

                                // On success the stored done suggestions named by the snapshot's
                                // "doneSuggestions" entry are removed, so they are not sent with a
                                // later request.
                                PreferencesStore.getInstance(DirectAdMiddleActivity.this).removeDoneSuggestions(done.get("doneSuggestions").toString());

                                // A successful reply without an item reports connected but not
                                // available, with an award of 0.
                                if (item == null) {
                                    finishWithResult(true, false, 0);
                                    dialog.dismiss();
                                    finish();
                                } else {
                                    selectedItem = (SuggestedCallToActionsItem) item;
                                    userCoin = userTapCoinAmount;
                                    // The dialog is passed on rather than dismissed here, and the
                                    // activity stays open until the user comes back to onResume.
                                    selectedItem.selectItem(DirectAdMiddleActivity.this, dialog);
                                }
                            } else {
                                finishWithResult(false, false, 0);
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            ParallelJobChecker.startChecking(this);
        }
    }

    private void createLayout() {
        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        // ARGB value: alpha 0xc0 over black gives a mostly opaque dark backdrop.
        rootLayout.setBackgroundColor(0xc0000000);
        setContentView(rootLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True once this instance has resumed and handed off its selected item, or after a
        // recreation whose saved state holds the coin count that came with the item. The second
        // pass runs when the user returns from the selected item.
        if ((resumedBefore && selectedItem != null) || (savedState != null && savedState.containsKey("isResumedBefore") && savedState.getBoolean("isResumedBefore") && savedState.containsKey("userCoin"))) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("کمی صبر کنید");
            dialog.setMessage("در حال برقراری ارتباط");
            dialog.show();
            // Second pass: a new progress dialog and a fresh read of the done suggestions,
            // separate from those of the first request.
            final Map<String, Object> done = PreferencesStore.getInstance(this).getDoneSuggestions();
            // Minimum award and ad type are sent as null on this pass, unlike the first request.
            SuggestionService.getInstance().requestSuggestion(null, this, done, "3", null,
                    new ServiceSimpleCallback() {
                        @Override
                        public void onResponse(Boolean result, Integer errorCode, Object item, Integer userTapCoinAmount, Integer awardedCoin) {
                            PreferencesStore.getInstance(DirectAdMiddleActivity.this).clearCtaAvailableState();
                            if (!result) {
                                finishWithResult(false, false, 0);
                            } else {
                                PreferencesStore.getInstance(DirectAdMiddleActivity.this).removeDoneSuggestions(done.get("doneSuggestions").toString());
                                int coinDiff = 0;
                                try {
                                    // After recreation userCoin is null, so the baseline comes
                                    // from the saved bundle; any failure leaves coinDiff at 0.
                                    coinDiff = userTapCoinAmount - (userCoin == null ? (Integer) savedState.get("userCoin") : userCoin);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Worked example: 120 coins now, 100 before and awardedCoin 5 gives
                                // an award of 25.
                                finishWithResult(true, true, coinDiff + (awardedCoin == null ? 0 : awardedCoin));
                            }
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
        }
        // Set after the check so only a later resume, such as returning from the selected item,
        // starts the second pass.
        resumedBefore = true;


    }

    @Override
    public void onBackPressed() {
        // Leaving with Back reports not connected, not available and no award.
        setResultData(false, false, 0);
        super.onBackPressed();
    }

    /**
     * Packs the three outcome values as extras under DeveloperInterface keys and sets them with
     * that class's result code.
     */
    private void setResultData(boolean isConnected, boolean isAvailable, int award) {
        Intent intent = new Intent();
        intent.putExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, isConnected);
        intent.putExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, isAvailable);
        intent.putExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, award);
        setResult(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, intent);
    }

    /**
     * Every callback path that ends the flow goes through here, so the result is set before the
     * activity closes.
     */
    private void finishWithResult(boolean isConnected, boolean isAvailable, int award) {
        setResultData(isConnected, isAvailable, award);
        finish();
    }


}
