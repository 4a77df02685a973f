/*
 * Bridges a Unity game to the video ad flow: onCreate copies the optional nonzero "type" and
 * "minAward" extras into a request that starts DirectAdMiddleActivity for a result.
 * onActivityResult then turns the returned connected, available and award extras into one string
 * message for the Unity game object named in UnityMessages. When that result is incomplete, or
 * sending it throws, it sends an empty message instead. Any returned result closes this activity.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

public class Router extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Integer type = null;
        Integer minAward = null;
        if (intent != null) {
            // A missing extra reads as the default 0, so an explicit 0 and an absent value both
            // leave the field null, and that extra is not forwarded.
            if(intent.getIntExtra("type",0) != 0)
                type = intent.getIntExtra("type",0);
            if(intent.getIntExtra("minAward",0) != 0)
                minAward = intent.getIntExtra("minAward",0);
        }

        Intent startVideoActivity = new Intent(this, DirectAdMiddleActivity.class);
        if(type != null)
            startVideoActivity.putExtra("type", type);
        if(minAward != null)
            startVideoActivity.putExtra("minAward", minAward);
        // A recreated Router waits for the result of the ad flow it started before.
        if (savedInstanceState == null)
            startActivityForResult(startVideoActivity, DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE) {
            // A result counts only when all three extras are present. A null intent, such as from
            // a cancelled activity, falls through to the empty message.
            boolean isCurrResultValid =
                    data != null &&
                            data.hasExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE) &&
                            data.hasExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE) &&
                            data.hasExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE);
            if (isCurrResultValid) {
                boolean isConnected = data.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, false);
                boolean isAvailable = data.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, false);
                int awardCount = data.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, -1);
                try {
                    // The payload is the two flag characters followed by the award count. For
                    // example, connected, not available and award 3 give "tf3".
                    UnityPlayer.UnitySendMessage(UnityMessages.gameObjectName, UnityMessages.videoMethod, UnityMessages.encodeFlags(isConnected, isAvailable) + String.valueOf(awardCount));
                } catch (Exception e) {
                    sendNoResult();
                    Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
                }

            } else

                sendNoResult();

        }
        // This runs for every request code, so the Router closes as soon as any started activity
        // returns.
        finish();
    }

    /**
     * An empty payload on the same Unity method tells the game that no usable ad result arrived.
     * Failures here are only logged.
     */
    private void sendNoResult() {
        try {
            UnityPlayer.UnitySendMessage(UnityMessages.gameObjectName, UnityMessages.videoMethod, "");
        } catch (Exception e) {
            Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
        }
    }
}
