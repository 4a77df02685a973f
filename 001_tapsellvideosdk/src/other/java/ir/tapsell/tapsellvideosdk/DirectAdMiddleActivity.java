/*
 * Shows a dimmed full-screen placeholder while it asks the server for an ad suggestion and hands
 * the chosen item to the user, then asks for the award when the user comes back and returns the
 * outcome to the caller through setResult. onCreate sends request type "4" only on a fresh start.
 * A later onResume sends type "3" and works out the award from the coin balance change. The fields
 * resumed, savedState, userCoin and suggestedItem carry the state between the two requests,
 * including across a recreation. The result is always set under TAPSELL_DIRECT_ADD_RESULT_CODE
 * with connected, available and award extras.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.SdkHeaders;
import ir.tapsell.tapsellvideosdk.services.TapsellServices;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.threads.ParallelJobsCheckerThread;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class DirectAdMiddleActivity extends Activity {
    private boolean resumed = false; // used when Activity was NOT destroyed before resume, like when calling home and return
    Bundle savedState; // used when Activity was destroyed before resume (like when screen rotated)
    Integer userCoin = null; // needed when Activity was NOT destroyed and filed being null
    private PrefsHelper prefs;
    private LinearLayout layout;
    private Integer adType;
    private Integer minAward;
    /**
     * Non-null only after the first request returned an item and it was handed to selectItem;
     * onResume uses this to know an award request is due.
     */
    SuggestedCallToActionsItem suggestedItem;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putBoolean("isResumedBefore", resumed);
            // If userCoin is still null, unboxing throws and the catch leaves "userCoin" out of
            // the bundle, so onResume after a recreation will not send the award request.
            outState.putInt("userCoin", userCoin);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            savedState = savedInstanceState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        SdkHeaders.setDirectEnabled(true, this);
        savedState = savedInstanceState;
        prefs = PrefsHelper.getInstance(this);

        // check if Activity was resumed before

        if (!resumed && (savedInstanceState == null || !savedInstanceState.containsKey("isResumedBefore")
                || !savedInstanceState.getBoolean("isResumedBefore"))) {

            // This part runs only on the first start, not after a recreation that follows a resume

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("کمی صبر کنید");
            progressDialog.setMessage("در حال برقراری ارتباط");
            progressDialog.show();

            Map paramsMap = new HashMap();
            // Kept final so the callback removes exactly the done suggestions that were sent with
            // this request.
            final Map suggestionParams = PrefsHelper.getInstance(this).getDoneSuggestions();
            paramsMap.putAll(suggestionParams);
            // showNewVideo only puts these extras when non-null, so the defaults apply: minimum
            // award 0 and type VideoPlay_TYPE (3).
            minAward = getIntent().getIntExtra("minAward", DeveloperInterface.DEFAULT_MIN_AWARD);
            adType = getIntent().getIntExtra("type", DeveloperInterface.VideoPlay_TYPE);
            TapsellServices.getInstance().fetchSuggestions(minAward, this, paramsMap, "4",
                    adType, new ServiceSimpleCallback() {
                        @Override
                        public void onResponse(Boolean success, Integer errorCode, Object item, Integer userTapCoinAmount, Integer awardedCoin) {
                            if (success) {
                                // Success means the server received the done suggestions, so their
                                // stored entry, found by the string form of its "doneSuggestions"
                                // value, is removed.
                                PrefsHelper.getInstance(DirectAdMiddleActivity.this).removeDoneSuggestions(suggestionParams.get("doneSuggestions").toString());
                                if (item == null) { // if no content is available
                                    // Reached server but nothing to show: connected=true,
                                    // available=false, award 0.
                                    finishWithResult(true, false, 0);
                                    progressDialog.dismiss();
                                    finish();
                                } else {
                                    suggestedItem = (SuggestedCallToActionsItem) item;
                                    // Coin balance before the ad is watched; the award request
                                    // later subtracts it from the new balance.
                                    userCoin = userTapCoinAmount;
                                    suggestedItem.selectItem(DirectAdMiddleActivity.this, progressDialog);
                                }
                            } else {
                                // Request failed, so the caller gets connected=false;
                                // finishWithResult also closes the activity.
                                finishWithResult(false, false, 0);
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            ParallelJobsCheckerThread.startIfDue(this);
        }
    }

    private void setupLayout() {
        layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        // ARGB colour: black with alpha 0xc0 (192 of 255, about 75% opaque).
        layout.setBackgroundColor(0xc0000000);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if the ad was handed off, in this instance or before a recreation (the saved coin
        // balance comes with the item)
        if ((resumed && suggestedItem != null) || (savedState != null && savedState.containsKey("isResumedBefore")
                && savedState.getBoolean("isResumedBefore") && savedState.containsKey("userCoin"))) {
            // This part runs when the user returns to the Activity and the award is requested

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("کمی صبر کنید");
            progressDialog.setMessage("در حال برقراری ارتباط");
            progressDialog.show();

            // The map holds the done suggestions recorded since the first request and is sent with
            // the award request.
            final Map paramsMap = PrefsHelper.getInstance(this).getDoneSuggestions();

            // Type "3" makes fetchSuggestions add toGetAward=true; minimum award and type are left
            // out.
            TapsellServices.getInstance().fetchSuggestions(null, this, paramsMap, "3", null, new ServiceSimpleCallback() {
                        @Override
                        public void onResponse(Boolean success, Integer errorCode, Object item, Integer userTapCoinAmount, Integer awardedCoin) {
                            if (!success) {
                                finishWithResult(false, false, 0);
                            } else {
                                PrefsHelper.getInstance(DirectAdMiddleActivity.this).removeDoneSuggestions(paramsMap.get("doneSuggestions").toString());
                                int coin = 0;
                                try {
                                    // Baseline comes from this instance, or from the saved bundle
                                    // after a recreation. Example: baseline 120, new balance 150
                                    // gives coin 30; if either value is missing, the exception
                                    // leaves coin at 0.
                                    coin = userTapCoinAmount - (userCoin == null ? (Integer) savedState.get("userCoin") : userCoin);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Adds any coins the server reports directly: 30 + awardedCoin 10
                                // returns an award of 40.
                                finishWithResult(true, true, coin + (awardedCoin == null ? 0 : awardedCoin));
                            }
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    }
            );
        }

        // Marks the first resume done, so the next resume after leaving for the ad can send the
        // award request; it is also written to the saved state.
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        // Back press reports not connected, nothing available and no award.
        setResultData(false, false, 0);
        super.onBackPressed();
    }

    /**
     * Packs the three response values under the DeveloperInterface keys; the caller reads them
     * from the result Intent in onActivityResult.
     */
    private void setResultData(boolean connected, boolean available, int award) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, connected);
        returnIntent.putExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, available);
        returnIntent.putExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, award);
        setResult(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, returnIntent);
    }

    final void finishWithResult(boolean connected, boolean available, int award) {
        setResultData(connected, available, award);
        finish();
    }


}
