package ir.tapsell.tapsellvideosdk.utils.ui;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * Keeps the pages of VideoPage's end screen inside its web view.
 */
public class DefaultWebViewClient extends WebViewClient {
    private final Activity activity;

    public DefaultWebViewClient(Activity activity) {
        this.activity = activity;
    }
}
